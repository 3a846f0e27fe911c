/*
 * Describes each server by the scheme, host and port that make up its address, with a display name
 * from getName. ServerTarget reads these values through its endpoint. LIVE and DEV use https on
 * port 443, while LOCAL uses plain http on port 8080 at a private network address.
 */
package app.settings2;

import net.zalberia.model.data.INamed;

public enum ServerEndpoint implements INamed {
    LIVE("live", "Live", "https", "live-server.example", 443),

    LOCAL("local", "Local", "http", "192.168.1.10", 8080),

    DEV("dev", "Dev", "https", "dev-server.example", 443);

    private final String endpointId;
    private final String endpointName;
    private final String scheme;
    private final String host;
    private final int port;

    ServerEndpoint(String endpointId, String endpointName, String scheme, String host, int port) {
        this.endpointId = endpointId;
        this.endpointName = endpointName;
        this.scheme = scheme;
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getScheme() {
        return scheme;
    }

    @Override
    public String getName() {
        return endpointName;
    }

}
