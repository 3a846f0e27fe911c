/*
 * Enumerates the account providers, each pairing a stored id with a display name that getName
 * returns. fromId maps a saved id back to its constant and gives null when the id is empty or
 * matches no constant.
 */
package app.settings2;

import net.zalberia.model.data.INamed;

import app.roster.RosterTextUtils;

public enum AccountInfo implements INamed {
    NONE("none", "None"),

    GOOGLE("google", "Google"),

    APPLE("apple", "Apple");

    private final String providerId;
    private final String displayName;

    AccountInfo(String providerId, String displayName) {
        this.providerId = providerId;
        this.displayName = displayName;
    }

    public String getId() {
        return providerId;
    }

    @Override
    public String getName() {
        return displayName;
    }

    public static AccountInfo fromId(String id) {
        if (RosterTextUtils.isEmpty(id))
            return null;

        for (AccountInfo it : values()) {
            if (it.getId().equals(id))
                return it;
        }
        return null;
    }

}
