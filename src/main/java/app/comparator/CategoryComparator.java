package app.comparator;

import java.util.Comparator;
import java.util.List;

import net.zalberia.model.data.CategoryEntry;
import net.zalberia.model.roster.Category;

import app.catalogue.CatalogueBuilder;

/**
 * Orders roster categories as their entries are listed in the force entry of the catalogue
 * builder; categories without an entry there come last, by name.
 */
public class CategoryComparator implements Comparator<Category> {
    private final List<CategoryEntry> categoryEntries;

    public CategoryComparator(CatalogueBuilder catalogueBuilder) {
        this.categoryEntries = catalogueBuilder.getForceCategoryEntries();
    }

    @Override
    public int compare(Category o1, Category o2) {
        int index1 = indexOf(o1.getEntryId());
        int index2 = indexOf(o2.getEntryId());
        if (index1 != index2) {
            // Compares instead of subtracting, which would overflow once one index is
            // Integer.MAX_VALUE.
            return index1 < index2 ? -1 : 1;
        }
        return NameComparator.compareNames(o1.getName(), o2.getName());
    }

    private int indexOf(String entryId) {
        for (int i = 0; i < categoryEntries.size(); i++) {
            if (categoryEntries.get(i).getId().equals(entryId)) {
                return i;
            }
        }
        // Every category whose entry is not listed gets this same index, after every listed one,
        // so those fall through to the name order.
        return Integer.MAX_VALUE;
    }
}
