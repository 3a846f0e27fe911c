/*
 * Orders named objects by case-insensitive name, nulls first; the static helper also supplies the
 * name tie-break for the other comparators in this package.
 */
package app.comparator;

import java.util.Comparator;

import net.zalberia.model.data.INamed;

/**
 * Orders by name, ignoring case; a null name comes first.
 */
public class NameComparator<T extends INamed> implements Comparator<T> {

    @Override
    public int compare(T o1, T o2) {
        return compareNames(o1.getName(), o2.getName());
    }

    static int compareNames(String name1, String name2) {
        if (name1 == null || name2 == null) {
            // Two nulls compare equal; otherwise (null, "a") gives -1 and ("a", null) gives 1.
            return name1 == null ? (name2 == null ? 0 : -1) : 1;
        }
        return name1.compareToIgnoreCase(name2);
    }
}
