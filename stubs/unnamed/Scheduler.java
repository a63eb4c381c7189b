// Compile-only stand-in for NanoHTTPD (private/protected members) as the copy in SocketAcceptor.java reads it.
package unnamed;

import java.net.ServerSocket;
import java.util.logging.Logger;

public class Scheduler {
    /**
     * LOG is never assigned here, so it stays null, unlike NanoHTTPD's, which is a Logger created
     * when the class loads.
     */
    public static Logger LOG;
    public ServerSocket serverSocket;
    public ClientRunner asyncRunner;
}
