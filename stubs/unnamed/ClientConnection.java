// Compile-only stand-in for NanoHTTPD.ClientHandler as the copy in SocketAcceptor.java builds it.
package unnamed;

import java.io.InputStream;
import java.net.Socket;

public class ClientConnection {
    /**
     * NanoHTTPD's ClientHandler constructor only stores its arguments, but this one throws.
     */
    public ClientConnection(Scheduler server, InputStream inputStream, Socket socket) {
        throw new UnsupportedOperationException();
    }
}
