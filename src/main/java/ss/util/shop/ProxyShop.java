/*
 * The properties are read once, when an instance is constructed, so later changes need a new
 * object; user and password are always empty.
 */
package ss.util.shop;

/** HTTP proxy settings, taken from the JVM's http.proxyHost / http.proxyPort properties. */
public class ProxyShop implements Cloneable {
    private final String host = System.getProperty("http.proxyHost", "");
    /**
     * Integer.getInteger gives 0 when the property is unset or not a number.
     */
    private final int port = Integer.getInteger("http.proxyPort", 0);

    public ProxyShop() {
    }

    public boolean getEnabled() {
        return host.length() > 0;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return "";
    }

    public String getPass() {
        return "";
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
