/*
 * Links to a target entry by targetId, with a type saying whether the target is a selection entry
 * or a selection entry group. BaseSelectionEntry's routine copies the shared selection-entry data,
 * and the link then sets its own target id and type. Every copy overload ends in the five-argument
 * one.
 */
package net.zalberia.model.data;

import org.simpleframework.xml.Attribute;

import app.catalogue.CatalogueBuilder;

import app.roster.RosterTextUtils;

public class EntryLink extends BaseSelectionEntry implements ILink {

    @Attribute
    private String targetId;
    @Attribute
    private String type;


    public EntryLink() {
        this(false);
    }

    /**
     * Only setDefaults true sets the type to SELECTION_ENTRY; otherwise it stays null.
     */
    public EntryLink(boolean setDefaults) {
        // Call through
        super(setDefaults);

        // Set default data
        if (setDefaults) {
            type = Type.SELECTION_ENTRY.getId();
        }
    }

    public EntryLink copy(CatalogueBuilder catalogueBuilder, EntryLink parentEntryLink, boolean omitChildren) {
        // Copies with a new identity and not as root, passing the builder, parent link and
        // omitChildren through.
        return copy(catalogueBuilder, false, false, parentEntryLink, omitChildren);
    }

    public EntryLink copy(CatalogueBuilder catalogueBuilder, boolean retainIdentity, boolean isRoot, EntryLink parentEntryLink, boolean omitChildren) {
        EntryLink output = new EntryLink();

        // Base data is copied first, then the target id and type, which every copy keeps
        // unchanged.
        super.copyToBaseSelectionEntry(catalogueBuilder, output, retainIdentity, isRoot, parentEntryLink, omitChildren);

        // Set scalar fields
        output.setTargetId(targetId);
        output.setType(type);

        return output;
    }

    @Override
    public EntryLink copy(boolean retainIdentity, boolean isRoot) {
        // Passes no builder and no parent link, and never omits children.
        return copy(null, retainIdentity, isRoot, null, false);
    }

    @Override
    public String getTargetId() {
        return targetId;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    // Static entities

    public enum Type implements ILinkType {
        SELECTION_ENTRY("selectionEntry", "Selection Entry"),
        SELECTION_ENTRY_GROUP("selectionEntryGroup", "Selection Entry Group");

        private String id, name;

        Type(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Case-sensitive lookup: "selectionEntryGroup" maps to SELECTION_ENTRY_GROUP, and an empty
         * or unknown id maps to null.
         */
        public static Type fromId(String id) {
            if (RosterTextUtils.isEmpty(id)) return null;

            for (Type type : values()) {
                if (type.getId().equals(id)) return type;
            }
            return null;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
