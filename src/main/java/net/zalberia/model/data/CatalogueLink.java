/*
 * A link from a data file to a catalogue by target id, with a flag for importing the target's root
 * entries that starts as true. The link type is fixed: getType always reports the catalogue type
 * and setType ignores its argument. The stored type field is set only for new links and is copied
 * directly by copy.
 */
package net.zalberia.model.data;

import org.simpleframework.xml.Attribute;

import app.roster.RosterTextUtils;

public class CatalogueLink extends BaseData implements ILink {

    // attributes
    @Attribute
    private String targetId;
    @Attribute
    private String type;

    @Attribute(required = false)
    private boolean importRootEntries = true;

    /**
     * Used when reading XML, where the required type attribute fills the field.
     */
    public CatalogueLink() {
        this(false);
    }

    @Override
    public String getTargetId() {
        return targetId;
    }

    @Override
    public String getType() {
        return Type.CATALOGUE.getId();
    }

    public boolean isImportRootEntries() {
        return importRootEntries;
    }

    @Override
    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    @Override
    public void setType(String type) {
    }

    public void setImportRootEntries(boolean importRootEntries) {
        this.importRootEntries = importRootEntries;
    }

    public CatalogueLink(boolean isNew) {
        super(isNew);

        if(isNew) {
            this.type = Type.CATALOGUE.getId();
        }
    }

    /**
     * importRootEntries is copied along with the other attributes.
     */
    @Override
    public CatalogueLink copy(boolean fullCopy, boolean forExport) {
        CatalogueLink target = new CatalogueLink();

        // base data
        super.copyToBaseData(target, fullCopy, forExport, null);

        // attributes
        target.setTargetId(this.targetId);
        // Assigned directly because setType discards its argument; the copy would otherwise keep a
        // null type, since new CatalogueLink() skips the new-link default.
        target.type = this.type;
        target.setImportRootEntries(this.importRootEntries);

        return target;
    }

    public enum Type implements ILinkType {
        CATALOGUE("catalogue", "Catalogue");

        private String id;
        private String displayName;

        Type(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        /**
         * Matches the one constant's id; empty and unmatched ids give null.
         */
        public static Type fromId(String typeId) {
            if (RosterTextUtils.isEmpty(typeId)) {
                return null;
            }

            for (Type type : values()) {
                if (type.getId().equals(typeId)) {
                    return type;
                }
            }

            return null;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return displayName;
        }
    }
}
