package app.roster;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import net.zalberia.model.data.BaseFilteredQuery;
import net.zalberia.model.data.BaseRootEntry;
import net.zalberia.model.data.Catalogue;
import net.zalberia.model.data.Condition;
import net.zalberia.model.data.Cost;
import net.zalberia.model.data.CostType;
import net.zalberia.model.data.IFilteredQueryChild;
import net.zalberia.model.data.Repeat;
import net.zalberia.model.data.SelectionEntry;
import net.zalberia.model.roster.Force;
import net.zalberia.model.roster.Roster;
import net.zalberia.model.roster.Selection;
import net.zalberia.model.roster.Tag;

import app.catalogue.CatalogueBuilder;
import app.catalogue.RosterEngine;

/**
 * Static text, id and cost helpers shared by the model, the engine and the screens.
 * Cost lists are combined per typeId; the lists passed in are never changed.
 */
public final class RosterTextUtils {

    /**
     * Joins the parts of a qualified id, e.g. a link id and its target id.
     */
    private static final String QUALIFIER = "::";

    private static final Pattern DECIMAL = Pattern.compile("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)");

    private RosterTextUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static String emptyToNull(String text) {
        return isEmpty(text) ? null : text;
    }

    public static String orDefault(String value, String fallback) {
        return isEmpty(value) ? fallback : value;
    }

    public static boolean isBooleanString(String text) {
        return "true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text);
    }

    /**
     * True for plain decimal numbers such as "6", "-1" or "2.5"; false for "3+", "D6" or "".
     */
    public static boolean isDecimalString(String text) {
        // The text is trimmed first, so " 6 " matches. "2.", ".5" and "+3" match too, while
        // exponents such as "1e3" do not.
        return text != null && DECIMAL.matcher(text.trim()).matches();
    }

