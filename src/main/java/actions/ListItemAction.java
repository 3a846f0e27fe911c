package actions;

import net.zalberia.model.data.INamed;

import app.roster.RosterTextUtils;

/**
 * One-off actions (a fullscreen ad, an account refresh) and the modes, parent types and
 * permissions that list items and screens pass around by id.
 */
public enum ListItemAction {
    FULLSCREEN_AD,

    /**
     * Only REFRESH makes refreshAccountImage fetch the account picture again when a copy already
     * exists; any other action keeps the copy.
     */
    REFRESH;

    /**
     * How a roster is put out; the name is the title of the view screen.
     */
    public enum ListItemMode implements INamed {
        VIEW("view", "View Roster"),

        SHARE("share", "Share Roster"),

        COPY("copy", "Copy Roster"),

        SHARE_FILE("share-file", "Share Roster File"),

        PRINT("print", "Print Roster");

        private final String modeId;
        private final String modeName;

        ListItemMode(String modeId, String modeName) {
            this.modeId = modeId;
            this.modeName = modeName;
        }

        public String getId() {
            return modeId;
        }

        @Override
        public String getName() {
            return modeName;
        }

        /**
         * Returns null for empty or unknown ids.
         */
        public static ListItemMode fromId(String id) {
            // A null or empty id returns null before the loop, so a constant with an empty id
            // could never be found.
            if (RosterTextUtils.isEmpty(id))
                return null;

            for (ListItemMode mode : values()) {
                // Ids match exactly and case-sensitively, and the first match wins, so ids must
                // stay unique across the constants.
                if (mode.getId().equals(id))
                    return mode;
            }
            return null;
        }
    }

    /**
     * What a selection list belongs to.
     */
    public enum ParentType {
        ROSTER("roster"),

        FORCE("force"),

        SELECTION("selection");

        private final String typeId;

        ParentType(String typeId) {
            this.typeId = typeId;
        }

        public String getId() {
            return typeId;
        }

        /**
         * Returns null for empty or unknown ids.
         */
        public static ParentType fromId(String id) {
            if (RosterTextUtils.isEmpty(id))
                return null;

            for (ParentType type : values()) {
                if (type.getId().equals(id))
                    return type;
            }
            return null;
        }
    }

    /**
     * Android permissions the app asks for. The id is the Android permission name, and the ordinal
     * is the request code.
     */
    public enum Permission {
        /**
         * The ordinal is the request code, so inserting or reordering constants changes the
         * request codes. The id must be the exact Android permission name, since fromId matches it
         * verbatim.
         */
        WRITE_EXTERNAL_STORAGE("android.permission.WRITE_EXTERNAL_STORAGE",
                "ZalbeRia needs access to your device storage to import your old data files and rosters.");

        private final String permissionId;
        private final String rationale;

        Permission(String permissionId, String rationale) {
            this.permissionId = permissionId;
            this.rationale = rationale;
        }

        public String getId() {
            return permissionId;
        }

        public String getRationale() {
            return rationale;
        }

        /**
         * Returns null for empty or unknown ids.
         */
        public static Permission fromId(String id) {
            if (RosterTextUtils.isEmpty(id))
                return null;

            for (Permission permission : values()) {
                if (permission.getId().equals(id))
                    return permission;
            }
            return null;
        }
    }

}
