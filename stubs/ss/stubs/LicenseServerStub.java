/*
 * STAND-IN for the licence server (not the real one). It listens on 127.0.0.1 and refuses every
 * activation with an "Error: ..." reply, the form Activate.processContent reads. The app reaches it
 * through the JVM's proxy settings, so the activation URL in the code stays as it is:
 *   java -cp ... ss.stubs.LicenseServerStub 8899
 *   java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8899 ... ss.gui.SuperSyncApp
 */
package ss.stubs;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

/** Stand-in licence server: refuses every activation. */
public class LicenseServerStub
{
  public static final String kRefusal = "Error: This license server refuses every activation. No license was issued.";

  /** Starts the stand-in on 127.0.0.1:port (0 picks a free port); getAddress().getPort() tells which. */
  public static HttpServer start(int port) throws Exception
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", ex -> {
      byte[] reply = kRefusal.getBytes("UTF-8");
      ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
      ex.sendResponseHeaders(200, reply.length);
      try (OutputStream os = ex.getResponseBody()) { os.write(reply); }
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception
  {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8899;
    HttpServer server = start(port);
    System.out.println("License server stand-in on 127.0.0.1:" + server.getAddress().getPort());
  }
}