    public static boolean isIntegerString(String text) {
        // Unlike isDecimalString, there is no trimming: " 6" is false, and so are null and values
        // beyond int range such as "3000000000".
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * At most three decimals, no trailing zeros and a '.' separator in every locale, so 7.0 prints
     * as "7" and 2.50 as "2.5".
     */
    public static String formatNumber(double number) {
        // A new DecimalFormat is made on every call, since instances are not thread-safe.
        // Locale.ROOT keeps '.' as the separator, the pattern has no grouping so 12345 prints as
        // "12345", and 1.23456 rounds to "1.235".
        return new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(number);
    }

    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Builds one id from two, e.g. a link id and the id of the data copied through it.
     */
    public static String qualifyName(String prefix, String id) {
        // e.g. "a" and "b" give "a::b". Splitting on "::" recovers the parts only if the ids hold
        // no "::" themselves.
        return prefix + QUALIFIER + id;
    }

    public static String joinQualifiedName(String first, String second, String third) {
        return qualifyName(qualifyName(first, second), third);
    }

    /**
     * @return part as a percentage of whole, or NaN when whole is 0
     */
    public static double percentOf(double part, double whole) {
        if (whole == 0d) {
            // NaN is returned rather than infinity, and every comparison with NaN is false, so a
            // check such as percent > 100 does not fire. Example: 500 of 2000 gives 25.
            return Double.NaN;
        }
        return part * 100d / whole;
    }

    /**
     * A child count under a selection of several models counts once per model for collective
     * entries, e.g. 10 collective choices under "5x Boyz" count as 2.
     */
    public static int effectiveCount(Selection parent, SelectionEntry entry, int count) {
        if (entry.isCollective() && parent.getNumber() > 1) {
            // Integer division drops the remainder, so 7 choices under "5x Boyz" count as 1. The
            // check that getNumber() is above 1 also keeps a number of 0 from dividing by zero.
            return count / parent.getNumber();
        }
        return count;
    }

    /**
     * @throws IllegalArgumentException naming the method if any parameter is null
     */
    public static void requireNonNullParams(String method, Object... params) {
        // A lone null argument arrives as a null array and is reported here instead of in the
        // loop.
        if (params == null) {
            throw new IllegalArgumentException(method + ": null parameters");
        }
        for (int i = 0; i < params.length; i++) {
            if (params[i] == null) {
                // Positions count from 1, e.g. "save: parameter 2 is null" when the second value
                // is null.
                throw new IllegalArgumentException(method + ": parameter " + (i + 1) + " is null");
            }
        }
    }

    /**
     * @throws IllegalStateException naming the method if no roster is loaded
     */
    public static void checkLoaded(String method, boolean loaded) {
        if (!loaded) {
            throw new IllegalStateException(method + ": no roster loaded");
        }
    }

    public static void requireLoaded(String method, boolean loaded, Object... params) {
        // The loaded check runs first, so with no roster an IllegalStateException is thrown even
        // when a parameter is also null.
        checkLoaded(method, loaded);
        requireNonNullParams(method, params);
    }

    /**
     * True once the engine holds a loaded roster that can be read.
     */
    public static boolean isComplete(RosterEngine engine) {
        return engine != null && engine.isLoaded();
    }

    /**
     * Adds the lists together, one cost per typeId in the order the types first appear.
     */
    @SafeVarargs
    public static List<Cost> sumCosts(List<Cost>... lists) {
        Map<String, Cost> totals = new LinkedHashMap<>();
        // A null list adds nothing. Each type keeps the position of the first list that names it.
        for (List<Cost> list : lists) {
            addCosts(totals, list, 1d);
        }
        return new ArrayList<>(totals.values());
    }

    public static List<Cost> sumCostLists(List<List<Cost>> lists) {
        Map<String, Cost> totals = new LinkedHashMap<>();
        for (List<Cost> list : lists) {
            addCosts(totals, list, 1d);
        }
        return new ArrayList<>(totals.values());
    }

    /**
     * Subtracts each cost of minus from the total of the same typeId.
     */
    public static List<Cost> subtractCosts(List<Cost> totals, List<Cost> minus) {
        Map<String, Cost> result = new LinkedHashMap<>();
        addCosts(result, totals, 1d);
        // Types found only in minus appear with a negative value, e.g. totals [100 pts] minus [30
        // pts, 2 PL] gives [70 pts, -2 PL].
        addCosts(result, minus, -1d);
        return new ArrayList<>(result.values());
    }

    /**
     * Sums the costs into one cost of the given type; a limit type sums the costs of the type it
     * limits.
     */
    public static Cost totalCost(List<Cost> costs, CostType costType) {
        // A limit type counts the values of the type it limits. For a limit type whose
        // getCostTypeId is "pts", the costs of typeId "pts" are summed into a Cost of the limit
        // type. An empty list gives 0.
        String typeId = costType.isLimit() ? costType.getCostTypeId() : costType.getId();
        Cost total = new Cost(costType);
        double value = 0d;
        for (Cost cost : costs) {
            if (typeId.equals(cost.getTypeId())) {
                value += cost.getValue();
            }
        }
        total.setValue(value);
        return total;
    }

    private static void addCosts(Map<String, Cost> totals, List<Cost> costs, double sign) {
        if (costs == null) {
            return;
        }
        for (Cost cost : costs) {
            // Totals are keyed by typeId. The first cost of a type serves as the template: its
            // copy is reset to 0 before the signed value is added, so a type found only in the
            // subtracted list ends negative.
            Cost total = totals.get(cost.getTypeId());
            if (total == null) {
                total = cost.copy();
                total.setValue(0d);
                totals.put(cost.getTypeId(), total);
            }
            total.setValue(total.getValue() + sign * cost.getValue());
        }
    }

    /**
     * Row text of the costs that are not hidden and not zero, e.g. "50 pts, 2 PL".
     */
    public static String describeCosts(List<Cost> costs) {
        StringBuilder sb = new StringBuilder();
        for (Cost cost : costs) {
            // The test is for exactly 0, so a tiny leftover such as 1e-9 is still listed, printed
            // as "0".
            if (!cost.isHidden() && cost.getValue() != 0d) {
                appendCost(sb, formatNumber(cost.getValue()), cost.getName());
            }
        }
        return sb.toString();
    }

    /**
     * Row text of every cost, zero ones too, e.g. "0 pts"; hidden costs only if includeHidden.
     */
    public static String describeCostList(List<Cost> costs, boolean includeHidden) {
        StringBuilder sb = new StringBuilder();
        for (Cost cost : costs) {
            if (includeHidden || !cost.isHidden()) {
                appendCost(sb, formatNumber(cost.getValue()), cost.getName());
            }
        }
        return sb.toString();
    }

    /**
     * Roster totals against their limits, e.g. "1250/2000 pts"; a cost without a limit shows its
     * value alone.
     */
    public static String describeCostChanges(List<Cost> limits, List<Cost> costs) {
        StringBuilder sb = new StringBuilder();
        for (Cost cost : costs) {
            if (cost.isHidden()) {
                continue;
            }
            String text = formatNumber(cost.getValue());
            // Every limit of the same typeId is appended, so two such limits give
            // "1250/2000/1000". A limit whose type has no cost in costs does not show.
            for (Cost limit : limits) {
                if (cost.getTypeId().equals(limit.getTypeId())) {
                    text += "/" + formatNumber(limit.getValue());
                }
            }
            appendCost(sb, text, cost.getName());
        }
        return sb.toString();
    }

    private static void appendCost(StringBuilder sb, String value, String name) {
        // The separator goes only between items, so one cost gives "50 pts" and none gives "".
        if (sb.length() > 0) {
            sb.append(", ");
        }
        sb.append(value).append(' ').append(name);
    }

    /**
     * The full names of the selection's direct children, e.g. "2x Bolter, Sword".
     */
    public static String describeSubSelections(RosterEngine engine, Selection selection) {
        StringBuilder sb = new StringBuilder();
        for (Selection child : engine.getSelectionsOf(selection, false, false, false)) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(child.getFullName());
        }
        return sb.toString();
    }

