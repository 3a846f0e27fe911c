/*
 * A base entry that points at a category by target id and can be flagged primary;
 * copyToBaseSelectionEntry sets that flag when it merges category links. The link type is fixed,
 * so getType always returns the category id and setType does nothing. The four copy overloads all
 * lead to the five-argument one, which runs copyToBaseEntry and then copies the target id and
 * primary flag.
 */
package net.zalberia.model.data;

import org.simpleframework.xml.Attribute;

import app.catalogue.CatalogueBuilder;

import app.roster.RosterTextUtils;

public class CategoryLink extends BaseEntry implements ILink {

    // attributes
    @Attribute
    private String targetId;
    @Attribute(required = false)
    private boolean primary;

    public CategoryLink() {
        this(false);
    }

    @Override
    public String getTargetId() {
        return targetId;
    }

    @Override
    public String getType() {
        return Type.CATEGORY.getId();
    }

    public boolean isPrimary() {
        return primary;
    }

    @Override
    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    @Override
    public void setType(String type) {
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public CategoryLink(boolean isNew) {
        super(isNew);
    }

    @Override
    public CategoryLink copy(boolean fullCopy, boolean forExport) {
        return copy(null, fullCopy, forExport, null, false);
    }

    public CategoryLink copy(CatalogueBuilder dataIndex, boolean fullCopy, boolean forExport, ILink mergeEntryLink, boolean forSave) {
        CategoryLink target = new CategoryLink(false);

        // base entry
        super.copyToBaseEntry(dataIndex, target, fullCopy, forExport, mergeEntryLink, forSave);

        // attributes
        target.setTargetId(targetId);
        target.setPrimary(primary);

        return target;
    }

    /**
     * Casts the parent to BaseEntry, so a parent of any other type throws ClassCastException here.
     */
    @Override
    public BaseEntry getParent() {
        return (BaseEntry) super.getParent();
    }

    /**
     * Shorthand for an export copy: not full, with no data index and no merge link.
     */
    public CategoryLink copy() {
        return copy(null, false, true, null, false);
    }

    /**
     * Shorthand for a merge copy: not full and not for export, passing the given index and link
     * through.
     */
    public CategoryLink copy(CatalogueBuilder dataIndex, ILink mergeEntryLink, boolean forSave) {
        return copy(dataIndex, false, false, mergeEntryLink, forSave);
    }

    public enum Type implements ILinkType {
        CATEGORY("category", "Category");

        private String id;
        private String displayName;

        Type(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        /**
         * Matches the one constant's id; empty and unmatched ids give null.
         */
        public static CategoryLink.Type fromId(String typeId) {
            if (RosterTextUtils.isEmpty(typeId)) {
                return null;
            }

            for (CategoryLink.Type type : values()) {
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
