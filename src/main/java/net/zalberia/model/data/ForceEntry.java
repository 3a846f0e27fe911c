/*
 * Represents a force with its own category entries, nested forces and category links, copied
 * through BaseEntry. Copying recurses into nested forces, so a whole force tree is duplicated.
 * omitChildren trims nested forces and links but not category entries.
 */
package net.zalberia.model.data;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

import app.catalogue.CatalogueBuilder;

public class ForceEntry extends BaseEntry {

    private ArrayList<CategoryEntry> categoryEntries;
    @ElementList(required = false)
    private ArrayList<ForceEntry> forceEntries;
    @ElementList(required = false)
    private ArrayList<CategoryLink> categoryLinks;

    public ForceEntry() {
        this(false);
    }

    public ForceEntry(boolean setDefaults) {
        // Call through
        super(setDefaults);

        // Initialize array lists
        categoryEntries = new ArrayList<>(0);
        forceEntries = new ArrayList<>(0);
        categoryLinks = new ArrayList<>(0);
    }

    @Override
    public ForceEntry copy(boolean retainIdentity, boolean omitChildren) {
        // Delegates without a builder.
        return copy(null, retainIdentity, omitChildren);
    }

    public ForceEntry copy(CatalogueBuilder catalogueBuilder, boolean retainIdentity, boolean omitChildren) {
        ForceEntry result = new ForceEntry();

        // The base copy gets no parent link and false for its last flag.
        super.copyToBaseEntry(catalogueBuilder, result, retainIdentity, omitChildren, null, false);

        // Populate collection fields
        for (CategoryEntry categoryEntry : categoryEntries) {
            // Category entries are copied before the omitChildren check, so they survive even when
            // children are omitted.
            result.getCategoryEntries().add(categoryEntry.copy(catalogueBuilder, retainIdentity, omitChildren, null, false));
        }

        // Check if children should be omitted and return if so
        if (omitChildren) return result;

        // By this point omitChildren is always false, because the true case returned above.
        for (ForceEntry forceEntry : forceEntries) {
            result.getForceEntries().add(forceEntry.copy(catalogueBuilder, retainIdentity, omitChildren));
        }

        for (CategoryLink categoryLink : categoryLinks) {
            result.getCategoryLinks().add(categoryLink.copy(catalogueBuilder, retainIdentity, omitChildren, null, false));
        }

        return result;
    }

    public List<CategoryEntry> getCategoryEntries() {
        return categoryEntries;
    }

    public List<CategoryLink> getCategoryLinks() {
        return categoryLinks;
    }

    public List<ForceEntry> getForceEntries() {
        return forceEntries;
    }
}
