/*
 * Enumerates the platforms, each with a stable id, a display name and the client id string that
 * getClientId returns for it. fromId maps a saved id to its platform and gives null for an empty
 * id or one that no constant matches. The match is exact and case-sensitive.
 */
package app.settings2;

import net.zalberia.model.data.INamed;

import app.roster.RosterTextUtils;

public enum Platform implements INamed {
    ANDROID("android", "Android", "YOUR_ANDROID_CLIENT_ID.apps.googleusercontent.com"),

    /**
     * Kept apart from ANDROID, with its own id and client id string.
     */
    ANDROID_DEBUG("android-debug", "Android Debug", "YOUR_ANDROID_DEBUG_CLIENT_ID.apps.googleusercontent.com"),

    IOS("ios", "iOS", "YOUR_IOS_CLIENT_ID.apps.googleusercontent.com"),

    DESKTOP("desktop", "Desktop", "YOUR_DESKTOP_CLIENT_ID.apps.googleusercontent.com"),

    WEB("web", "Web", "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com");

    private final String platformId;
    private final String platformName;
    private final String clientId;

    Platform(String platformId, String platformName, String clientId) {
        this.platformId = platformId;
        this.platformName = platformName;
        this.clientId = clientId;
    }

    public String getId() {
        return platformId;
    }

    @Override
    public String getName() {
        return platformName;
    }

    public String getClientId() {
        return clientId;
    }

    public static Platform fromId(String id) {
        if (RosterTextUtils.isEmpty(id))
            return null;

        for (Platform platform : values()) {
            if (platform.getId().equals(id))
                return platform;
        }
        return null;
    }

}
