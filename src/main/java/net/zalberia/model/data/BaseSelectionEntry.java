/*
 * Adds what a selectable entry carries on top of a base entry: collective and import flags,
 * category links, costs, nested entries, groups and entry links, plus a shared entry id kept only
 * in memory. copyToBaseSelectionEntry runs after the base entry copy. When given an entry link and
 * forSave, it also folds that link's category links, costs and children into the target and takes
 * them off the link. ModifierField names the one field of this type that a modifier can address.
 */
package net.zalberia.model.data;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

import app.catalogue.CatalogueBuilder;

import app.roster.RosterTextUtils;

public abstract class BaseSelectionEntry extends BaseEntry implements ICategorised {

    // attributes
    @Attribute(required = false)
    private boolean collective;

    /**
     * The XML attribute is named import because that word is a Java keyword and cannot be a field
     * name; the field starts as true.
     */
    @Attribute(name = "import", required = false)
    private boolean imported = true;

    // element list
    @ElementList(required = false)
    private ArrayList<CategoryLink> categoryLinks = new ArrayList<>(0);
    @ElementList(required = false)
    private ArrayList<SelectionEntry> selectionEntries = new ArrayList<>(0);
    @ElementList(required = false)
    private ArrayList<SelectionEntryGroup> selectionEntryGroups = new ArrayList<>(0);
    @ElementList(required = false)
    private ArrayList<EntryLink> entryLinks = new ArrayList<>(0);
    @ElementList(required = false)
    private ArrayList<Cost> costs = new ArrayList<>(0);

    // other
    private String sharedEntryId;

    protected BaseSelectionEntry(boolean isNew) {
        super(isNew);
    }

    /**
     * The order of steps matters. sharedEntryId, the flags, category links and costs are copied
     * first, and an export copy stops there. A non-save copy stops after the nested entries,
     * groups and links. Only a save copy merges mergeEntryLink. With forSave true, both dataIndex
     * and mergeEntryLink are dereferenced, so neither may be null.
     */
    protected void copyToBaseSelectionEntry(CatalogueBuilder dataIndex, BaseSelectionEntry target, boolean fullCopy, boolean forExport, EntryLink mergeEntryLink, boolean forSave) {
        // base entry
        super.copyToBaseEntry(dataIndex, target, fullCopy, forExport, mergeEntryLink, forSave);

        // attributes
        CategoryLink primaryCategoryLink = null;
        // When copying through a link, the target's sharedEntryId comes from this entry's own id,
        // with the existing sharedEntryId passed to RosterTextUtils.orDefault as the fallback;
        // otherwise a full copy keeps the value and a partial copy clears it.
        if(mergeEntryLink != null) {
            target.setSharedEntryId(RosterTextUtils.orDefault(getId(), sharedEntryId));
        } else {
            if(fullCopy) {
                target.setSharedEntryId(sharedEntryId);
            } else {
                target.setSharedEntryId(null);
            }
        }
        target.setCollective(collective);
        target.setImported(imported);
        // list elements
        for (CategoryLink categoryLink : categoryLinks) {
            target.getCategoryLinks().add(categoryLink.copy(dataIndex, fullCopy, forExport, mergeEntryLink, false));
        }

        // list elements
        for (Cost cost : costs) {
            target.getCosts().add(cost.copy());
        }

        // Export copies end here, so an exported entry has category links and costs but no nested
        // selection entries, groups or entry links.
        if (forExport) {
            return;
        }

        for (SelectionEntry selectionEntry : selectionEntries) {
            target.getSelectionEntries().add(selectionEntry.copy(dataIndex, fullCopy, forExport, mergeEntryLink, false));
        }

        for (SelectionEntryGroup selectionEntryGroup : selectionEntryGroups) {
            target.getSelectionEntryGroups().add(selectionEntryGroup.copy(dataIndex, fullCopy, forExport, mergeEntryLink, false));
        }

        for (EntryLink entryLink : entryLinks) {
            target.getEntryLinks().add(entryLink.copy(dataIndex, fullCopy, forExport, mergeEntryLink, false));
        }

        if (!forSave) {
            return;
        }

        // A primary category is chosen only when dataIndex reports the link as top level: the
        // link's primary category first, and if there is none, the target's.
        if (dataIndex.isTopLevel(mergeEntryLink)) {
            primaryCategoryLink = dataIndex.findPrimaryLink(mergeEntryLink);

            if (primaryCategoryLink == null) {
                primaryCategoryLink = dataIndex.findPrimaryLink(target);
            }
        }

        // addAll followed by clear moves the link's items into the target instead of sharing them,
        // which leaves the link empty; the same move follows for costs, child entries, groups and
        // links.
        target.getCategoryLinks().addAll(mergeEntryLink.getCategoryLinks());
        mergeEntryLink.getCategoryLinks().clear();

        // Every flag is cleared before the chosen one is set, so no other link in the target stays
        // primary.
        if (primaryCategoryLink != null) {
            for (CategoryLink categoryLink : target.getCategoryLinks()) {
                categoryLink.setPrimary(false);
            }

            primaryCategoryLink.setPrimary(true);
        }

        // Costs on the link replace the entry's own. For each link cost, the target cost that
        // dataIndex.findCost returns for the same type id is removed, and then all link costs are
        // appended. If findCost returns an entry cost of 10 for the type of a link cost of 15, the
        // target ends with only the 15.
        for (Cost cost : mergeEntryLink.getCosts()) {
            Cost parentCost = dataIndex.findCost(target, cost.getTypeId());

            if (parentCost != null) {
                target.getCosts().remove(parentCost);
            }
        }

        target.getCosts().addAll(mergeEntryLink.getCosts());
        mergeEntryLink.getCosts().clear();
        target.getSelectionEntries().addAll(mergeEntryLink.getSelectionEntries());
        mergeEntryLink.getSelectionEntries().clear();
        target.getSelectionEntryGroups().addAll(mergeEntryLink.getSelectionEntryGroups());
        mergeEntryLink.getSelectionEntryGroups().clear();
        target.getEntryLinks().addAll(mergeEntryLink.getEntryLinks());
        mergeEntryLink.getEntryLinks().clear();
    }

