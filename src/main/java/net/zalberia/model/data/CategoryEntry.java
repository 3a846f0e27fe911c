/*
 * A category definition with no data of its own beyond a base entry; each copy variant builds a
 * fresh CategoryEntry and lets copyToBaseEntry fill it.
 */
package net.zalberia.model.data;

import app.catalogue.CatalogueBuilder;

public class CategoryEntry extends BaseEntry {

    public CategoryEntry() {
        this(false);
    }

    public CategoryEntry(boolean isNew) {
        super(isNew);
    }

    @Override
    public CategoryEntry copy(boolean fullCopy, boolean forExport) {
        return copy(null, fullCopy, forExport, null, false);
    }

    /**
     * Makes a non-full, non-export copy for merging through a category link, then gives it this
     * entry's id explicitly.
     */
    public CategoryEntry copy(CatalogueBuilder dataIndex, CategoryLink mergeEntryLink, boolean forSave) {
        CategoryEntry target = copy(dataIndex, false, false, mergeEntryLink, forSave);
        target.setId(getId());
        return target;
    }

    public CategoryEntry copy(CatalogueBuilder dataIndex, boolean fullCopy, boolean forExport, CategoryLink mergeEntryLink, boolean forSave) {
        CategoryEntry target = new CategoryEntry(false);
        super.copyToBaseEntry(dataIndex, target, fullCopy, forExport, mergeEntryLink, forSave);
        return target;
    }
}
