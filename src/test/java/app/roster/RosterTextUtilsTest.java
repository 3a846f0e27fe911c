/*
 * Checks RosterTextUtils cost arithmetic and text: costs are matched by type id across lists, a
 * cost type and its limit type total the same costs, and numbers print the same whatever the
 * default locale.
 */
package app.roster;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.zalberia.model.data.Cost;
import net.zalberia.model.data.CostType;

import org.junit.Test;

public class RosterTextUtilsTest {

    /**
     * The name is set to the type id so that the described text shows the type id after each
     * value.
     */
    private static Cost cost(String typeId, double value) {
        Cost cost = new Cost();
        cost.setName(typeId);
        cost.setTypeId(typeId);
        cost.setValue(value);
        return cost;
    }

    private static String describe(List<Cost> costs) {
        return RosterTextUtils.describeCostList(costs, true);
    }

    /**
     * The engine takes a selection's old costs off the roster totals and adds the new ones, per
     * cost type.
     */
    @Test
    public void costsAddAndSubtractPerTypeId() {
        List<Cost> roster = Arrays.asList(cost("pts", 100), cost("PL", 5));
        List<Cost> selection = Arrays.asList(cost("pts", 30), cost("CP", 1));

        List<Cost> without = RosterTextUtils.subtractCosts(roster, selection);
        // A type found only in the subtracted list comes out negated (-1 CP), and adding it back
        // leaves it as 0 rather than dropping it.
        assertEquals("70 pts, 5 PL, -1 CP", describe(without));
        assertEquals("100 pts, 5 PL, 0 CP", describe(RosterTextUtils.sumCosts(without, selection)));
        // The lists passed in stay as they were.
        assertEquals("100 pts, 5 PL", describe(roster));

        List<Cost> total = RosterTextUtils.sumCosts(selection, roster, Arrays.asList(cost("pts", 2.5)));
        // Result order follows first appearance across the lists in the order given: pts and CP
        // from the selection, then PL.
        assertEquals("132.5 pts, 1 CP, 5 PL", describe(total));
        assertEquals("60 pts, 2 CP", describe(RosterTextUtils.sumCostLists(Arrays.asList(selection, selection))));
    }

    /**
     * A cost type sums its own costs; its limit type sums the costs of the type it limits.
     */
    @Test
    public void totalCostOfTypeAndOfLimit() {
        CostType pts = new CostType(true);
        pts.setId("pts");
        pts.setName("pts");
        List<Cost> costs = Arrays.asList(cost("pts", 40), cost("PL", 3), cost("pts", 15));

        Cost total = RosterTextUtils.totalCost(costs, pts);
        assertEquals("pts", total.getTypeId());
        assertEquals(55d, total.getValue(), 0d);

        Cost limitTotal = RosterTextUtils.totalCost(costs, pts.getCostLimit());
        assertEquals(55d, limitTotal.getValue(), 0d);
        // The limit type totals the pts costs and is named after the type it limits.
        assertEquals("pts limit", limitTotal.getName());
    }

    @Test
    public void numbersPrintWithoutTrailingZerosInEveryLocale() {
        Locale before = Locale.getDefault();
        // Germany's default uses a comma as decimal mark, so the expected dots show formatting
        // ignores the default locale; the finally block restores it.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("7", RosterTextUtils.formatNumber(7.0));
            assertEquals("-1", RosterTextUtils.formatNumber(-1d));
            assertEquals("2.5", RosterTextUtils.formatNumber(2.50));
            // Values round to at most three decimals: 1.23456 prints as 1.235.
            assertEquals("1.235", RosterTextUtils.formatNumber(1.23456));
            // The second list is the current cost and the first the limit: 1250 over 2000.
            assertEquals("1250/2000 pts", RosterTextUtils.describeCostChanges(
                    Arrays.asList(cost("pts", 2000)), Arrays.asList(cost("pts", 1250))));
        } finally {
            Locale.setDefault(before);
        }
    }
}