    /**
     * Describes the repeats and conditions that made modifiers apply, e.g.
     * "per 5 Boyz; Sergeant At Least 1".
     */
    public static String describeQueries(CatalogueBuilder catalogueBuilder, List<Repeat> repeats,
            List<Condition> conditions) {
        StringBuilder sb = new StringBuilder();
        // Repeats are listed before conditions. An unknown condition type shows its raw type id,
        // and a child that cannot be resolved shows its child id.
        for (Repeat repeat : repeats) {
            appendQuery(sb, "per " + formatNumber(repeat.getValue()) + " " + describeChild(catalogueBuilder, repeat));
        }
        for (Condition condition : conditions) {
            Condition.Type type = Condition.Type.fromId(condition.getType());
            appendQuery(sb, describeChild(catalogueBuilder, condition) + " "
                    + (type == null ? condition.getType() : type.getName()) + " " + formatNumber(condition.getValue()));
        }
        return sb.toString();
    }

    private static void appendQuery(StringBuilder sb, String text) {
        if (sb.length() > 0) {
            sb.append("; ");
        }
        sb.append(text);
    }

    private static String describeChild(CatalogueBuilder catalogueBuilder, BaseFilteredQuery query) {
        IFilteredQueryChild child = catalogueBuilder.resolveChild(query);
        return child == null ? query.getChildId() : child.getName();
    }

    public static String describeDownloadError(String url, IOException e) {
        return "Could not download " + url + ": " + e.getMessage();
    }

    /**
     * The header, a blank line, then "1. message", "2. message"... one a line.
     */
    public static String appendNumberedList(String header, List<ErrorEntry> errors) {
        StringBuilder sb = new StringBuilder(header);
        sb.append("\n");
        // Numbering starts at 1. With no errors the result is the header followed by a single
        // "\n".
        for (int i = 0; i < errors.size(); i++) {
            sb.append("\n").append(i + 1).append(". ").append(errors.get(i).getMessage());
        }
        return sb.toString();
    }