    /**
     * Lets a modifier address an entry's categories through the id category, with the CATEGORY
     * data type.
     */
    public enum ModifierField implements IModifierField {
        CATEGORIES("category", Modifier.DataType.CATEGORY, "Category");

        private String id;
        private Modifier.DataType type;
        private String displayName;

        ModifierField(String id, Modifier.DataType type, String displayName) {
            this.id = id;
            this.type = type;
            this.displayName = displayName;
        }

        /**
         * Scans the single constant; an id that RosterTextUtils.isEmpty treats as empty, or one
         * with no match, gives null.
         */
        public static BaseSelectionEntry.ModifierField fromId(String modifierFieldId) {
            if (RosterTextUtils.isEmpty(modifierFieldId)) {
                return null;
            }

            for (BaseSelectionEntry.ModifierField modifierField : values()) {
                if (modifierField.getId().equals(modifierFieldId)) {
                    return modifierField;
                }
            }

            return null;
        }

        @Override
        public Modifier.DataType getDataType() {
            return type;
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

    @Override
    public List<CategoryLink> getCategoryLinks() {
        return categoryLinks;
    }

    public List<Cost> getCosts() {
        return costs;
    }

    public List<EntryLink> getEntryLinks() {
        return entryLinks;
    }

    public List<SelectionEntry> getSelectionEntries() {
        return selectionEntries;
    }

    public List<SelectionEntryGroup> getSelectionEntryGroups() {
        return selectionEntryGroups;
    }

    public String getSharedEntryId() {
        return sharedEntryId;
    }

    public boolean isCollective() {
        return collective;
    }

    public boolean isImported() {
        return imported;
    }

    public void setCollective(boolean collective) {
        this.collective = collective;
    }

    public void setImported(boolean imported) {
        this.imported = imported;
    }

    public void setSharedEntryId(String sharedEntryId) {
        this.sharedEntryId = sharedEntryId;
    }
}
