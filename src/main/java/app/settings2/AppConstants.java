/*
 * Groups the enums and string constants shared by the settings and roster code. Each enum pairs a
 * stable id with a display name, and the fromId lookups turn saved ids back into constants. The
 * lookups differ on unknown input: ForceLayout falls back to a default, while DataType gives null.
 */
package app.settings2;

import net.zalberia.model.data.BaseQuery;
import net.zalberia.model.data.IChangeable;
import net.zalberia.model.data.INamed;

import app.roster.RosterTextUtils;

public class AppConstants {
    public enum ForceLayout implements INamed {
        MERGE_FORCES("merge-forces", "Merge Forces"),

        NEST_FORCES("nest-forces", "Nest Forces"),

        FLATTEN_FORCES("flatten-forces", "Flatten Forces");

        private final String modeId;
        private final String modeName;

        ForceLayout(String id, String name) {
            this.modeId = id;
            this.modeName = name;
        }

        public String getId() {
            return modeId;
        }

        @Override
        public String getName() {
            return modeName;
        }

        /**
         * Never returns null. An empty or unknown id yields MERGE_FORCES, so a missing or stale
         * saved value still selects a layout.
         */
        public static ForceLayout fromId(String id) {
            if (RosterTextUtils.isEmpty(id))
                return MERGE_FORCES;

            // Matching uses equals, so ids are case-sensitive: "Nest-Forces" falls through to
            // MERGE_FORCES.
            for (ForceLayout layout : values()) {
                if (layout.getId().equals(id))
                    return layout;
            }
            return MERGE_FORCES;
        }

    }

    public enum SelectionMode implements INamed {
        NONE("none", "None"),

        SINGLE_SELECT("single", "Single"),

        SINGLE_FIXED("single-fixed", "Fixed"),

        /**
         * Shares the display name "Single" with SINGLE_SELECT, so getName alone cannot tell the
         * two apart.
         */
        SINGLE_SELECT_WITH_NONE("single-with-none", "Single"),

        MULTI_SELECT("multi", "Multi"),

        EXPANDED_SELECT("expanded", "Expanded");

        private final String selectId;
        private final String selectName;

        SelectionMode(String selectId, String selectName) {
            this.selectId = selectId;
            this.selectName = selectName;
        }

        @Override
        public String getName() {
            return selectName;
        }
    }

    public enum DataType implements INamed {
        ROSTER("roster", "Roster"),

        CATALOGUE("catalogue", "Catalogue"),

        GAME_SYSTEM("gamesystem", "Game System");

        private final String typeId;
        private final String typeName;

        DataType(String id, String name) {
            this.typeId = id;
            this.typeName = name;
        }

        public String getId() {
            return typeId;
        }

        @Override
        public String getName() {
            return typeName;
        }

        /**
         * Unlike ForceLayout.fromId, this returns null for an empty or unknown id, so callers must
         * check the result.
         */
        public static DataType fromId(String id) {
            if (RosterTextUtils.isEmpty(id))
                return null;

            for (DataType type : values()) {
                if (type.getId().equals(id))
                    return type;
            }
            return null;
        }

    }

    /**
     * Has a single constant and takes part in change tracking through IChangeable.
     */
    public enum ChangeScope implements INamed, IChangeable {
        ROSTER("roster", "Roster");

        private final String scopeId;
        private final String scopeName;

        ChangeScope(String id, String name) {
            this.scopeId = id;
            this.scopeName = name;
        }

        public String getId() {
            return scopeId;
        }

        @Override
        public String getName() {
            return scopeName;
        }

        /**
         * Always reports changed, and setChanged below ignores its argument, so a ChangeScope
         * never becomes unchanged.
         */
        @Override
        public boolean isChanged() {
            return true;
        }

        @Override
        public void setChanged(boolean isChanged) {
            // No-Op
        }

    }

    /**
     * Read once when the class initializes, from the roster scope of BaseQuery.
     */
    public static final String rosterScopeId = BaseQuery.Scope.ROSTER.getId();

    /** Saved in place of a parent id when there is none; the roster view's root parent is that id. */
    public static final String NULL_ID = "null";
    public static final String ROOT_PARENT = NULL_ID;
    /** The parent id and fragment tag of the roster's own selection list. */
    public static final String ROSTER_ID = "roster";
    public static final String ROSTER_TAG = "roster";

}