    public static String joinForceNames(List<Force> forces) {
        StringBuilder sb = new StringBuilder();
        for (Force force : forces) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(force.getFullName());
        }
        return sb.toString();
    }

    /**
     * Rosters whose name contains the filter, ignoring case; with a supporter pass a matching tag
     * also counts. Null rows are left out.
     */
    public static List<Roster> filterRosters(List<Roster> rosters, String filter, boolean isSupporter) {
        List<Roster> result = new ArrayList<>();
        for (Roster roster : rosters) {
            if (roster != null && matchesRoster(roster, filter, isSupporter)) {
                result.add(roster);
            }
        }
        return result;
    }

    private static boolean matchesRoster(Roster roster, String filter, boolean isSupporter) {
        // A roster with a null name can still match through its tags.
        if (contains(roster.getName(), filter)) {
            return true;
        }
        if (isSupporter && roster.getTags() != null) {
            for (Tag tag : roster.getTags()) {
                if (contains(tag.getName(), filter)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Search suggestions: the roster names, and with a supporter pass their tags, each once.
     * Null rows are skipped.
     */
    public static List<String> collectTagNames(List<Roster> rosters, boolean isSupporter) {
        // The LinkedHashSet keeps first-seen order and drops exact duplicates only, so a tag equal
        // to a roster name appears once, but "Orks" and "orks" both stay.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (Roster roster : rosters) {
            if (roster == null) {
                continue;
            }
            if (!isEmpty(roster.getName())) {
                names.add(roster.getName());
            }
            if (isSupporter && roster.getTags() != null) {
                for (Tag tag : roster.getTags()) {
                    if (!isEmpty(tag.getName())) {
                        names.add(tag.getName());
                    }
                }
            }
        }
        return new ArrayList<>(names);
    }

    public static List<String> filterStrings(List<String> strings, String filter) {
        List<String> result = new ArrayList<>();
        for (String string : strings) {
            if (contains(string, filter)) {
                result.add(string);
            }
        }
        return result;
    }

    private static boolean contains(String text, String filter) {
        // Both sides are lowered with Locale.ROOT, so matching does not depend on the device
        // language. An empty filter matches every non-null text.
        return text != null && text.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT));
    }

    /**
     * A list of the authors of the loaded catalogues, or "" if none gives any.
     */
    public static String buildAuthorsHtml(RosterEngine engine) {
        if (!isComplete(engine)) {
            return "";
        }
        Map<String, BaseRootEntry> entries = new LinkedHashMap<>();
        for (CatalogueBuilder catalogueBuilder : engine.getCatalogueManagers()) {
            if (catalogueBuilder.isReady()) {
                // Keyed by id, so an entry reached through several builders is listed once. A
                // repeated id replaces the value but keeps its first position.
                entries.put(catalogueBuilder.getRoot().getId(), catalogueBuilder.getRoot());
                for (Catalogue catalogue : catalogueBuilder.getCatalogues().values()) {
                    entries.put(catalogue.getId(), catalogue);
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (BaseRootEntry entry : entries.values()) {
            if (isEmpty(entry.getAuthorName()) && isEmpty(entry.getAuthorContact()) && isEmpty(entry.getAuthorUrl())) {
                continue;
            }
            sb.append("<li><b>").append(escapeHtml(entry.getName())).append("</b>");
            if (!isEmpty(entry.getAuthorName())) {
                sb.append(": ").append(escapeHtml(entry.getAuthorName()));
            }
            if (!isEmpty(entry.getAuthorContact())) {
                sb.append(", ").append(escapeHtml(entry.getAuthorContact()));
            }
            if (!isEmpty(entry.getAuthorUrl())) {
                sb.append(", <a href=\"").append(escapeHtml(entry.getAuthorUrl())).append("\">")
                        .append(escapeHtml(entry.getAuthorUrl())).append("</a>");
            }
            sb.append("</li>");
        }
        // With no author row the result is "", not an empty "<ul></ul>".
        return sb.length() == 0 ? "" : "<ul>" + sb + "</ul>";
    }

    /**
     * The readme of the entry followed by the readmes of the given catalogues, each under its
     * name; line breaks are kept.
     */
    public static String buildCombinedHtml(BaseRootEntry entry, Collection<Catalogue> catalogues) {
        StringBuilder sb = new StringBuilder();
        appendReadme(sb, entry);
        for (Catalogue catalogue : catalogues) {
            // Compared by reference, so the entry is not printed twice when it is also one of the
            // catalogues. An equal but separate object would still be printed again.
            if (catalogue != entry) {
                appendReadme(sb, catalogue);
            }
        }
        return sb.toString();
    }

    private static void appendReadme(StringBuilder sb, BaseRootEntry entry) {
        if (isEmpty(entry.getReadme())) {
            return;
        }
        // The readme is escaped before "\n" becomes "<br/>". The other way round, the inserted
        // tags would be escaped into visible text.
        sb.append("<h2>").append(escapeHtml(entry.getName())).append("</h2><p>")
                .append(escapeHtml(entry.getReadme()).replace("\n", "<br/>")).append("</p>");
    }

    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        // "&" is replaced first. Done later, it would turn the "&" of every "&lt;", "&gt;" and
        // "&quot;" already produced into "&amp;", so "<" would end as "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
