package app.comparator;

import java.util.Comparator;

import net.zalberia.model.data.INamed;
import net.zalberia.model.data.SelectionEntry;

/**
 * Orders a mixed list of selection entries and entry groups: entries before groups, each by name
 * ignoring case.
 */
public class SelectionTypeComparator implements Comparator<Object> {

    @Override
    public int compare(Object o1, Object o2) {
        boolean entry1 = o1 instanceof SelectionEntry;
        boolean entry2 = o2 instanceof SelectionEntry;
        if (entry1 != entry2) {
            return entry1 ? -1 : 1;
        }
        // Both objects must be INamed; anything else throws ClassCastException here.
        return NameComparator.compareNames(((INamed) o1).getName(), ((INamed) o2).getName());
    }
}
