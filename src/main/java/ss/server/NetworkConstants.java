package ss.server;

/** Names shared by the server and its clients: Bonjour service type and the two command paths. */
public interface NetworkConstants {
    String kServiceType = "_supersync._tcp.local.";
    String kSyncPath = "/sync.cgi";
    String kPostPath = "/post.cgi";
}
