/*
 * Names the server choices offered per platform, each bound to one ServerEndpoint. Several targets
 * share an endpoint and differ only in id and display name. The host, port and scheme getters
 * delegate to that endpoint, so LOCAL_IOS.getPort() returns 8080 from ServerEndpoint.LOCAL, and
 * changing an endpoint changes every target that uses it.
 */
package app.settings2;

import net.zalberia.model.data.INamed;

public enum ServerTarget implements INamed {
    LIVE("live", "Live", ServerEndpoint.LIVE),

    LOCAL_ANDROID_GOOGLE("local-android-google", "Local (Android, Google)", ServerEndpoint.LOCAL),
    LOCAL_IOS("local-ios", "Local (iOS)", ServerEndpoint.LOCAL),
    LOCAL_DESKTOP("local-desktop", "Local (Desktop)", ServerEndpoint.LOCAL),

    DEV_ANDROID_GOOGLE("dev-android-google", "Dev (Android, Google)", ServerEndpoint.DEV),
    DEV_IOS("dev-ios", "Dev (iOS)", ServerEndpoint.DEV),
    DEV_DESKTOP("dev-desktop", "Dev (Desktop)", ServerEndpoint.DEV);

    private final String targetId;
    private final String targetName;
    private final ServerEndpoint endpoint;

    ServerTarget(String targetId, String targetName, ServerEndpoint endpoint) {
        this.targetId = targetId;
        this.targetName = targetName;
        this.endpoint = endpoint;
    }

    public String getHost() {
        return endpoint.getHost();
    }

    public int getPort() {
        return endpoint.getPort();
    }

    public String getScheme() {
        return endpoint.getScheme();
    }

    @Override
    public String getName() {
        return targetName;
    }

}
