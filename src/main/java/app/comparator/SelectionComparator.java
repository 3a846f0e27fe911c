package app.comparator;

import java.util.Comparator;

import net.zalberia.model.data.Cost;
import net.zalberia.model.roster.Selection;

/**
 * Orders selections by name, ignoring case; selections of the same name by their summed cost
 * values, cheapest first.
 */
public class SelectionComparator implements Comparator<Selection> {

    @Override
    public int compare(Selection o1, Selection o2) {
        int result = NameComparator.compareNames(o1.getName(), o2.getName());
        if (result != 0) {
            return result;
        }
        // Double.compare gives a total order, even for NaN sums.
        return Double.compare(sumCosts(o1), sumCosts(o2));
    }

    private static double sumCosts(Selection selection) {
        double sum = 0d;
        // All costs count alike whatever their type: 10 of one and 1 of another sum to 11. A
        // selection without costs sums to 0.
        for (Cost cost : selection.getCosts()) {
            sum += cost.getValue();
        }
        return sum;
    }
}
