// Compile-only stand-in for NanoHTTPD.AsyncRunner as the copy in SocketAcceptor.java calls it.
package unnamed;

public interface ClientRunner {
    void exec(ClientConnection client);
}
