/*
 * Binds the server's socket to port 8080, then accepts clients until the socket is closed, handing
 * each one to the server's asyncRunner as a ClientConnection. bound and bindException record how
 * the bind went; if it fails, run returns without accepting.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;

public final class SocketAcceptor implements Runnable{
    public final Scheduler server;

    public boolean bound;
    public IOException bindException;

    public SocketAcceptor(final Scheduler server){
        this.server = server;
        this.bound = false;
    }

    @Override
    public final void run(){
        try {
            this.server.serverSocket.bind(new InetSocketAddress(8080));
            bound = true;
        } catch (IOException e) {
            bindException = e;
            return;
        }

        do{
            try{
                final Socket socket = this.server.serverSocket.accept();
                // Each client gets a 5 second read timeout before its stream is handed off.
                socket.setSoTimeout(5000);

                final InputStream inputStream = socket.getInputStream();
                this.server.asyncRunner.exec(new ClientConnection(this.server, inputStream, socket));
            }
            catch(IOException e){
                // Accept and setup failures are logged at FINE and the loop goes on. Closing the
                // socket makes the pending accept fail, and the loop exits when it next checks the
                // condition.
                Scheduler.LOG.log(Level.FINE, "Communication with the client broken", e);
            }
        }
        while(!this.server.serverSocket.isClosed());

    }
}
