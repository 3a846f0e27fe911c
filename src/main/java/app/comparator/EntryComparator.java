package app.comparator;

import java.util.Comparator;

import net.zalberia.model.data.SelectionEntry;

import app.catalogue.RosterEngine;

/**
 * Orders selection entries by name, ignoring case. With typeFirst, entries are first grouped by
 * type in the order units, models, upgrades. The order needs nothing from the engine.
 */
public class EntryComparator implements Comparator<SelectionEntry> {
    private final boolean typeFirst;

    public EntryComparator(RosterEngine engine, boolean typeFirst) {
        this.typeFirst = typeFirst;
    }

    @Override
    public int compare(SelectionEntry o1, SelectionEntry o2) {
        if (typeFirst) {
            int result = Integer.compare(typeOrder(o1), typeOrder(o2));
            if (result != 0) {
                return result;
            }
        }
        return NameComparator.compareNames(o1.getName(), o2.getName());
    }

    private static int typeOrder(SelectionEntry entry) {
        SelectionEntry.Type type = SelectionEntry.Type.fromId(entry.getType());
        // An unknown or missing type gets one past the last ordinal, so it sorts after every known
        // type and then by name. Reordering SelectionEntry.Type changes this order.
        return type == null ? SelectionEntry.Type.values().length : type.ordinal();
    }
}
