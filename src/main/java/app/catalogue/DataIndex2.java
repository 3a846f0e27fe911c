/*
 * Builds and keeps an in-memory index over a game system and its catalogues, mapping element IDs
 * to force entries, categories, selection entries, links, rules, profiles and type definitions,
 * and setting each element's parent pointer while it walks the tree. A subclass calls
 * indexGameSystemInner, which resets every map, rejects flat data, marks the index ready and walks
 * each root entry. It then runs clean-up passes that fill in missing costs and characteristics,
 * drop dangling category links and profiles, and prune trivial constraints. Afterwards the find
 * methods answer ID lookups, the resolve methods turn the string scopes, fields, children and link
 * targets stored on queries and modifiers into model objects, and the add and remove methods edit
 * the model tree while keeping the maps in step. validate walks the indexed data and returns
 * ErrorEntry records instead of throwing, and nearly every public method throws
 * IllegalArgumentException until indexing has started.
 */
package app.catalogue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zalberia.model.data.BaseBookData;
import net.zalberia.model.data.BaseData;
import net.zalberia.model.data.BaseElement;
import net.zalberia.model.data.BaseEntry;
import net.zalberia.model.data.BaseFilteredQuery;
import net.zalberia.model.data.BaseInfo;
import net.zalberia.model.data.BaseLogic;
import net.zalberia.model.data.BaseModifier;
import net.zalberia.model.data.BaseModifyableData;
import net.zalberia.model.data.BaseQuery;
import net.zalberia.model.data.BaseRootEntry;
import net.zalberia.model.data.BaseSelectionEntry;
import net.zalberia.model.data.BaseType;
import net.zalberia.model.data.BaseValue;
import net.zalberia.model.data.Catalogue;
import net.zalberia.model.data.CatalogueLink;
import net.zalberia.model.data.CategoryEntry;
import net.zalberia.model.data.CategoryLink;
import net.zalberia.model.data.Characteristic;
import net.zalberia.model.data.CharacteristicType;
import net.zalberia.model.data.Condition;
import net.zalberia.model.data.ConditionGroup;
import net.zalberia.model.data.Constraint;
import net.zalberia.model.data.Cost;
import net.zalberia.model.data.CostType;
import net.zalberia.model.data.EntryLink;
import net.zalberia.model.data.ForceEntry;
import net.zalberia.model.data.GameSystem;
import net.zalberia.model.data.ICategorised;
import net.zalberia.model.data.IFilteredQueryChild;
import net.zalberia.model.data.ILink;
import net.zalberia.model.data.IModifierField;
import net.zalberia.model.data.IModifierType;
import net.zalberia.model.data.IQueryField;
import net.zalberia.model.data.IQueryScope;
import net.zalberia.model.data.InfoGroup;
import net.zalberia.model.data.InfoLink;
import net.zalberia.model.data.Modifier;
import net.zalberia.model.data.ModifierGroup;
import net.zalberia.model.data.Profile;
import net.zalberia.model.data.ProfileType;
import net.zalberia.model.data.Publication;
import net.zalberia.model.data.Repeat;
import net.zalberia.model.data.Rule;
import net.zalberia.model.data.SelectionEntry;
import net.zalberia.model.data.SelectionEntryGroup;

import app.settings2.AppConstants;
import app.settings2.Platform;
import app.roster.ElapsedTimer;
import app.roster.ErrorEntry;
import app.roster.PerformanceStats;
import app.roster.Printer;
import app.roster.RosterTextUtils;

/**
 * Abstract base that holds all index state. Subclasses fill it through indexGameSystemInner and
 * then use the protected lookups; one instance indexes one primary root at a time, and each
 * rebuild discards the previous maps.
 */
public abstract class DataIndex2 {
    /**
     * Lazily created placeholder category shared by every instance through getUncategorised.
     * Lookups by an empty or "(No Category)" ID return it instead of a map entry, so it never
     * appears in categoryEntries.
     */
    private static CategoryEntry uncategorised;

    /**
     * The primary data being indexed: the catalogue in catalogue scope, otherwise the game system.
     * It is never put into rootEntries, so the getAll methods start from root's own lists and then
     * append the lists of every nested root.
     */
    private BaseRootEntry root;

    /**
     * Each map below is keyed by element ID. A later element with the same ID replaces an earlier
     * one through HashMap.put, so the map holds the last one indexed while the model lists still
     * hold both.
     */
    private HashMap<String, CatalogueLink> catalogueLinks;
    /**
     * Nested roots only: the game system in catalogue scope and every catalogue passed in
     * catalogueMap, keyed by root ID.
     */
    private HashMap<String, BaseRootEntry> rootEntries;
    /**
     * Filled only by indexCatalogues from catalogueCollection. These catalogues are registered by
     * ID but their contents are not walked, so findCatalogue can find a catalogue whose entries
     * are not indexed.
     */
    private HashMap<String, Catalogue> catalogues;
    private HashMap<String, Publication> publications;
    private HashMap<String, ProfileType> profileTypes;
    private HashMap<String, CostType> costTypes;
    /**
     * Cost limit objects taken from each cost type and keyed by the limit's own ID. resolveField
     * consults this map only when the query's scope resolves to roster scope.
     */
    private HashMap<String, CostType> costLimits;
    private HashMap<String, ForceEntry> forceEntries;
    /**
     * LinkedHashMap keeps insertion order, so getCategoryEntries returns categories in indexing
     * order: the primary root's categories and those under its forces first, then those of each
     * nested root.
     */
    private LinkedHashMap<String, CategoryEntry> categoryEntries;
    private HashMap<String, CategoryLink> categoryLinks;
    private HashMap<String, SelectionEntry> selectionEntries;
    private HashMap<String, SelectionEntryGroup> selectionEntryGroups;
    private HashMap<String, EntryLink> entryLinks;
    private HashMap<String, Rule> rules;
    private HashMap<String, Profile> profiles;
    private HashMap<String, InfoGroup> infoGroups;
    private HashMap<String, InfoLink> infoLinks;

    private final Platform platform;
    private final Printer printer;
    private final PerformanceStats performanceStats;
    /**
     * Set by indexAll to CATALOGUE when a catalogue is passed and to GAME_SYSTEM otherwise;
     * checkCatalogue and validateRoot cast root to Catalogue only when it is CATALOGUE.
     */
    private AppConstants.DataType scopeType;
    /**
     * Value returned by isReady. It is false after construction and after reset, and becomes true
     * inside indexAll before any map is filled.
     */
    private boolean indexed;

    /**
     * Leaves every map null and the index not ready; no lookup works until indexGameSystemInner
     * has run.
     */
    protected DataIndex2(Platform platform, Printer printer, PerformanceStats performanceStats) {
        this.platform = platform;
        this.printer = printer;
        this.performanceStats = performanceStats;
        indexed = false;
    }

    /**
     * Walks one root in a fixed order: publications, cost types, cost limits, profile types,
     * categories, forces, top-level entries and links, rules, info links, then shared items.
     * isNested registers the root in rootEntries and limits its top-level entries and links to
     * imported ones; importRootEntries false drops them all instead. clearFirst empties rules,
     * info and profile types first. The boolean passed on to indexSelectionEntry and the others is
     * a separate flag that reaches setShared.
     */
    private void indexRootEntry(BaseRootEntry root, boolean isNested, boolean importRootEntries, boolean clearFirst) {
        ElapsedTimer timer = new ElapsedTimer();
        // Clearing runs before any loop below, so the lists it empties (rules, info links, shared
        // rules, shared profiles, shared info groups, profile types and the info of every entry)
        // are empty when those loops reach them. Publications, cost types, categories and forces
        // are kept.
        if (clearFirst)
            clearRootContents(root);
        // Only nested roots go into rootEntries; the primary root is reached through the root
        // field instead.
        if (isNested)
            this.rootEntries.put(root.getId(), root);

        for (Publication publication : root.getPublications())
            indexPublication(publication, root);

        for (CostType costType : root.getCostTypes())
            indexCostType(costType, root);
        // initCostLimits rebuilds costLimits from every cost type indexed so far across all roots,
        // so calling it after each root's cost types leaves the map complete after the last root.
        // It reads getCostTypes, which throws unless indexed is already true.
        initCostLimits();

        for (ProfileType profileType : root.getProfileTypes())
            indexProfileType(profileType, root);

        for (CategoryEntry categoryEntry : root.getCategoryEntries())
            indexCategoryEntry(categoryEntry, root);

        for (ForceEntry forceEntry : root.getForceEntries())
            indexForceEntry(forceEntry, root);

        // A nested root that does not import root entries loses its top-level selection entries
        // and entry links from the model lists themselves, not only from the index.
        if (isNested && (!importRootEntries)) {
            root.getSelectionEntries().clear();
            root.getEntryLinks().clear();
        } else {
            // Non-nested roots index every top-level entry; nested roots index only those flagged
            // imported and collect the rest. Removal waits for a second loop because removing from
            // the list during the for-each would throw ConcurrentModificationException. The false
            // argument marks top-level entries as not shared.
            List<SelectionEntry> list = new ArrayList<>();
            for (SelectionEntry entry : root.getSelectionEntries()) {
                if (!isNested || entry.isImported())
                    indexSelectionEntry(entry, root, false);
                else
                    list.add(entry);
            }
            for (SelectionEntry entry : list)
                root.getSelectionEntries().remove(entry);
            list.clear();

            // Same split for top-level entry links: kept and indexed when the root is not nested
            // or the link is imported, removed after the loop otherwise.
            List<EntryLink> list2 = new ArrayList<>();
            for (EntryLink entryLink : root.getEntryLinks()) {
                if (!isNested || entryLink.isImported())
                    indexEntryLink(entryLink, root, false);
                else
                    list2.add(entryLink);
            }
            for (EntryLink entryLink : list2)
                root.getEntryLinks().remove(entryLink);
            list2.clear();
        }

        // Root rules and info links are indexed with the flag false whatever the nesting, because
        // the nesting filter above applies only to selection entries and entry links.
        for (Rule rule : root.getRules())
            indexRule(rule, root, false);

        for (InfoLink infoLink : root.getInfoLinks())
            indexInfoLink(infoLink, root, false);

        // Items in the shared lists are indexed with true, which indexModifiable records through
        // setShared on them and on all their descendants. The add methods later copy this flag to
        // children added beneath them through isShared.
        for (SelectionEntry entry : root.getSharedSelectionEntries())
            indexSelectionEntry(entry, root, true);

        for (SelectionEntryGroup group : root.getSharedSelectionEntryGroups())
            indexSelectionEntryGroup(group, root, true);

        for (Rule rule : root.getSharedRules())
            indexRule(rule, root, true);

        for (Profile profile : root.getSharedProfiles())
            indexProfile(profile, root, true);

        for (InfoGroup infoGroup : root.getSharedInfoGroups())
            indexInfoGroup(infoGroup, root, true);

        // Logs the time spent on this root; indexData logs the total across all roots.
        getPrinter().println("++ Index " + root.getName() + ": " + timer.getElapsedTime());
    }

    /**
     * Clears parent pointers beneath the link through unindexEntry and drops it from
     * categoryLinks. The caller must remove it from its owner's list, as the remove methods do.
     */
    private void unindexCategoryLink(CategoryLink categoryLink) {
        unindexEntry(categoryLink);
        this.categoryLinks.remove(categoryLink.getId());
    }

    /**
     * Constraints are resolved and checked like other queries, then also need an ID. The ID check
     * runs even when hasErrors is false, while the type and scope checks run only when it is true.
     * Scope ANCESTOR is rejected for constraints although validateCondition requires it for some
     * conditions.
     */
    private void validateConstraint(BaseModifyableData data, Constraint constraint, List<ErrorEntry> errorList, boolean hasErrors) {
        IQueryScope scope = resolveScope(data, (BaseQuery) constraint);
        validateQueryScope(data, (BaseQuery) constraint, scope, resolveField(data, (BaseQuery) constraint), errorList, hasErrors);
        if (RosterTextUtils.isEmpty(constraint.getId()))
            errorList.add(new ErrorEntry((BaseElement) constraint, "Constraint must have an ID"));
        if (hasErrors) {
            if (Constraint.Type.fromId(constraint.getType()) == null)
                errorList.add(new ErrorEntry((BaseElement) constraint, "Constraint must have a type that exists"));
            if (scope == BaseQuery.Scope.ANCESTOR)
                errorList.add(new ErrorEntry((BaseElement) constraint, "Constraint cannot have a scope of Ancestor"));
        }
    }

    /**
     * Full rebuild. Each post pass reads maps filled by indexData, so they must follow it: costs
     * are filled before type names are copied onto them, and dangling category links are removed
     * before checkCatalogue recurses through the entries.
     */
    private void indexAll(GameSystem gameSystem, Catalogue catalogue, Map<String, Catalogue> catalogueMap, Collection<Catalogue> catalogueCollection, boolean isSystemFlat) {
        // reset runs before the flat checks, so a rejected input leaves the index empty and not
        // ready instead of holding the previous data.
        reset();
        // Flat data is rejected with a bare IllegalArgumentException, whether it is the game
        // system, the primary catalogue or any nested catalogue.
        if (gameSystem.isFlat() || (catalogue != null && catalogue.isFlat()))
            throw new IllegalArgumentException();
        for (Catalogue catalogue2 : catalogueMap.values()) {
            if (catalogue2.isFlat())
                throw new IllegalArgumentException();
        }
        if (catalogue != null)
            this.scopeType = AppConstants.DataType.CATALOGUE;
        else
            this.scopeType = AppConstants.DataType.GAME_SYSTEM;
        // Marked ready before indexData because the indexing path calls guarded methods such as
        // getCostTypes from initCostLimits, which would otherwise throw.
        this.indexed = true;
        indexData(gameSystem, catalogue, catalogueMap, catalogueCollection, isSystemFlat);
        // Adds a cost for every known cost type to each indexed entry and drops costs of unknown
        // types; updateTypeValues below depends on these costs existing.
        checkSelectionEntries();
        updateProfiles();
        updateTypeValues();
        // Removes category links whose target category cannot be resolved, from forces, indexed
        // selection entries and entry links, and unindexes them.
        checkLinks();
        checkCatalogue();
        // Runs last so that modifiers on entry links, which can keep a constraint alive, are all
        // indexed.
        clearUnneededConstraints();
    }

    /**
     * Indexes the entry's own constraints, info and modifiers, then its category links, child
     * entries, child groups and entry links. isNested reaches every descendant entry and its info,
     * while category links are always indexed with false.
     */
    private void indexEntryChildren(BaseSelectionEntry baseSelectionEntry, BaseData data, boolean isNested) {
        indexEntry(baseSelectionEntry, data, isNested);
        for (CategoryLink categoryLink : baseSelectionEntry.getCategoryLinks())
            indexCategoryLink(categoryLink, baseSelectionEntry);
        for (SelectionEntry selectionEntry : baseSelectionEntry.getSelectionEntries())
            indexSelectionEntry(selectionEntry, baseSelectionEntry, isNested);
        for (SelectionEntryGroup group : baseSelectionEntry.getSelectionEntryGroups())
            indexSelectionEntryGroup(group, baseSelectionEntry, isNested);
        for (EntryLink entryLink : baseSelectionEntry.getEntryLinks())
            indexEntryLink(entryLink, baseSelectionEntry, isNested);
    }

    private void unindexCondition(Condition condition) {
        unindexFilteredQuery(condition);
    }

    /**
     * Errors point at the owning selection entry, not at the cost. The name check always runs; the
     * cost type check runs only when hasErrors is true.
     */
    private void validateCost(SelectionEntry selectionEntry, Cost cost, List<ErrorEntry> errorList, boolean hasErrors) {
        if (RosterTextUtils.isEmpty(cost.getName()))
            errorList.add(new ErrorEntry((BaseElement) selectionEntry, "Cost must have a name"));
        if (hasErrors) {
            if (findCostType(cost.getTypeId()) == null)
                errorList.add(new ErrorEntry((BaseElement) selectionEntry, "Cost must have a CostType that exists"));
        }
    }

    /**
     * Type definitions are not put in a map here; callers such as indexCostType register them
     * first, and this only sets the parent.
     */
    private void indexType(BaseType baseType, BaseData data) {
        indexWithParent(baseType, data);
    }

    /**
     * Conditions and condition groups live in no map, so unindexing only clears their parent
     * pointers, recursing through nested groups.
     */
    private void unindexConditionGroup(ConditionGroup conditionGroup) {
        clearLogicParent(conditionGroup);
        for (Condition condition : conditionGroup.getConditions())
            unindexCondition(condition);
        for (ConditionGroup group : conditionGroup.getConditionGroups())
            unindexConditionGroup(group);
    }

    private void validateCostType(CostType costType, List<ErrorEntry> errorList) {
        validateData(costType, errorList);
    }

    /**
     * Keeps only SelectionEntry objects whose type string equals the ID of the requested type, so
     * groups and entry links are always dropped. For example, a list of two entries of the
     * requested type and one entry link yields those two entries.
     */
    private List<BaseEntry> filterByType(List<BaseEntry> list, SelectionEntry.Type type) {
        List<BaseEntry> list2 = new ArrayList<>();
        String id = type.getId();
        for (BaseEntry baseEntry : list) {
            if ((baseEntry instanceof SelectionEntry) && ((SelectionEntry) baseEntry).getType().equals(id))
                list2.add(baseEntry);
        }
        return list2;
    }

    /**
     * Catalogues pass isImportRootEntries as the importRootEntries flag, which decides whether a nested
     * catalogue keeps its imported root entries. Game systems always pass true.
     */
    private void indexCatalogue(Catalogue catalogue, boolean nested, boolean clearData) {
        // Catalogue links are indexed after the root walk, and their targets are only looked up
        // later, through resolveCatalogueTarget during validation.
        indexRootEntry(catalogue, nested, catalogue.isImportRootEntries(), clearData);
        for (CatalogueLink catalogueLink : catalogue.getCatalogueLinks())
            indexCatalogueLink(catalogueLink, catalogue);
    }

    /**
     * For the placeholder category, a link matches only when it has no category links at all;
     * otherwise it matches when one of its category links targets the category, and with hasErrors
     * true that link must also be primary. For example, a link whose only category link points
     * non-primarily at C matches neither C in strict mode nor the placeholder.
     */
    private List<EntryLink> filterLinksByCategory(List<EntryLink> list, CategoryEntry categoryEntry, boolean hasErrors) {
        List<EntryLink> list2 = new ArrayList<>();
        boolean isUncategorised = DataIndex2.isUncategorisedId(categoryEntry.getId());
        for (EntryLink entryLink : list) {
            if (isUncategorised && entryLink.getCategoryLinks().isEmpty()) {
                list2.add(entryLink);
            } else {
                for (CategoryLink categoryLink : entryLink.getCategoryLinks()) {
                    // The break stops one link from being added twice when it has several category
                    // links to the same category.
                    if ((!hasErrors || categoryLink.isPrimary()) && categoryLink.getTargetId().equals(categoryEntry.getId())) {
                        list2.add(entryLink);
                        break;
                    }
                }
            }
        }
        return list2;
    }

    /**
     * Climbs to the top-level ancestor and follows its primary category link. Data with no primary
     * link falls into the placeholder category, while a primary link to an unknown category ID
     * yields null from findCategoryEntry.
     */
    private CategoryEntry findPrimaryCategory(BaseModifyableData data) {
        CategoryLink primaryCategoryLink = this.findPrimaryCategoryLink(data);
        if (primaryCategoryLink == null)
            return getUncategorised();
        return findCategoryEntry(primaryCategoryLink.getTargetId());
    }

    /**
     * The link is registered and parented to its catalogue; its target catalogue is not checked
     * here.
     */
    private void indexCatalogueLink(CatalogueLink catalogueLink, Catalogue catalogue) {
        this.catalogueLinks.put(catalogueLink.getId(), catalogueLink);
        indexWithParent(catalogueLink, catalogue);
    }

    /**
     * Constraints live in no map; unindexing only clears their parent pointer.
     */
    private void unindexConstraint(Constraint constraint) {
        unindexQuery((BaseQuery) constraint);
    }

    /**
     * Type and target checks run only when hasErrors is true, and a link with a valid type but an
     * unknown target ID still reports the missing target.
     */
    private void validateEntryLink(EntryLink entryLink, List<ErrorEntry> errorList, boolean hasErrors) {
        validateSelectionChildren(entryLink, errorList, hasErrors);
        if (hasErrors) {
            if (EntryLink.Type.fromId(entryLink.getType()) == null)
                errorList.add(new ErrorEntry((BaseElement) entryLink, "EntryLink must have a type that exists"));
            if (this.resolveEntryLinkTarget(entryLink) == null)
                errorList.add(new ErrorEntry((BaseElement) entryLink, "EntryLink must have a target that exists"));
        }
        for (CategoryLink categoryLink : entryLink.getCategoryLinks())
            validateCategoryLink(categoryLink, errorList, hasErrors);
    }

    /**
     * Categories are registered before indexEntry so that they are already in the map while their
     * own children are walked.
     */
    private void indexCategoryEntry(CategoryEntry categoryEntry, BaseData data) {
        this.categoryEntries.put(categoryEntry.getId(), categoryEntry);
        indexEntry(categoryEntry, data, false);
    }

    /**
     * A field that resolves to a limit cost type skips the child checks. Otherwise the child must
     * resolve, and when the scope resolves to a concrete entry, such as a force entry given by ID,
     * the child must also be among the children collectQueryChildren lists for that data.
     */
    private void validateFilteredQuery(BaseModifyableData data, BaseFilteredQuery baseFilteredQuery, IQueryScope scope, List<ErrorEntry> errorList, boolean hasErrors) {
        IQueryField field = resolveField(data, (BaseQuery) baseFilteredQuery);
        validateQueryScope(data, (BaseQuery) baseFilteredQuery, scope, field, errorList, hasErrors);
        if (hasErrors) {
            if ((field instanceof CostType) && ((CostType) field).isLimit())
                return;
            IFilteredQueryChild child = this.resolveChild(baseFilteredQuery);
            if (child == null) {
                errorList.add(new ErrorEntry((BaseElement) baseFilteredQuery, baseFilteredQuery.getClass().getSimpleName() + " must have a child that exists"));
            } else {
                IQueryScope resolveScopeAlias = this.resolveScopeAlias(data, scope);
                // resolveScopeAlias turns FORCE, PRIMARY_CATALOGUE and ROSTER into the built-in
                // ROSTER value, which the instanceof test skips; only scopes that become an entry
                // get the in-scope check.
                if (resolveScopeAlias != null && !(resolveScopeAlias instanceof BaseQuery.Scope) && this.findChildById(this.collectQueryChildren(data, baseFilteredQuery), child.getId()) == null)
                    errorList.add(new ErrorEntry((BaseElement) baseFilteredQuery, baseFilteredQuery.getClass().getSimpleName() + " must have a child that exists in it's scope"));
            }
        }
    }

    /**
     * Category links always get the flag false, whatever the flag of the entry that owns them.
     */
    private void indexCategoryLink(CategoryLink categoryLink, BaseEntry data) {
        this.categoryLinks.put(categoryLink.getId(), categoryLink);
        indexEntry(categoryLink, data, false);
    }

    /**
     * Name uniqueness applies only among the direct child forces of one force entry and only when
     * hasErrors is true; the recursion then validates every deeper level the same way.
     */
    private void validateForceEntry(ForceEntry forceEntry, List<ErrorEntry> errorList, boolean hasErrors) {
        validateEntry(forceEntry, errorList, hasErrors);
        List<String> list = new ArrayList<>();
        for (ForceEntry forceEntry2 : forceEntry.getForceEntries()) {
            if (hasErrors) {
                if (list.contains(forceEntry2.getName()))
                    errorList.add(new ErrorEntry((BaseElement) forceEntry2, "All ForceEntries in a ForceEntry must have unique names"));
                else
                    list.add(forceEntry2.getName());
            }
            // Recursion happens inside the loop, so errors for a child's subtree are added before
            // its later siblings are checked.
            validateForceEntry(forceEntry2, errorList, hasErrors);
        }
        for (CategoryLink categoryLink : forceEntry.getCategoryLinks())
            validateCategoryLink(categoryLink, errorList, hasErrors);
    }

    /**
     * Characteristic types are parented to their profile type but kept in no map;
     * findCharacteristicType searches the profile type's list instead.
     */
    private void indexCharacteristicType(CharacteristicType characteristicType, ProfileType profileType) {
        indexType(characteristicType, profileType);
    }

    /**
     * Unindexes everything under the link, then the link itself. The category link loop repeats
     * work done through unindexSelectionEntryChildren and only repeats map removals.
     */
    private void unindexEntryLink(EntryLink entryLink) {
        unindexSelectionEntryChildren(entryLink);
        for (CategoryLink categoryLink : entryLink.getCategoryLinks())
            unindexCategoryLink(categoryLink);
        this.entryLinks.remove(entryLink.getId());
    }

    /**
     * Validates the group's own modifiers and book data through validateInfo, then each child kind
     * in turn, recursing into nested info groups.
     */
    private void validateInfoGroup(InfoGroup infoGroup, List<ErrorEntry> errorList, boolean hasErrors) {
        validateInfo(infoGroup, errorList, hasErrors);
        for (Rule rule : infoGroup.getRules())
            validateRule(rule, errorList, hasErrors);
        for (Profile profile : infoGroup.getProfiles())
            validateProfile(profile, errorList, hasErrors);
        for (InfoGroup group : infoGroup.getInfoGroups())
            validateInfoGroup(group, errorList, hasErrors);
        for (InfoLink infoLink : infoGroup.getInfoLinks())
            validateInfoLink(infoLink, errorList, hasErrors);
    }


    /**
     * Returns force entries at every depth from the map, unlike getTopLevelForceEntries, which
     * returns only each root's direct forces. The view reflects later map changes.
     */
    private Collection<ForceEntry> getAllForceEntries() {
        if (!isReady())
            throw new IllegalArgumentException();
        return this.forceEntries.values();
    }

    /**
     * Conditions, like all queries, get as parent the modifiable data that owns the modifier, not
     * the modifier or condition group that holds them.
     */
    private void indexCondition(Condition condition, BaseModifyableData data) {
        indexFilteredQuery(condition, data);
    }

    /**
     * Type and target checks run only when hasErrors is true; an unknown type also makes the
     * target lookup return null, so both errors are reported.
     */
    private void validateInfoLink(InfoLink infoLink, List<ErrorEntry> errorList, boolean hasErrors) {
        validateInfo(infoLink, errorList, hasErrors);
        if (hasErrors) {
            if (InfoLink.Type.fromId(infoLink.getType()) == null)
                errorList.add(new ErrorEntry((BaseElement) infoLink, "InfoLink must have a type that exists"));
            if (this.resolveInfoLinkTarget(infoLink) == null)
                errorList.add(new ErrorEntry((BaseElement) infoLink, "InfoLink must have a target that exists"));
        }
    }

    /**
     * Every nested group and condition is parented directly to data. resolveScopeOf and
     * resolveFieldOf rely on this, since they read the query's parent as the owning data.
     */
    private void indexConditionGroup(ConditionGroup conditionGroup, BaseModifyableData data) {
        setLogicParent(conditionGroup, data);
        for (Condition condition : conditionGroup.getConditions())
            indexCondition(condition, data);
        for (ConditionGroup group : conditionGroup.getConditionGroups())
            indexConditionGroup(group, data);
    }

    /**
     * Removes everything reachable inside the group from the maps, depth-first, before removing
     * the group itself.
     */
    private void unindexInfoGroup(InfoGroup infoGroup) {
        unindexInfo(infoGroup);
        for (Profile profile : infoGroup.getProfiles())
            unindexProfile(profile);
        for (Rule rule : infoGroup.getRules())
            unindexRule(rule);
        for (InfoGroup group : infoGroup.getInfoGroups())
            unindexInfoGroup(group);
        for (InfoLink infoLink : infoGroup.getInfoLinks())
            unindexInfoLink(infoLink);
        this.infoGroups.remove(infoGroup.getId());
    }

    /**
     * With validate false only the nested conditions and repeats are walked, and their checks are
     * also gated by the same flag. The type is resolved through the field, so an unknown field
     * also makes the type null and both errors are reported.
     */
    private void validateModifier(BaseModifyableData data, Modifier modifier, List<ErrorEntry> errors, boolean validate) {
        if (validate) {
            if (RosterTextUtils.isEmpty(modifier.getType()))
                errors.add(new ErrorEntry( modifier,"Modifier must have a type selected"));
            IModifierType type = resolveModifierType(data,modifier);
            if (type == null)
                errors.add(new ErrorEntry(modifier, "Modifier must have a type that exists"));
            IModifierField field = resolveModifierField(data,modifier);
            if (field == null) {
                errors.add(new ErrorEntry(modifier,"Modifier must have a field that exists"));
            } else {
                // Incrementing a string field is allowed only when the field's current value
                // parses as a decimal. For links the value is read from the link target, and an
                // unresolvable target is skipped here.
                if ((type == Modifier.StringModifierType.INCREMENT) || (type == Modifier.StringModifierType.DECREMENT)) {
                    if (field.getDataType() == Modifier.DataType.STRING) {
                        BaseModifyableData target = data;
                        if (data instanceof EntryLink)
                            target = resolveEntryLinkTarget((EntryLink) data);
                        else if (data instanceof InfoLink)
                            target = resolveInfoLinkTarget((InfoLink) data);
                        if (target != null && !RosterTextUtils.isDecimalString(getStringValue(target,field)))
                            errors.add(new ErrorEntry(modifier,"Modifier can only increment or decrement numeric string fields"));
                    }
                }
            }
            // Checked whether or not the field resolved. For an increment or decrement modifier, a
            // value of "2.5" passes while "two" produces the numeric value error.
            if (RosterTextUtils.isEmpty(modifier.getValue())) {
                errors.add(new ErrorEntry(modifier,"Modifier must have a value"));
            } else if (((type == Modifier.StringModifierType.INCREMENT) || (type == Modifier.StringModifierType.DECREMENT)) && (!RosterTextUtils.isDecimalString(modifier.getValue()))) {
                errors.add(new ErrorEntry(modifier,"Modifier can only increment or decrement with a numeric value"));
            }
        }
        // Conditions, condition groups and repeats are checked against data, the element that owns
        // the modifier, so their scopes resolve from that element.
        for (Condition condition : modifier.getConditions())
            validateCondition(data, condition, errors, validate);
        for (ConditionGroup group : modifier.getConditionGroups())
            validateConditionGroup(data, group, errors, validate);
        for (Repeat repeat : modifier.getRepeats())
            validateRepeat(data, repeat, errors, validate);
    }

    private void indexConstraint(Constraint constraint, BaseModifyableData data) {
        indexQuery((BaseQuery) constraint, data);
    }

    /**
     * Every modifier in the group and its nested groups is validated against the same owning data.
     */
    private void validateModifierGroup(BaseModifyableData data, ModifierGroup group, List<ErrorEntry> errors, boolean validate) {
        for (Modifier modifier : group.getModifiers())
            validateModifier(data, modifier, errors, validate);
        for (ModifierGroup modifierGroup : group.getModifierGroups())
            validateModifierGroup(data, modifierGroup, errors, validate);
    }

    /**
     * Registered by ID before parenting; initCostLimits, called after each root's cost types,
     * reads this map.
     */
    private void indexCostType(CostType costType, BaseRootEntry baseRootEntry) {
        this.costTypes.put(costType.getId(), costType);
        indexType(costType, baseRootEntry);
    }

    /**
     * The profile type is looked up whatever hasErrors is, so characteristic checks can use it. A
     * null type makes validateCharacteristic skip the type match, which keeps a profile with an
     * unknown type from also flagging every characteristic.
     */
    private void validateProfile(Profile profile, List<ErrorEntry> errorList, boolean hasErrors) {
        validateInfo(profile, errorList, hasErrors);
        ProfileType type = findProfileType(profile.getTypeId());
        if (hasErrors && type == null)
            errorList.add(new ErrorEntry((BaseElement) profile, "Profile must have a ProfileType that exists"));
        for (Characteristic characteristic : profile.getCharacteristics())
            validateCharacteristic(characteristic, profile, type, errorList, hasErrors);
    }

    /**
     * The primary root is indexed first and the game system, when nested, second; catalogues from
     * catalogueMap follow. Since later puts replace earlier ones, an ID present in two roots ends
     * up mapped to the element of the root indexed later.
     */
    private void indexData(GameSystem gameSystem, Catalogue catalogue, Map<String, Catalogue> catalogueMap, Collection<Catalogue> catalogueCollection, boolean isSystemFlat) {
        ElapsedTimer elapsedTimer = new ElapsedTimer();
        // Replaces every map with a new empty one; the capacities are sizing hints and do not
        // limit how many elements fit.
        initMaps();
        if (catalogue != null) {
            this.root = catalogue;
            // isSystemFlat is passed as the clearing flag to every root, so when it is true each
            // root loses its rules, info and profile types before indexing.
            indexCatalogue(catalogue, false, isSystemFlat);
            indexGameSystem(gameSystem, true, isSystemFlat);
        } else {
            this.root = gameSystem;
            indexGameSystem(gameSystem, false, isSystemFlat);
        }
        for (Catalogue catalogue2 : catalogueMap.values())
            indexCatalogue(catalogue2, true, isSystemFlat);
        // Only registers catalogues by ID for findCatalogue and resolveChild; their contents are
        // not indexed.
        indexCatalogues(catalogueCollection);
        getPrinter().println("++ Index total: " + elapsedTimer.getElapsedTime());
    }

    /**
     * Info links own no children in the maps, so unindexing clears their modifiers and drops the
     * link.
     */
    private void unindexInfoLink(InfoLink infoLink) {
        unindexInfo(infoLink);
        this.infoLinks.remove(infoLink.getId());
    }

    /**
     * Name uniqueness is checked only when hasErrors is true and is reported on the profile type;
     * ID uniqueness is always checked and is reported on the duplicate characteristic type. Each
     * characteristic type also needs an ID and name through validateData.
     */
    private void validateProfileType(ProfileType profileType, List<ErrorEntry> errorList, boolean hasErrors) {
        validateData(profileType, errorList);
        List<String> list = new ArrayList<>();
        List<String> list2 = new ArrayList<>();
        for (CharacteristicType characteristicType : profileType.getCharacteristicTypes()) {
            if (hasErrors) {
                if (list.contains(characteristicType.getName()))
                    errorList.add(new ErrorEntry((BaseElement) profileType, "All CharacteristicTypes in a ProfileType must have unique names"));
                else
                    list.add(characteristicType.getName());
            }
            if (list2.contains(characteristicType.getId()))
                errorList.add(new ErrorEntry((BaseElement) characteristicType, "All CharacteristicTypes in a ProfileType type must have unique IDs"));
            else
                list2.add(characteristicType.getId());
            this.validateCharacteristicType(characteristicType, errorList);
        }
    }

    /**
     * Registers the link before its children are walked, so the link is already in the map while
     * nested entries are indexed.
     */
    private void indexEntryLink(EntryLink entryLink, BaseData data, boolean isNested) {
        this.entryLinks.put(entryLink.getId(), entryLink);
        indexEntryChildren(entryLink, data, isNested);
        for (CategoryLink categoryLink : entryLink.getCategoryLinks())
            indexCategoryLink(categoryLink, entryLink);
    }

    private void unindexModifier(Modifier modifier) {
        unindexModifierBase(modifier);
    }

    /**
     * Publications only need an ID and a name.
     */
    private void validatePublication(Publication publication, List<ErrorEntry> errorList) {
        validateData(publication, errorList);
    }

    /**
     * Registers the force and recurses into its categories and sub-forces, so categories declared
     * under any force are findable by findCategoryEntry and resolveScope.
     */
    private void indexForceEntry(ForceEntry forceEntry, BaseData data) {
        this.forceEntries.put(forceEntry.getId(), forceEntry);
        indexEntry(forceEntry, data, false);
        for (CategoryLink categoryLink : forceEntry.getCategoryLinks())
            indexCategoryLink(categoryLink, forceEntry);
        for (CategoryEntry categoryEntry : forceEntry.getCategoryEntries())
            indexCategoryEntry(categoryEntry, forceEntry);
        for (ForceEntry forceEntry2 : forceEntry.getForceEntries())
            indexForceEntry(forceEntry2, forceEntry);
    }

    /**
     * Clears the group's own logic parents, then those of every modifier and nested group beneath
     * it.
     */
    private void unindexModifierGroup(ModifierGroup modifierGroup) {
        unindexModifierBase(modifierGroup);
        for (Modifier modifier : modifierGroup.getModifiers())
            unindexModifier(modifier);
        for (ModifierGroup modifierGroup2 : modifierGroup.getModifierGroups())
            unindexModifierGroup(modifierGroup2);
    }

    /**
     * Modifiers, conditions, groups and repeats are in no map, so unindexing here only clears
     * parent pointers.
     */
    private void unindexModifierBase(BaseModifier baseModifier) {
        clearLogicParent(baseModifier);
        for (Condition condition : baseModifier.getConditions())
            unindexCondition(condition);
        for (ConditionGroup conditionGroup : baseModifier.getConditionGroups())
            unindexConditionGroup(conditionGroup);
        for (Repeat repeat : baseModifier.getRepeats())
            unindexRepeat(repeat);
    }

    /**
     * Every check is gated by hasErrors. A percentage query with value 150 or -5 is reported,
     * while 0 and 100 are accepted.
     */
    private void validateQueryScope(BaseModifyableData data, BaseQuery baseQuery, IQueryScope scope, IQueryField field, List<ErrorEntry> errorList, boolean hasErrors) {
        if (hasErrors) {
            if (scope == null)
                errorList.add(new ErrorEntry((BaseElement) baseQuery, baseQuery.getClass().getSimpleName() + " must have a scope that exists"));
            if (field == null)
                errorList.add(new ErrorEntry((BaseElement) baseQuery, baseQuery.getClass().getSimpleName() + " must have a field that exists"));
            if ((baseQuery.isPercentValue()) && ((baseQuery.getValue() < 0) || (baseQuery.getValue() > 100)))
                errorList.add(new ErrorEntry((BaseElement) baseQuery, baseQuery.getClass().getSimpleName() + " percent values must be between 0 and 100"));
        }
    }

    /**
     * Used for built-in scopes. Each top-level force is followed by its category entries and, when
     * includeShared is true, by its sub-forces and their categories. The entries of every category
     * reached are then appended to list after these forces and categories.
     */
    private void collectForceEntryTree(boolean includeShared, boolean recursive, List<BaseEntry> list) {
        List<BaseEntry> list2 = new ArrayList<>();
        for (ForceEntry forceEntry : this.getTopLevelForceEntries()) {
            list2.add(forceEntry);
            list2.addAll(this.collectForceEntryChildren(forceEntry, includeShared, true));
        }
        list.addAll(list2);
        collectCategoryChildren(list2, recursive, list);
    }

    /**
     * isSystem means nested. Passing importRootEntries as true keeps a nested game system's top-level entries
     * subject to the imported filter.
     */
    private void indexGameSystem(GameSystem gameSystem, boolean isSystem, boolean clearData) {
        // The game system always passes true for importRootEntries, so a nested game system is
        // never fully emptied; its top-level entries are filtered by the imported flag instead.
        indexRootEntry(gameSystem, isSystem, true, clearData);
    }

    /**
     * Repeats are validated as filtered queries; their value must be above zero, so 0 or -1 are
     * reported when hasErrors is true.
     */
    private void validateRepeat(BaseModifyableData data, Repeat repeat, List<ErrorEntry> errorList, boolean hasErrors) {
        validateFilteredQuery(data, (BaseFilteredQuery) repeat, this.resolveScope(data, (BaseQuery) repeat), errorList, hasErrors);
        if (hasErrors && repeat.getValue() <= 0.0)
            errorList.add(new ErrorEntry((BaseElement) repeat, "Repeat value must be positive"));
    }

    /**
     * Registers the group, indexes its own modifiers, then every profile, rule, nested group and
     * info link beneath it with the same flag.
     */
    private void indexInfoGroup(InfoGroup infoGroup, BaseData data, boolean isNested) {
        this.infoGroups.put(infoGroup.getId(), infoGroup);
        indexInfoBase(infoGroup, data, isNested);
        for (Profile profile : infoGroup.getProfiles())
            indexProfile(profile, infoGroup, isNested);
        for (Rule rule : infoGroup.getRules())
            this.indexRule(rule, infoGroup, isNested);
        for (InfoGroup group : infoGroup.getInfoGroups())
            indexInfoGroup(group, infoGroup, isNested);
        for (InfoLink infoLink : infoGroup.getInfoLinks())
            this.indexInfoLink(infoLink, infoGroup, isNested);
    }

    /**
     * The profile's modifiers lose their parent and the profile leaves the map; its
     * characteristics are untouched.
     */
    private void unindexProfile(Profile profile) {
        unindexInfo(profile);
        this.profiles.remove(profile.getId());
    }

    private void validateRule(Rule rule, List<ErrorEntry> errorList, boolean hasErrors) {
        validateInfo(rule, errorList, hasErrors);
    }

    /**
     * Info links are registered but their targets are not resolved here; resolveInfoLinkTarget
     * looks them up on demand.
     */
    private void indexInfoLink(InfoLink infoLink, BaseData data, boolean isNested) {
        this.infoLinks.put(infoLink.getId(), infoLink);
        indexInfoBase(infoLink, data, isNested);
    }

    private void unindexRepeat(Repeat repeat) {
        unindexFilteredQuery(repeat);
    }

    /**
     * The type and shared-entry reference checks run whether or not hasErrors is true, and every
     * cost is checked through validateCost.
     */
    private void validateSelectionEntry(SelectionEntry selectionEntry, List<ErrorEntry> errorList, boolean hasErrors) {
        validateSelectionChildren(selectionEntry, errorList, hasErrors);
        if (SelectionEntry.Type.fromId(selectionEntry.getType()) == null)
            errorList.add(new ErrorEntry((BaseElement) selectionEntry, "SelectionEntry must have a type that exists"));
        if (!RosterTextUtils.isEmpty(selectionEntry.getSharedEntryId()) && this.findSelectionEntry(selectionEntry.getSharedEntryId()) == null)
            errorList.add(new ErrorEntry((BaseElement) selectionEntry, selectionEntry.getClass().getSimpleName() + " must reference a shared item that exists"));
        for (Cost cost : selectionEntry.getCosts())
            validateCost(selectionEntry, cost, errorList, hasErrors);
    }

    private void indexModifier(Modifier modifier, BaseModifyableData data) {
        indexModifierBase(modifier, data);
    }

    /**
     * Nested modifiers and groups are parented to the owning data, like the group itself.
     */
    private void indexModifierGroup(ModifierGroup modifierGroup, BaseModifyableData data) {
        indexModifierBase(modifierGroup, data);
        for (Modifier modifier : modifierGroup.getModifiers())
            indexModifier(modifier, data);
        for (ModifierGroup modifierGroup2 : modifierGroup.getModifierGroups())
            indexModifierGroup(modifierGroup2, data);
    }

    /**
     * The default ID must match the ID of a direct child entry or of a direct child entry link;
     * the link's own ID is compared, not its target. Entries inside nested groups do not count.
     * checkSelectionEntryGroup applies the same rule but clears a stale default instead of
     * reporting it.
     */
    private void validateSelectionEntryGroup(SelectionEntryGroup selectionEntryGroup, List<ErrorEntry> errorList, boolean hasErrors) {
        validateSelectionChildren(selectionEntryGroup, errorList, hasErrors);
        if (!RosterTextUtils.isEmpty(selectionEntryGroup.getSharedEntryId()) && this.findSelectionEntryGroup(selectionEntryGroup.getSharedEntryId()) == null)
            errorList.add(new ErrorEntry((BaseElement) selectionEntryGroup, selectionEntryGroup.getClass().getSimpleName() + " must reference a shared item that exists"));
        if ((!hasErrors) || RosterTextUtils.isEmpty(selectionEntryGroup.getDefaultSelectionEntryId())) {
            return;
        }
        boolean b = false;
        for (SelectionEntry selectionEntry : selectionEntryGroup.getSelectionEntries()) {
            if (selectionEntry.getId().equals(selectionEntryGroup.getDefaultSelectionEntryId())) {
                b = true;
                break;
            }
        }
        if (!b) {
            for (EntryLink entryLink : selectionEntryGroup.getEntryLinks()) {
                if (entryLink.getId().equals(selectionEntryGroup.getDefaultSelectionEntryId())) {
                    b = true;
                    break;
                }
            }
        }
        if (!b)
            errorList.add(new ErrorEntry((BaseElement) selectionEntryGroup, "Default SelectionEntry must exist within the SelectionEntryGroup"));
    }

    /**
     * Builds the list of children a filtered query may name for the given data. Field FORCES
     * starts with the generic child values; other scopes except primary catalogue add them plus
     * every selection entry type and category. Instance-of conditions then add scope-specific
     * targets and return. Otherwise shared entries and the entries or forces under the resolved
     * scope are appended. For example, an instance-of condition with scope FORCE gets the generic
     * values, types, categories and then every force entry.
     */
    private List<IFilteredQueryChild> collectQueryChildren(BaseModifyableData data, BaseFilteredQuery baseFilteredQuery) {
        if (data == null || baseFilteredQuery == null || !this.isReady()) {
            throw new IllegalArgumentException();
        }
        final ArrayList<IFilteredQueryChild> list = new ArrayList<IFilteredQueryChild>();
        final IQueryScope scope = this.resolveScope(data, (BaseQuery)baseFilteredQuery);
        // An unresolvable scope gives an empty list, so validateFilteredQuery then finds no child
        // in scope.
        if (scope == null) {
            return list;
        }
        final BaseQuery.Field field = BaseQuery.Field.fromId(baseFilteredQuery.getField());
        final BaseQuery.Field forces = BaseQuery.Field.FORCES;
        if (field == forces) {
            list.addAll(Arrays.asList(BaseFilteredQuery.Child.values()));
        }
        else if (scope != BaseQuery.Scope.PRIMARY_CATALOGUE) {
            list.addAll(Arrays.asList(BaseFilteredQuery.Child.values()));
            list.addAll(Arrays.asList(SelectionEntry.Type.values()));
            list.addAll(this.getCategoryEntries());
        }
        if (baseFilteredQuery instanceof Condition) {
            final Condition.Type id = Condition.Type.fromId(((Condition)baseFilteredQuery).getType());
            // Instance-of conditions return early with scope-specific targets: categories for
            // primary category, all forces at any depth for force, registered catalogues for
            // primary catalogue, and shared plus in-scope entries for self, parent or ancestor.
            // Other scopes add nothing more.
            if (id == Condition.Type.INSTANCE_OF || id == Condition.Type.NOT_INSTANCE_OF) {
                if (scope == BaseQuery.Scope.PRIMARY_CATEGORY) {
                    list.addAll(this.getCategoryEntries());
                }
                else if (scope == BaseQuery.Scope.FORCE) {
                    list.addAll(this.getAllForceEntries());
                }
                else if (scope == BaseQuery.Scope.PRIMARY_CATALOGUE) {
                    list.addAll(this.getCatalogues().values());
                }
                else if (scope == BaseQuery.Scope.SELF || scope == BaseQuery.Scope.PARENT || scope == BaseQuery.Scope.ANCESTOR) {
                    list.addAll(this.collectSharedEntries());
                    list.addAll(this.getScopeEntries(scope, true, true));
                }
                return list;
            }
        }
        if (field != forces) {
            list.addAll(this.collectSharedEntries());
        }
        // The query's owning entry is used to resolve aliases such as SELF or PARENT into a
        // concrete scope; an alias that cannot be resolved stops here with only the items gathered
        // so far.
        final IQueryScope resolveScope = this.resolveScopeAlias(this.resolveEntryOf(baseFilteredQuery), scope);
        if (resolveScope == null) {
            return list;
        }
        // Field FORCES lists forces under the scope through collectScopeEntries, which throws
        // unless the scope is the built-in ROSTER value or a ForceEntry.
        if (field == forces) {
            list.addAll(this.collectScopeEntries(resolveScope));
        }
        else {
            list.addAll(this.getScopeEntries(resolveScope, true, true));
        }
        return list;
    }

    private void indexFilteredQuery(BaseFilteredQuery baseFilteredQuery, BaseModifyableData data) {
        indexQuery(baseFilteredQuery, data);
    }

    /**
     * One set is shared by every element kind, so an ID reused between, say, a rule and a profile
     * is reported. The first element seen keeps the ID and each later duplicate gets the error, so
     * the loop order decides which element is flagged.
     */
    private void validateUniqueIds(List<ErrorEntry> errorList) {
        HashSet<String> set = new HashSet<>(2500);
        for (CostType costType : this.root.getCostTypes())
            this.checkCostTypeId(errorList, set, costType);
        for (ForceEntry forceEntry : this.getTopLevelForceEntries())
            this.checkForceEntryIds(errorList, set, forceEntry);
        for (CategoryEntry categoryEntry : this.root.getCategoryEntries())
            this.checkCategoryEntryIds(errorList, set, categoryEntry);
        for (ProfileType profileType : this.getProfileTypes())
            this.checkProfileTypeId(errorList, set, profileType);
        for (SelectionEntry selectionEntry : this.getAllSelectionEntries())
            this.checkSelectionEntryIds(errorList, set, selectionEntry);
        for (Rule rule : this.getAllRules())
            checkUniqueId(errorList, set, rule, rule.getId());
        for (EntryLink entryLink : this.getAllEntryLinks())
            checkUniqueId(errorList, set, entryLink, entryLink.getId());
        for (InfoLink infoLink : this.getAllInfoLinks())
            checkUniqueId(errorList, set, infoLink, infoLink.getId());
        for (SelectionEntry selectionEntry2 : this.getAllSharedSelectionEntries())
            this.checkSelectionEntryIds(errorList, set, selectionEntry2);
        for (SelectionEntryGroup selectionEntryGroup : this.getAllSharedSelectionEntryGroups())
            this.checkGroupIds(errorList, set, selectionEntryGroup);
        for (Rule rule2 : this.getAllSharedRules())
            checkUniqueId(errorList, set, rule2, rule2.getId());
        for (Profile profile : this.getAllSharedProfiles())
            checkUniqueId(errorList, set, profile, profile.getId());
        for (InfoGroup infoGroup : this.getAllSharedInfoGroups())
            checkUniqueId(errorList, set, infoGroup, infoGroup.getId());
    }

    /**
     * Created on first use and then reused for the lifetime of the class; its ID matches the value
     * isUncategorisedId accepts, so lookups by that ID return this object.
     */
    protected static CategoryEntry getUncategorised() {
        if (DataIndex2.uncategorised == null) {
            (DataIndex2.uncategorised = new CategoryEntry()).setName("Uncategorised");
            DataIndex2.uncategorised.setId("(No Category)");
        }
        return DataIndex2.uncategorised;
    }


    /**
     * Profiles are registered by ID; their type names and characteristics are aligned later by
     * updateProfiles and checkCatalogue.
     */
    private void indexProfile(Profile profile, BaseData data, boolean isNested) {
        this.profiles.put(profile.getId(), profile);
        indexInfoBase(profile, data, isNested);
    }

    /**
     * The profile type is registered, then each characteristic type is parented to it;
     * characteristic types are found by scanning this list, not through a map.
     */
    private void indexProfileType(ProfileType profileType, BaseRootEntry baseRootEntry) {
        this.profileTypes.put(profileType.getId(), profileType);
        indexType(profileType, baseRootEntry);
        for (CharacteristicType characteristicType : profileType.getCharacteristicTypes())
            indexCharacteristicType(characteristicType, profileType);
    }

    /**
     * Only the CATALOGUE link type resolves, and only against catalogues registered through
     * indexCatalogues; an empty target ID or unknown type yields null.
     */
    private Catalogue resolveCatalogueTarget(CatalogueLink catalogueLink) {
        if (RosterTextUtils.isEmpty(catalogueLink.getTargetId())) {
            return null;
        }
        final CatalogueLink.Type fromId = CatalogueLink.Type.fromId(catalogueLink.getType());
        if (fromId == null) {
            return null;
        }
        if (fromId == CatalogueLink.Type.CATALOGUE) {
            return this.findCatalogue(catalogueLink.getTargetId());
        }
        return null;
    }

    private void indexPublication(Publication publication, BaseRootEntry baseRootEntry) {
        this.publications.put(publication.getId(), publication);
        indexType(publication, baseRootEntry);
    }

    private void unindexRule(Rule rule) {
        unindexInfo(rule);
        this.rules.remove(rule.getId());
    }

    private void indexRepeat(Repeat repeat, BaseModifyableData data) {
        indexFilteredQuery(repeat, data);
    }

    private void unindexSelectionEntry(SelectionEntry selectionEntry) {
        unindexSelectionEntryChildren(selectionEntry);
        this.selectionEntries.remove(selectionEntry.getId());
    }

    /**
     * Returns the first link whose target ID equals s; s is compared first, so a link with a null
     * target ID simply does not match.
     */
    private CategoryLink findCategoryLink(List<CategoryLink> list, String s) {
        if (list == null || s == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        for (CategoryLink link : list) {
            if (s.equals(link.getTargetId())) {
                return link;
            }
        }
        return null;
    }

    private void indexRule(Rule rule, BaseData data, boolean isNested) {
        this.rules.put(rule.getId(), rule);
        indexInfoBase(rule, data, isNested);
    }

    private void unindexSelectionEntryGroup(SelectionEntryGroup selectionEntryGroup) {
        unindexSelectionEntryChildren(selectionEntryGroup);
        this.selectionEntryGroups.remove(selectionEntryGroup.getId());
    }

    /**
     * Appends the group's entries, then recurses into each nested group, so entries at every group
     * depth are collected but groups themselves are not.
     */
    private void collectEntries(SelectionEntryGroup selectionEntryGroup, List<SelectionEntry> list) {
        list.addAll(selectionEntryGroup.getSelectionEntries());
        for (SelectionEntryGroup group : selectionEntryGroup.getSelectionEntryGroups())
            collectEntries(group, list);
    }

    /**
     * The entry is registered before its children, and every descendant inherits isNested as its
     * shared flag.
     */
    private void indexSelectionEntry(SelectionEntry selectionEntry, BaseData data, boolean isNested) {
        this.selectionEntries.put(selectionEntry.getId(), selectionEntry);
        this.indexEntryChildren(selectionEntry, data, isNested);
    }

    /**
     * For each shared entry, gathers its own modifiers and those of every indexed entry link that
     * targets it. A constraint is removed when no gathered modifier names it as its field and
     * isConstraintUnused finds it trivial. The constraints are iterated over a copy because
     * removeConstraint changes the entry's list.
     */
    private void clearUnneededConstraints() {
        final ElapsedTimer elapsedTimer = new ElapsedTimer();
        for (SelectionEntry obj : this.getAllSharedSelectionEntries()) {
            final ArrayList<Modifier> list = new ArrayList<Modifier>();
            list.addAll(obj.getModifiers());
            for (EntryLink entryLink : this.getEntryLinks()) {
                if (entryLink.getTargetId().equals(obj.getId())) {
                    list.addAll(entryLink.getModifiers());
                }
            }
            for (Constraint constraint : new ArrayList<Constraint>(obj.getConstraints())) {
                if (!this.isConstraintUnused(list, constraint)) {
                    continue;
                }
                removeConstraint((BaseEntry)obj, constraint);
            }
        }
        this.getPrinter().println("++ Clear unneeded constraints: " + elapsedTimer.getElapsedTime());
    }

    /**
     * Only the CATEGORY link type resolves. An empty target ID returns null, and the placeholder
     * ID resolves to the placeholder category through findCategoryEntry.
     */
    private CategoryEntry resolveCategoryTarget(CategoryLink categoryLink) {
        if (RosterTextUtils.isEmpty(categoryLink.getTargetId())) {
            return null;
        }
        if (CategoryLink.Type.fromId(categoryLink.getType()) == CategoryLink.Type.CATEGORY) {
            return this.findCategoryEntry(categoryLink.getTargetId());
        }
        return null;
    }

    /**
     * Groups are registered before their children, and the flag reaches every descendant entry.
     */
    private void indexSelectionEntryGroup(SelectionEntryGroup selectionEntryGroup, BaseData data, boolean isNested) {
        this.selectionEntryGroups.put(selectionEntryGroup.getId(), selectionEntryGroup);
        this.indexEntryChildren(selectionEntryGroup, data, isNested);
    }


    /**
     * True for any ID that RosterTextUtils.isEmpty accepts and for the placeholder's own ID, so
     * both mean the uncategorised bucket.
     */
    public static boolean isUncategorisedId(String id) {
        return RosterTextUtils.isEmpty(id) || id.equals("(No Category)");
    }

    /**
     * Appends the direct child groups of each level before recursing, giving every nested group
     * below the starting one.
     */
    private void collectGroups(SelectionEntryGroup selectionEntryGroup, List<SelectionEntryGroup> list) {
        list.addAll(selectionEntryGroup.getSelectionEntryGroups());
        for (SelectionEntryGroup group : selectionEntryGroup.getSelectionEntryGroups())
            collectGroups(group, list);
    }

    /**
     * Returns each shared entry and each shared group of every root, each followed by its full
     * subtree as collectChildEntries lists it with recursion on.
     */
    private List<BaseEntry> collectSharedEntries() {
        List<BaseEntry> list = new ArrayList<>();
        for (SelectionEntry selectionEntry : this.getAllSharedSelectionEntries()) {
            list.add(selectionEntry);
            this.collectChildEntries(selectionEntry, true, list);
        }
        for (SelectionEntryGroup selectionEntryGroup : this.getAllSharedSelectionEntryGroups()) {
            list.add(selectionEntryGroup);
            this.collectChildEntries(selectionEntryGroup, true, list);
        }
        return list;
    }

    private void initMaps() {
        this.rootEntries = new HashMap<>(5);
        this.catalogues = new HashMap<>(0);
        this.catalogueLinks = new HashMap<>(20);
        this.publications = new HashMap<>(5);
        this.costTypes = new HashMap<>(20);
        this.costLimits = new HashMap<>(5);
        this.profileTypes = new HashMap<>(20);
        this.forceEntries = new HashMap<>(50);
        this.categoryEntries = new LinkedHashMap<>(100);
        this.categoryLinks = new HashMap<>(20);
        this.selectionEntries = new HashMap<>(2500);
        this.selectionEntryGroups = new HashMap<>(2500);
        this.entryLinks = new HashMap<>(5000);
        this.rules = new HashMap<>(2000);
        this.profiles = new HashMap<>(2000);
        this.infoGroups = new HashMap<>(500);
        this.infoLinks = new HashMap<>(2500);
    }

    /**
     * Copies current type names onto the values that reference them: cost names on every indexed
     * entry, profile type names on profiles, and characteristic type names on characteristics.
     */
    private void updateTypeValues() {
        for (CostType costType : this.getCostTypes())
            this.updateTypeValues(costType);
        for (ProfileType profileType : this.getProfileTypes()) {
            this.updateTypeValues(profileType);
            for (CharacteristicType characteristicType : profileType.getCharacteristicTypes())
                this.updateTypeValues(characteristicType);
        }
    }

    /**
     * A constraint stays when any gathered modifier names its ID as field. Otherwise MAX
     * constraints count as unused only at -1, MIN constraints only at 0, and any other type
     * always. For example MAX 3 is kept, MAX -1 removed, MIN 1 kept, MIN 0 removed.
     */
    private boolean isConstraintUnused(List<Modifier> list, Constraint constraint) {
        Iterator<Modifier> iterator = list.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getField().equals(constraint.getId())) {
                return false;
            }
        }
        final Constraint.Type id = Constraint.Type.fromId(constraint.getType());
        if (id == Constraint.Type.MAX && constraint.getValue() != -1.0) {
            return false;
        }
        return id != Constraint.Type.MIN || constraint.getValue() == 0.0;
    }

    /**
     * Child ANY returns the scope's children unfiltered.
     */
    private List<BaseEntry> getScopeEntries(IQueryScope scope, boolean recursion, boolean push) {
        return this.getScopeChildren(scope, BaseFilteredQuery.Child.ANY, recursion, push);
    }

    /**
     * With the flag false, only direct entries are added, groups are added and searched, and links
     * are appended without following them. With the flag true, every entry and group is followed
     * down the whole tree. Entry links are never followed to their targets.
     */
    private void collectChildEntries(BaseSelectionEntry baseSelectionEntry, boolean collectCategories, List<BaseEntry> list) {
        if (!collectCategories) {
            list.addAll(baseSelectionEntry.getSelectionEntries());
            for (SelectionEntryGroup selectionEntryGroup : baseSelectionEntry.getSelectionEntryGroups()) {
                list.add(selectionEntryGroup);
                this.collectChildEntries(selectionEntryGroup, collectCategories, list);
            }
            list.addAll(baseSelectionEntry.getEntryLinks());
        } else {
            for (SelectionEntry selectionEntry : baseSelectionEntry.getSelectionEntries()) {
                list.add(selectionEntry);
                this.collectChildEntries(selectionEntry, collectCategories, list);
            }
            for (SelectionEntryGroup selectionEntryGroup2 : baseSelectionEntry.getSelectionEntryGroups()) {
                list.add(selectionEntryGroup2);
                this.collectChildEntries(selectionEntryGroup2, collectCategories, list);
            }
            list.addAll(baseSelectionEntry.getEntryLinks());
        }
    }

    /**
     * Selection entries come from the top-level lists of all roots and must carry a primary link
     * to the category, or no primary link for the placeholder; entry links come through
     * getEntryLinksFor. With the flag true, each entry's subtree follows it in the list.
     */
    private void collectCategoryEntries(CategoryEntry categoryEntry, boolean collectCategories, List<BaseEntry> list) {
        final List<SelectionEntry> filterByCategory = this.filterByCategory(this.getAllSelectionEntries(), categoryEntry, true);
        if (!collectCategories) {
            list.addAll(filterByCategory);
            list.addAll(this.getEntryLinksFor(categoryEntry));
        } else {
            for (SelectionEntry selectionEntry : filterByCategory) {
                list.add(selectionEntry);
                this.collectChildEntries(selectionEntry, collectCategories, list);
            }
            list.addAll(this.getEntryLinksFor(categoryEntry));
        }
    }

    /**
     * Sets the type name on every indexed profile whose type ID equals this type's ID.
     */
    private <T extends BaseType> void updateProfileTypeNames(T t) {
        for (Profile profile : this.getProfiles()) {
            if (!profile.getTypeId().equals(t.getId())) {
                continue;
            }
            profile.setTypeName(t.getName());
        }
    }

    /**
     * Clears info and rules on this entry and every nested entry and group, depth-first. Entry
     * links and their data are not touched.
     */
    private void clearEntryContents(BaseSelectionEntry baseSelectionEntry) {
        baseSelectionEntry.getRules().clear();
        baseSelectionEntry.getProfiles().clear();
        baseSelectionEntry.getInfoGroups().clear();
        baseSelectionEntry.getInfoLinks().clear();
        for (SelectionEntry selectionEntry : baseSelectionEntry.getSelectionEntries()) {
            this.clearEntryContents(selectionEntry);
        }
        for (SelectionEntryGroup selectionEntryGroup : baseSelectionEntry.getSelectionEntryGroups()) {
            this.clearEntryContents(selectionEntryGroup);
        }
    }

    /**
     * Recursively aligns costs, group defaults and profiles for top-level and shared entries, then
     * removes shared profiles whose type is unknown. In catalogue scope it records the game
     * system's revision on the catalogue.
     */
    private void checkCatalogue() {
        final ElapsedTimer elapsedTimer = new ElapsedTimer();
        final Iterator<SelectionEntry> iterator = this.getAllSelectionEntries().iterator();
        while (iterator.hasNext()) {
            this.checkSelectionEntry(iterator.next());
        }
        final Iterator<SelectionEntry> iterator2 = this.getAllSharedSelectionEntries().iterator();
        while (iterator2.hasNext()) {
            this.checkSelectionEntry(iterator2.next());
        }
        final Iterator<SelectionEntryGroup> iterator3 = this.getAllSharedSelectionEntryGroups().iterator();
        while (iterator3.hasNext()) {
            this.checkSelectionEntryGroup(iterator3.next());
        }
        // Iterates over a copy so that removing a profile during the loop cannot disturb the
        // iteration.
        final Iterator<Profile> iterator4 = new ArrayList<Profile>(this.getAllSharedProfiles()).iterator();
        while (iterator4.hasNext()) {
            // The owner passed is root, and checkProfileType removes a profile only when its owner
            // is a Catalogue or SelectionEntry. In game-system scope, shared profiles with unknown
            // types are therefore kept.
            this.checkProfileType(this.getRoot(), iterator4.next());
        }
        // In catalogue scope, root is the catalogue and the game system is a nested root. The
        // revision written here comes from that game system.
        if (this.scopeType == AppConstants.DataType.CATALOGUE) {
            final Catalogue catalogue = (Catalogue)this.root;
            for (BaseRootEntry rootEntry : this.rootEntries.values()) {
                if (rootEntry instanceof GameSystem)
                    catalogue.setGameSystemRevision(rootEntry.getRevision());
            }
        }
        this.getPrinter().println("++ Check catalogue: " + elapsedTimer.getElapsedTime());
    }

    /**
     * Lists the force's own categories and, when includeShared is true, its sub-forces, then the
     * entries in every category reached; the force itself is not included.
     */
    private void collectForceEntries(ForceEntry forceEntry, boolean includeShared, boolean recursive, List<BaseEntry> list) {
        List<BaseEntry> list2 = this.collectForceEntryChildren(forceEntry, includeShared, true);
        list.addAll(list2);
        this.collectCategoryChildren(list2, recursive, list);
    }

    /**
     * Empties the root-level rule, info, shared-item and profile-type lists and the info of every
     * top-level and shared entry and group. Cost types, publications, categories and forces
     * survive.
     */
    private void clearRootContents(BaseRootEntry baseRootEntry) {
        baseRootEntry.getRules().clear();
        baseRootEntry.getInfoLinks().clear();
        baseRootEntry.getSharedRules().clear();
        baseRootEntry.getSharedProfiles().clear();
        baseRootEntry.getSharedInfoGroups().clear();
        baseRootEntry.getProfileTypes().clear();
        for (SelectionEntry selectionEntry : baseRootEntry.getSelectionEntries())
            clearEntryContents(selectionEntry);
        for (SelectionEntry selectionEntry : baseRootEntry.getSharedSelectionEntries())
            clearEntryContents(selectionEntry);
        for (SelectionEntryGroup selectionEntryGroup : baseRootEntry.getSharedSelectionEntryGroups())
            clearEntryContents(selectionEntryGroup);
    }

    /**
     * A profile whose type is unknown is removed from its owner and unindexed; one whose type
     * exists gets the type name copied and its characteristics aligned with the type's
     * characteristic types.
     */
    private void checkProfileType(Object owner, Profile profile) {
        BaseData data = findProfileType(profile.getTypeId());
        if (data == null) {
            if (owner instanceof Catalogue)
                removeSharedProfile(profile);
            else if (owner instanceof SelectionEntry)
                removeProfile((BaseEntry)owner, profile);
        } else {
            profile.setTypeName(data.getName());
            updateProfileCharacteristics(profile);
        }
    }

    /**
     * Uncategorised entries are always added first. The set keeps a category from being collected
     * twice, whether it is listed as a CategoryEntry or reached through links.
     */
    private void collectCategoryChildren(List<BaseEntry> list, boolean collectCategories, List<BaseEntry> list2) {
        collectCategoryEntries(getUncategorised(), collectCategories, list2);
        Set<String> set = new HashSet<>();
        for (BaseEntry baseEntry : list) {
            if (set.contains(baseEntry.getId())) {
                continue;
            }
            if (baseEntry instanceof CategoryEntry) {
                collectCategoryEntries((CategoryEntry)baseEntry, collectCategories, list2);
                set.add(baseEntry.getId());
            }
            else {
                // Force entries contribute their categories through category links; links whose
                // target cannot be resolved are skipped, and set.add returning false skips
                // categories already collected.
                if (!(baseEntry instanceof ForceEntry)) {
                    continue;
                }
                for (CategoryLink categoryLink : ((ForceEntry)baseEntry).getCategoryLinks()) {
                    CategoryEntry categoryEntry = resolveCategoryTarget(categoryLink);
                    if (categoryEntry == null || !set.add(categoryEntry.getId())) {
                        continue;
                    }
                    collectCategoryEntries(categoryEntry, collectCategories, list2);
                }
            }
        }
    }

    /**
     * A missing publication ID is allowed; only a non-empty ID that matches no publication is
     * reported, and only when hasErrors is true. ID and name checks follow.
     */
    private void validateBookData(BaseBookData baseBookData, List<ErrorEntry> errorList, boolean hasErrors) {
        if ((hasErrors) && ((!RosterTextUtils.isEmpty(baseBookData.getPublicationId()))) && findPublication(baseBookData.getPublicationId()) == null) {
            errorList.add(new ErrorEntry(baseBookData,baseBookData.getClass().getSimpleName() + " must have a publication that exists"));
        }
        validateData(baseBookData, errorList);
    }


    /**
     * Recurses into child entries and groups first, then checks this entry's profiles, and finally
     * aligns its costs with the known cost types.
     */
    private void checkSelectionEntry(SelectionEntry selectionEntry) {
        Iterator<SelectionEntry> iterator = selectionEntry.getSelectionEntries().iterator();

        while (iterator.hasNext()) {
            SelectionEntry selectionEntry1 = iterator.next();

            this.checkSelectionEntry(selectionEntry1);
        }

        Iterator iterator2 = selectionEntry.getSelectionEntryGroups().iterator();

        while (iterator2.hasNext()) {
            SelectionEntryGroup selectionEntryGroup = (SelectionEntryGroup) iterator2.next();

            this.checkSelectionEntryGroup(selectionEntryGroup);
        }

        // Profiles are iterated over a copy because checkProfileType can remove a profile from
        // this entry's list.
        iterator2 = (new ArrayList(selectionEntry.getProfiles())).iterator();

        while (iterator2.hasNext()) {
            Profile profile = (Profile) iterator2.next();

            this.checkProfileType(selectionEntry, profile);
        }

        this.updateCosts(selectionEntry);
    }

    /**
     * Empty target IDs and unknown types give null; SELECTION_ENTRY and SELECTION_ENTRY_GROUP look
     * in their own maps, so an ID that exists only in the other map still gives null.
     */
    private BaseSelectionEntry resolveEntryLinkTarget(EntryLink entryLink) {
        if (RosterTextUtils.isEmpty(entryLink.getTargetId()))
            return null;
        EntryLink.Type type = EntryLink.Type.fromId(entryLink.getType());
        if (type == null)
            return null;
        if (type == EntryLink.Type.SELECTION_ENTRY)
            return findSelectionEntry(entryLink.getTargetId());
        if (type == EntryLink.Type.SELECTION_ENTRY_GROUP)
            return findSelectionEntryGroup(entryLink.getTargetId());
        return null;
    }

    /**
     * Each info link type looks in its own map; an empty target or unknown type gives null.
     */
    private BaseInfo resolveInfoLinkTarget(InfoLink infoLink) {
        if (RosterTextUtils.isEmpty(infoLink.getTargetId()))
            return null;
        InfoLink.Type type = InfoLink.Type.fromId(infoLink.getType());
        if (type == null)
            return null;
        if (type == InfoLink.Type.PROFILE)
            return findProfile(infoLink.getTargetId());
        if (type == InfoLink.Type.RULE)
            return findRule(infoLink.getTargetId());
        if (type == InfoLink.Type.INFO_GROUP)
            return findInfoGroup(infoLink.getTargetId());
        return null;
    }

    /**
     * Values are matched by type ID and get the type's current name.
     */
    private <T extends BaseType, V extends BaseValue> void updateValueNames(T t, Collection<V> values) {
        for (V value : values) {
            if (!value.getTypeId().equals(t.getId()))
                continue;
            value.setName(t.getName());
        }
    }

    /**
     * Every element needs an ID, and every element that is not an ILink also needs a name, since
     * links take theirs from their targets.
     */
    private void validateData(BaseData baseData, List<ErrorEntry> errorList) {
        if (RosterTextUtils.isEmpty(baseData.getId()))
            errorList.add(new ErrorEntry(baseData, baseData.getClass().getSimpleName() + " must have an ID"));
        if ((RosterTextUtils.isEmpty(baseData.getName())) && (!(baseData instanceof ILink)))
            errorList.add(new ErrorEntry(baseData, baseData.getClass().getSimpleName() + " must have a name"));
    }

    /**
     * A default ID that matches no direct child entry or entry link is silently cleared instead of
     * being reported; the recursion then checks every nested entry and group.
     */
    private void checkSelectionEntryGroup(SelectionEntryGroup selectionEntryGroup) {
        if (!RosterTextUtils.isEmpty(selectionEntryGroup.getDefaultSelectionEntryId())) {
            boolean found = false;
            for (SelectionEntry selectionEntry : selectionEntryGroup.getSelectionEntries()) {
                if (selectionEntry.getId().equals(selectionEntryGroup.getDefaultSelectionEntryId())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                for (EntryLink entryLink : selectionEntryGroup.getEntryLinks()) {
                    if (entryLink.getId().equals(selectionEntryGroup.getDefaultSelectionEntryId())) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                selectionEntryGroup.setDefaultSelectionEntryId(null);
            }
        }
        for (SelectionEntry selectionEntry : selectionEntryGroup.getSelectionEntries()) {
            checkSelectionEntry(selectionEntry);
        }
        for (SelectionEntryGroup selectionEntryGroup2 : selectionEntryGroup.getSelectionEntryGroups()) {
            checkSelectionEntryGroup(selectionEntryGroup2);
        }
    }

    private void clearBookParent(BaseBookData baseBookData) {
        clearParent(baseBookData);
    }

    /**
     * Constraint IDs must be unique within one entry, and this is checked whether or not hasErrors
     * is true; each constraint is also validated as a query. All info children are validated after
     * that.
     */
    private void validateEntry(BaseEntry baseEntry, List<ErrorEntry> errorList, boolean hasErrors) {
        validateModifiable(baseEntry, errorList, hasErrors);
        List<String> list = new ArrayList<String>();
        for (Constraint constraint : baseEntry.getConstraints()) {
            if (list.contains(constraint.getId())) {
                errorList.add(new ErrorEntry((BaseElement)constraint,
                        "All constraints in a " + baseEntry.getClass().getSimpleName() + " must have unique IDs"));
            }
            else {
                list.add(constraint.getId());
            }
            validateConstraint(baseEntry, constraint, errorList, hasErrors);
        }
        for (Rule rule : baseEntry.getRules()) {
            validateRule(rule, errorList, hasErrors);
        }
        for (Profile profile : baseEntry.getProfiles()) {
            validateProfile(profile, errorList, hasErrors);
        }
        for (InfoGroup infoGroup : baseEntry.getInfoGroups()) {
            validateInfoGroup(infoGroup, errorList, hasErrors);
        }
        for (InfoLink infoLink : baseEntry.getInfoLinks()) {
            validateInfoLink(infoLink, errorList, hasErrors);
        }
    }

    /**
     * Adds the ID on first sight; every later sighting adds an error on that element and leaves
     * the set as it was.
     */
    private void checkUniqueId(List<ErrorEntry> list, Set<String> set, BaseElement baseElement, String s) {
        if (set.contains(s)) {
            list.add(new ErrorEntry(baseElement, "All data element ids must be unique"));
        }
        else {
            set.add(s);
        }
    }

    private void clearParent(BaseData baseData) {
        baseData.setParent(null);
    }

    private void validateInfo(BaseInfo baseInfo, List<ErrorEntry> errorList ,boolean hasErrors) {
        validateModifiable(baseInfo, errorList, hasErrors);
    }

    /**
     * Checks the category's own ID and the IDs of its info links in the shared set.
     */
    private void checkCategoryEntryIds(final List<ErrorEntry> list, final Set<String> set, final CategoryEntry categoryEntry) {
        checkUniqueId(list, set, categoryEntry, categoryEntry.getId());
        final Iterator<InfoLink> iterator = categoryEntry.getInfoLinks().iterator();
        while (iterator.hasNext()) {
            final InfoLink infoLink = iterator.next();
            checkUniqueId(list, set, infoLink, infoLink.getId());
        }
    }

    /**
     * Registers each catalogue by ID; duplicates overwrite earlier entries.
     */
    private void indexCatalogues(Collection<Catalogue> catalogueCollection) {
        Iterator<Catalogue> iterator = catalogueCollection.iterator();
        while (iterator.hasNext()) {
            Catalogue catalogue = iterator.next();
            this.catalogues.put(catalogue.getId(), catalogue);
        }
    }

    /**
     * Clears parents on the entry's modifiers and constraints and removes its profiles, rules,
     * info groups and info links from the maps, recursing through info groups.
     */
    private void unindexEntry(BaseEntry baseEntry) {
        unindexModifiable(baseEntry);
        for (Constraint constraint : baseEntry.getConstraints()) {
            unindexConstraint(constraint);
        }
        for (Profile profile : baseEntry.getProfiles()) {
            unindexProfile(profile);
        }
        for (Rule rule : baseEntry.getRules()) {
            unindexRule(rule);
        }
        for (InfoGroup infoGroup : baseEntry.getInfoGroups()) {
            unindexInfoGroup(infoGroup);
        }
        for (InfoLink infoLink : baseEntry.getInfoLinks()) {
            unindexInfoLink(infoLink);
        }
    }

    /**
     * Every modifiable element is treated as book data, then its modifiers and modifier groups are
     * validated against it.
     */
    private void validateModifiable(BaseModifyableData data, List<ErrorEntry> list, boolean hasErrors) {
        validateBookData((BaseBookData)data, list, hasErrors);
        for (Modifier modifier : data.getModifiers()) {
            validateModifier(data, modifier, list, hasErrors);
        }
        for (ModifierGroup modifierGroup : data.getModifierGroups()) {
            validateModifierGroup(data, modifierGroup, list, hasErrors);
        }
    }

    /**
     * Cost types join the same ID set as every other element kind.
     */
    private void checkCostTypeId(List<ErrorEntry> list, Set<String> set, CostType costType) {
        checkUniqueId(list, set, costType, costType.getId());
    }

    /**
     * With recursive true the force's own categories come first. With collectShared true each
     * sub-force follows, followed by its own categories and sub-forces, depth-first. For example,
     * force F with category C and sub-force G with category D gives [C, G, D].
     */
    private List<BaseEntry> collectForceEntryChildren(ForceEntry forceEntry, boolean collectShared, boolean recursive) {
        List<BaseEntry> list = new ArrayList<>();
        if (recursive) {
            list.addAll(forceEntry.getCategoryEntries());
        }
        if (!collectShared) {
            return list;
        }
        for (ForceEntry forceEntry2 : forceEntry.getForceEntries()) {
            list.add(forceEntry2);
            list.addAll(this.collectForceEntryChildren(forceEntry2,collectShared ,recursive));
        }
        return list;
    }

    /**
     * Book data is only parented; nothing is registered.
     */
    private void indexBook(BaseBookData baseBookData, BaseData data) {
        indexWithParent(baseBookData, data);
    }

    /**
     * Filtered queries are unindexed like plain queries, by clearing the parent pointer.
     */
    private void unindexFilteredQuery(BaseFilteredQuery baseFilteredQuery) {
        unindexQuery(baseFilteredQuery);
    }

    /**
     * Checks the primary root's header, its catalogue links in catalogue scope, every type, force,
     * category, entry, link, rule and shared item, and finally ID uniqueness across all of them.
     */
    private void validateRoot(List<ErrorEntry> errorList, boolean hasErrors) {
        if ((this.root == null) || (errorList == null) || (!isReady())) {
            throw new IllegalArgumentException();
        }
        validateData(this.root, errorList);
        // True in catalogue scope, where root can be cast to Catalogue.
        boolean b = this.scopeType == AppConstants.DataType.CATALOGUE;
        if (RosterTextUtils.isEmpty(this.root.getId())) {
            errorList.add(new ErrorEntry(this.root,this.root.getClass().getSimpleName() + " must have an ID"));
        }
        if (RosterTextUtils.isEmpty(this.root.getZalbeRiaVersion())) {
            errorList.add(new ErrorEntry(this.root,this.root.getClass().getSimpleName() + " must have a ZalbeRia version"));
        }
        if (RosterTextUtils.isEmpty(this.root.getName())) {
            errorList.add(new ErrorEntry(this.root,this.root.getClass().getSimpleName() + " must have a name"));
        }
        if (b) {
            final Catalogue catalogue = (Catalogue)this.root;
            if (RosterTextUtils.isEmpty(catalogue.getGameSystemId())) {
                errorList.add(new ErrorEntry(this.root,this.root.getClass().getSimpleName() + " must have a game system"));
            }
            for (final CatalogueLink catalogueLink : catalogue.getCatalogueLinks()) {
                this.validateCatalogueLink(catalogueLink, errorList, hasErrors);
            }
        }
        // Only game-system scope requires a force entry, and forces from nested roots count toward
        // it.
        if (!b && this.getTopLevelForceEntries().isEmpty()) {
            errorList.add(new ErrorEntry(this.root,this.root.getClass().getSimpleName() + " must have at least one force entry"));
        }
        for (final Publication publication : this.getPublications()) {
            this.validatePublication(publication, errorList);
        }
        // Cost type names must be unique across all roots; this check runs whatever hasErrors is.
        final List<String> list = new ArrayList<String>();
        for (final CostType costType : this.getCostTypes()) {
            if (list.contains(costType.getName())) {
                errorList.add(new ErrorEntry(costType,"All CostTypes in a " + this.root.getClass().getSimpleName() + " must have unique names"));
            }
            else {
                list.add(costType.getName());
            }
            this.validateCostType(costType, errorList);
        }
        for (final ProfileType profileType : this.getProfileTypes()) {
            this.validateProfileType(profileType, errorList, hasErrors);
        }
        // Top-level force names must be unique across all roots, including nested ones.
        final List<String> list2 = new ArrayList<String>();
        for (final ForceEntry forceEntry : this.getTopLevelForceEntries()) {
            if (list2.contains(forceEntry.getName())) {
                errorList.add(new ErrorEntry(forceEntry,"All ForceEntries in a " + this.root.getClass().getSimpleName() + " must have unique names"));
            }
            else {
                list2.add(forceEntry.getName());
            }
            this.validateForceEntry(forceEntry, errorList, hasErrors);
        }
        final Iterator<CategoryEntry> iterator5 = this.getCategoryEntries().iterator();
        while (iterator5.hasNext()) {
            this.validateCategoryEntry(iterator5.next(), errorList, hasErrors);
        }
        final Iterator<SelectionEntry> iterator6 = this.getAllSelectionEntries().iterator();
        while (iterator6.hasNext()) {
            this.validateSelectionEntry(iterator6.next(), errorList, hasErrors);
        }
        final Iterator<EntryLink> iterator7 = this.getAllEntryLinks().iterator();
        while (iterator7.hasNext()) {
            this.validateEntryLink(iterator7.next(), errorList, hasErrors);
        }
        final Iterator<Rule> iterator8 = this.getAllRules().iterator();
        while (iterator8.hasNext()) {
            this.validateRule(iterator8.next(), errorList, hasErrors);
        }
        final Iterator<InfoLink> iterator9 = this.getAllInfoLinks().iterator();
        while (iterator9.hasNext()) {
            this.validateInfoLink(iterator9.next(), errorList, hasErrors);
        }
        final Iterator<SelectionEntry> iterator10 = this.getAllSharedSelectionEntries().iterator();
        while (iterator10.hasNext()) {
            this.validateSelectionEntry(iterator10.next(), errorList, hasErrors);
        }
        final Iterator<SelectionEntryGroup> iterator11 = this.getAllSharedSelectionEntryGroups().iterator();
        while (iterator11.hasNext()) {
            this.validateSelectionEntryGroup(iterator11.next(), errorList, hasErrors);
        }
        final Iterator<Rule> iterator12 = this.getAllSharedRules().iterator();
        while (iterator12.hasNext()) {
            this.validateRule(iterator12.next(), errorList, hasErrors);
        }
        final Iterator<Profile> iterator13 = this.getAllSharedProfiles().iterator();
        while (iterator13.hasNext()) {
            this.validateProfile(iterator13.next(), errorList, hasErrors);
        }
        final Iterator<InfoGroup> iterator14 = this.getAllSharedInfoGroups().iterator();
        while (iterator14.hasNext()) {
            this.validateInfoGroup(iterator14.next(), errorList, hasErrors);
        }
        // ID uniqueness is checked last and appends its errors after all per-element errors.
        this.validateUniqueIds(errorList);
    }

    /**
     * Checks this entry's ID and recurses through its entries and groups, checking IDs of its
     * profiles, rules, info groups, entry links and info links. Nested info group contents are not
     * visited.
     */
    private void checkSelectionEntryIds(List<ErrorEntry> errorList, Set<String> ids, SelectionEntry selectionEntry) {
        checkUniqueId(errorList, ids, selectionEntry, selectionEntry.getId());
        for (SelectionEntry selectionEntry2 : selectionEntry.getSelectionEntries()) {
            this.checkSelectionEntryIds(errorList, ids, selectionEntry2);
        }
        for (SelectionEntryGroup selectionEntryGroup : selectionEntry.getSelectionEntryGroups()) {
            this.checkGroupIds(errorList, ids, selectionEntryGroup);
        }
        for (Profile profile : selectionEntry.getProfiles()) {
            checkUniqueId(errorList, ids, profile, profile.getId());
        }
        for (Rule rule : selectionEntry.getRules()) {
            checkUniqueId(errorList, ids, rule, rule.getId());
        }
        for (InfoGroup infoGroup : selectionEntry.getInfoGroups()) {
            checkUniqueId(errorList, ids, infoGroup, infoGroup.getId());
        }
        for (EntryLink entryLink : selectionEntry.getEntryLinks()) {
            checkUniqueId(errorList, ids, entryLink, entryLink.getId());
        }
        for (InfoLink infoLink : selectionEntry.getInfoLinks()) {
            checkUniqueId(errorList, ids, infoLink, infoLink.getId());
        }
    }

    /**
     * Force IDs are checked at every depth of the force tree.
     */
    private void checkForceEntryIds(List<ErrorEntry> errorList, Set<String> ids, ForceEntry forceEntry) {
        checkUniqueId(errorList, ids, forceEntry, forceEntry.getId());
        for (ForceEntry forceEntry2 : forceEntry.getForceEntries()) {
            this.checkForceEntryIds(errorList, ids, forceEntry2);
        }
    }

    /**
     * Lists forces only. For a built-in scope it returns every top-level force followed by its
     * sub-forces; for a ForceEntry scope it returns only that force's descendants, not the force
     * itself. Categories are excluded because recursive is false, and any other scope type throws.
     */
    private List<BaseEntry> collectScopeEntries(IQueryScope scope) {
        List<BaseEntry> list = new ArrayList<>();
        if (scope instanceof BaseQuery.Scope) {
            for (ForceEntry forceEntry : this.getTopLevelForceEntries()) {
                list.add((BaseEntry)forceEntry);
                list.addAll(this.collectForceEntryChildren(forceEntry, true, false));
            }
        }
        else {
            if (!(scope instanceof ForceEntry)) {
                throw new IllegalArgumentException();
            }
            for (ForceEntry forceEntry2 : ((ForceEntry)scope).getForceEntries()) {
                list.add(forceEntry2);
                list.addAll(this.collectForceEntryChildren(forceEntry2, true, false));
            }
        }
        return list;
    }

    /**
     * Parent pointers set here are what findTopLevelData, getParentEntry and isTopLevel climb
     * later.
     */
    private void indexWithParent(BaseData baseData, BaseData data) {
        baseData.setParent(data);
    }

    private void unindexInfo(BaseInfo baseInfo) {
        unindexModifiable(baseInfo);
    }

    /**
     * Validates the entry itself, then its category links, nested entries, groups and entry links,
     * recursing through the whole subtree.
     */
    private void validateSelectionChildren(BaseSelectionEntry baseSelectionEntry, List<ErrorEntry> errorList, boolean hasErrors) {
        validateEntry(baseSelectionEntry, errorList, hasErrors);
        for (CategoryLink categoryLink : baseSelectionEntry.getCategoryLinks()) {
            validateCategoryLink(categoryLink, errorList, hasErrors);
        }
        for (SelectionEntry selectionEntry : baseSelectionEntry.getSelectionEntries()) {
            validateSelectionEntry(selectionEntry, errorList, hasErrors);
        }
        for (SelectionEntryGroup selectionEntryGroup : baseSelectionEntry.getSelectionEntryGroups()) {
            validateSelectionEntryGroup(selectionEntryGroup, errorList, hasErrors);
        }
        for (EntryLink entryLink : baseSelectionEntry.getEntryLinks()) {
            validateEntryLink(entryLink, errorList, hasErrors);
        }
    }

    private void checkProfileTypeId(List<ErrorEntry> list, Set<String> set,ProfileType profileType) {
        checkUniqueId(list,set,profileType, profileType.getId());
    }

    /**
     * Constraints are parented to the entry; rules, profiles, info groups and info links inherit
     * the nested flag, which ends up in setShared.
     */
    private void indexEntry(BaseEntry baseEntry, BaseData data, boolean nested) {
        indexModifiable(baseEntry,data, nested);
        for (Constraint constraint : baseEntry.getConstraints()) {
            indexConstraint(constraint,baseEntry);
        }
        for (Rule rule : baseEntry.getRules()) {
            indexRule(rule, baseEntry, nested);
        }
        for (Profile profile : baseEntry.getProfiles()) {
            indexProfile(profile, baseEntry, nested);
        }
        for (InfoGroup infoGroup : baseEntry.getInfoGroups()) {
            indexInfoGroup(infoGroup, baseEntry, nested);
        }
        for (InfoLink infoLink : baseEntry.getInfoLinks()) {
            indexInfoLink(infoLink, baseEntry, nested);
        }
    }

    private void clearLogicParent(BaseLogic baseLogic) {
        baseLogic.setParent(null);
    }

    /**
     * Checks ID and name, then, when hasErrors is true, type, target and that the link does not
     * point at the primary catalogue itself; the self check only runs once the target resolved.
     */
    private void validateCatalogueLink(CatalogueLink catalogueLink, List<ErrorEntry> errorList, boolean hasErrors) {
        validateData(catalogueLink, errorList);
        if (hasErrors) {
            if (CatalogueLink.Type.fromId(catalogueLink.getType()) == null) {
                errorList.add(new ErrorEntry(catalogueLink, "CatalogueLink must have a type that exists"));
            }
            if (resolveCatalogueTarget(catalogueLink) == null) {
                errorList.add(new ErrorEntry(catalogueLink, "CatalogueLink must have a target that exists"));
            }
            else if (catalogueLink.getTargetId().equals(this.root.getId())) {
                errorList.add(new ErrorEntry(catalogueLink, "CatalogueLink target cannot be the current Catalogue"));
            }
        }
    }

    /**
     * Checks the group's ID and the IDs of everything beneath it except info on the group itself.
     */
    private void checkGroupIds(List<ErrorEntry> errorList, Set<String> ids, SelectionEntryGroup selectionEntryGroup) {
        checkUniqueId(errorList, ids, selectionEntryGroup, selectionEntryGroup.getId());
        for (SelectionEntryGroup selectionEntryGroup2 : selectionEntryGroup.getSelectionEntryGroups()) {
            this.checkGroupIds(errorList, ids, selectionEntryGroup2);
        }
        for (SelectionEntry selectionEntry : selectionEntryGroup.getSelectionEntries()) {
            this.checkSelectionEntryIds(errorList, ids, selectionEntry);
        }
        for (EntryLink entryLink : selectionEntryGroup.getEntryLinks()) {
            checkUniqueId(errorList, ids, entryLink, entryLink.getId());
        }
    }

    /**
     * Info elements are only parented and flagged; the caller registers them in their map.
     */
    private void indexInfoBase(BaseInfo baseInfo, BaseData data, boolean nested) {
        indexModifiable(baseInfo, data, nested);
    }

    /**
     * Clears the element's parent and the parents of every modifier and condition beneath it.
     */
    private void unindexModifiable(BaseModifyableData data) {
        clearBookParent(data);
        for (Modifier modifier : data.getModifiers()) {
            unindexModifier(modifier);
        }
        for (ModifierGroup modifierGroup : data.getModifierGroups()) {
            unindexModifierGroup(modifierGroup);
        }
    }

    /**
     * A missing target is reported on the link's parent, so the error points at the entry or force
     * that owns the link.
     */
    private void validateCategoryLink(CategoryLink categoryLink, List<ErrorEntry> errorList, boolean hasErrors) {
        validateEntry(categoryLink, errorList, hasErrors);
        if (hasErrors && resolveCategoryTarget(categoryLink) == null) {
            errorList.add(new ErrorEntry(categoryLink.getParent(), "CategoryLink must have a target that exists"));
        }
    }

    private void validateCategoryEntry(CategoryEntry categoryEntry, List<ErrorEntry> errorList, boolean hasErrors) {
        validateEntry(categoryEntry, errorList, hasErrors);
    }

    private void setLogicParent(BaseLogic baseLogic, BaseModifyableData baseModifyableData) {
        baseLogic.setParent(baseModifyableData);
    }

    private void unindexQuery(BaseQuery baseQuery) {
        clearLogicParent(baseQuery);
    }

    /**
     * The name check always runs; the type match runs only when hasErrors is true and the profile
     * type is known. Both errors point at the profile.
     */
    private void validateCharacteristic(Characteristic characteristic, Profile profile, ProfileType profileType, List<ErrorEntry> errorList, boolean hasErrors) {
        if (RosterTextUtils.isEmpty(characteristic.getName())) {
            errorList.add(new ErrorEntry((BaseElement)profile, "Characteristic must have a name"));
        }
        if (hasErrors && profileType != null && findCharacteristicType(profileType, characteristic.getTypeId()) == null) {
            errorList.add(new ErrorEntry((BaseElement)profile, "Characteristic must match a CharacteristicType that exists in the ProfileType"));
        }
    }

    /**
     * Iterates over a copy because removeCategoryLinkFromForce removes from the force's own list.
     */
    private void removeInvalidForceCategoryLinks(ForceEntry forceEntry) {
        for (CategoryLink categoryLink : new ArrayList<CategoryLink>(forceEntry.getCategoryLinks())) {
            if (resolveCategoryTarget(categoryLink) == null) {
                removeCategoryLinkFromForce(forceEntry, categoryLink);
            }
        }
    }

    /**
     * Repeats, conditions and condition groups are all parented to the owning data, not to the
     * modifier, so scopes resolve from that data.
     */
    private void indexModifierBase(BaseModifier baseModifier, BaseModifyableData baseModifyableData) {
        setLogicParent(baseModifier, baseModifyableData);
        for (Repeat repeat : baseModifier.getRepeats()) {
            indexRepeat(repeat, baseModifyableData);
        }
        for (Condition condition : baseModifier.getConditions()) {
            indexCondition(condition, baseModifyableData);
        }
        for (ConditionGroup conditionGroup : baseModifier.getConditionGroups()) {
            indexConditionGroup(conditionGroup, baseModifyableData);
        }
    }

    /**
     * Unindexes the entry's own data, then its category links and every nested entry, group and
     * entry link, depth-first.
     */
    private void unindexSelectionEntryChildren(BaseSelectionEntry baseSelectionEntry) {
        unindexEntry(baseSelectionEntry);
        for (CategoryLink categoryLink : baseSelectionEntry.getCategoryLinks()) {
            unindexCategoryLink(categoryLink);
        }
        for (SelectionEntry selectionEntry : baseSelectionEntry.getSelectionEntries()) {
            unindexSelectionEntry(selectionEntry);
        }
        for (SelectionEntryGroup selectionEntryGroup : baseSelectionEntry.getSelectionEntryGroups()) {
            unindexSelectionEntryGroup(selectionEntryGroup);
        }
        for (EntryLink entryLink : baseSelectionEntry.getEntryLinks()) {
            unindexEntryLink(entryLink);
        }
    }

    private void validateCharacteristicType(CharacteristicType characteristicType, List<ErrorEntry> errorList) {
        validateData(characteristicType, errorList);
    }

    /**
     * Same removal as for forces but for any categorised element; iterating over a copy keeps the
     * removal from disturbing the loop.
     */
    private void removeInvalidCategoryLinks(ICategorised iCategorised) {
        for (CategoryLink categoryLink : new ArrayList<CategoryLink>(iCategorised.getCategoryLinks())) {
            if (resolveCategoryTarget(categoryLink) == null) {
                removeCategoryLinkFromCategorised(iCategorised, categoryLink);
            }
        }
    }

    /**
     * Only number fields are accepted. A cost type read from a selection entry returns that
     * entry's cost value, or 0.0 when the entry has none of that type; a constraint field on an
     * entry returns the matching constraint's value, or 0.0 when absent. Any other pairing throws.
     */
    protected double getNumberValue(BaseModifyableData data, IModifierField field) {
        Constraint constraint;
        if (field.getDataType() != Modifier.DataType.NUMBER) {
            throw new IllegalArgumentException();
        }
        if (field instanceof CostType && data instanceof SelectionEntry) {
            final CostType costType = (CostType)field;
            final Cost cost = this.findCost((BaseSelectionEntry)data, costType.getId());
            if (cost == null) {
                return 0.0;
            }
            return cost.getValue();
        }
        else {
            if (!(field instanceof Constraint) || !(data instanceof BaseEntry)) {
                throw new IllegalArgumentException();
            }
            constraint = this.findConstraint((BaseEntry)data, ((Constraint)field).getId());
            if (constraint == null) {
                return 0.0;
            }
        }
        return constraint.getValue();
    }


    /**
     * Parents the data, records the flag through setShared and indexes its modifiers and modifier
     * groups with the data as their logic parent.
     */
    private void indexModifiable(BaseModifyableData data, BaseData parent, boolean isShared) {
        indexBook(data, parent);
        data.setShared(isShared);
        for (Modifier modifier : data.getModifiers()) indexModifier(modifier, data);
        for (ModifierGroup modifierGroup : data.getModifierGroups()) indexModifierGroup(modifierGroup, data);
    }

    /**
     * The link is unindexed even when it was not in the force's list; the return value only
     * reports whether the list changed.
     */
    public boolean removeCategoryLinkFromForce(ForceEntry forceEntry, CategoryLink categoryLink) {
        if (forceEntry == null || categoryLink == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        final boolean remove = forceEntry.getCategoryLinks().remove(categoryLink);
        unindexCategoryLink(categoryLink);
        return remove;
    }

    /**
     * Only the first matching rule in the else-if chain is reported. Roster scope rejects
     * instance-of types, while ancestor and primary catalogue scopes accept only instance-of
     * types; an unknown type stops further scope checks.
     */
    private void validateCondition(BaseModifyableData data, Condition condition, List<ErrorEntry> errors, boolean validate) {
        IQueryScope queryScope = resolveScope(data,condition);
        validateFilteredQuery(data,condition,queryScope,errors,validate);
        if (validate) {
            Condition.Type condType = Condition.Type.fromId(condition.getType());
            if (condType == null) errors.add(new ErrorEntry(condition,"Condition must have a type that exists"));
            else if (queryScope == BaseQuery.Scope.ROSTER && (condType == Condition.Type.INSTANCE_OF || condType == Condition.Type.NOT_INSTANCE_OF)) errors.add(new ErrorEntry(condition,"Conditions with Roster scope cannot be Instance Of type"));
            else if (queryScope == BaseQuery.Scope.ANCESTOR && (condType != Condition.Type.INSTANCE_OF && condType != Condition.Type.NOT_INSTANCE_OF)) errors.add(new ErrorEntry(condition,"Conditions with Ancestor scope must be Instance Of type"));
            else if (queryScope == BaseQuery.Scope.PRIMARY_CATALOGUE && (condType != Condition.Type.INSTANCE_OF && condType != Condition.Type.NOT_INSTANCE_OF)) errors.add(new ErrorEntry(condition,"Conditions with Primary Catalogue scope must be Instance Of type"));
        }
    }

    /**
     * Queries are in no map; indexing only sets their parent.
     */
    private void indexQuery(BaseQuery baseQuery, BaseModifyableData data) {
        setLogicParent(baseQuery,data);
    }

    /**
     * The group's own type is checked only when validate is true; its conditions and nested groups
     * are always walked with the same flag.
     */
    private void validateConditionGroup(BaseModifyableData data, ConditionGroup group , List<ErrorEntry> errors, boolean validate) {
        if (validate && ConditionGroup.Type.fromId(group.getType()) == null) errors.add(new ErrorEntry(group,"Condition group must have a type that exists"));
        for (Condition condition : group.getConditions()) validateCondition(data,condition,errors,validate);
        for (ConditionGroup childGroup : group.getConditionGroups()) validateConditionGroup(data,childGroup,errors,validate);
    }

    /**
     * Looks in the map for the element's kind and compares by identity, so a different object with
     * the same ID returns false. Root entries count as indexed only when they are the primary
     * root; nested roots return false, and unknown kinds throw.
     */
    protected boolean isIndexed(BaseData baseData) {
        if (!isReady() || baseData == null) {
            throw new IllegalArgumentException();
        }
        BaseData data;
        if (baseData instanceof SelectionEntry) {
            data = this.selectionEntries.get(baseData.getId());
        }
        else if (baseData instanceof SelectionEntryGroup) {
            data = this.selectionEntryGroups.get(baseData.getId());
        }
        else if (baseData instanceof Rule) {
            data = this.rules.get(baseData.getId());
        }
        else if (baseData instanceof Profile) {
            data = this.profiles.get(baseData.getId());
        }
        else if (baseData instanceof InfoGroup) {
            data = this.infoGroups.get(baseData.getId());
        }
        else if (baseData instanceof CatalogueLink) {
            data = this.catalogueLinks.get(baseData.getId());
        }
        else if (baseData instanceof CategoryLink) {
            data = this.categoryLinks.get(baseData.getId());
        }
        else if (baseData instanceof EntryLink) {
            data = this.entryLinks.get(baseData.getId());
        }
        else if (baseData instanceof InfoLink) {
            data = this.infoLinks.get(baseData.getId());
        }
        else if (baseData instanceof ForceEntry) {
            data = this.forceEntries.get(baseData.getId());
        }
        else if (baseData instanceof CategoryEntry) {
            data = this.categoryEntries.get(baseData.getId());
        }
        else {
            if (baseData instanceof BaseRootEntry) {
                return this.root == baseData;
            }
            throw new IllegalArgumentException();
        }
        return data == baseData;
    }
    
    /**
     * Starts at the data itself when it is an entry, otherwise at its nearest entry parent, and
     * climbs while parents are entries. The climb stops at the first non-entry parent, such as a
     * root, so only entry ancestors can match.
     */
    protected BaseEntry findEntryById(BaseModifyableData baseModifyableData, String s) {
        if (baseModifyableData == null || s == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        BaseEntry baseEntry = this.asEntry(baseModifyableData);
        while (baseEntry != null) {
            if (baseEntry.getId().equals(s)) {
                return baseEntry;
            }
            baseEntry = getParentEntry(baseEntry);
        }
        return null;
    }
    
    /**
     * Starts from the parent, so data itself never matches, and climbs through groups and links
     * until it finds a SelectionEntry or a non-entry parent.
     */
    protected SelectionEntry findSelectionEntryAncestor(BaseModifyableData baseModifyableData) {
        if (baseModifyableData == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        BaseEntry baseEntry = this.getParentEntry(baseModifyableData);
        while (baseEntry != null) {
            if (baseEntry instanceof SelectionEntry) {
                return (SelectionEntry)baseEntry;
            }
            baseEntry = this.getParentEntry(baseEntry);
        }
        return null;
    }
    
    /**
     * Keeps the entries that belongsToCategory accepts, preserving their order; strict requires
     * the matching link to be primary.
     */
    public List<SelectionEntry> filterByCategory(List<SelectionEntry> list, CategoryEntry categoryEntry, boolean strict) {
        final List<SelectionEntry> list2 = new ArrayList<SelectionEntry>();
        for (final SelectionEntry selectionEntry : list) {
            if (!this.belongsToCategory((BaseSelectionEntry)selectionEntry, categoryEntry, strict)) {
                continue;
            }
            list2.add(selectionEntry);
        }
        return list2;
    }
    
    /**
     * Collects consecutive group parents and stops at the first parent that is not a group. The
     * list is reversed so the outermost group comes first; for an entry in group B inside group A
     * inside entry E the result is [A, B].
     */
    protected List<SelectionEntryGroup> getGroupAncestors(BaseModifyableData baseModifyableData) {
        if (baseModifyableData == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        final ArrayList<SelectionEntryGroup> list = new ArrayList<SelectionEntryGroup>();
        BaseData baseData = baseModifyableData.getParent();
        while (baseData instanceof SelectionEntryGroup) {
            list.add((SelectionEntryGroup)baseData);
            baseData = baseData.getParent();
        }
        Collections.reverse(list);
        return list;
    }

    /**
     * Lists data's nearest entry and every entry ancestor, nearest first; with isRoot false,
     * groups are skipped but the climb continues past them.
     */
    public List<BaseEntry> getAncestors(BaseModifyableData data, boolean isRoot) {
        List<BaseEntry> list = new ArrayList<>();
        for (BaseEntry baseEntry = asEntry(data); baseEntry != null; baseEntry = getParentEntry(baseEntry)) {
            if(isRoot || !(baseEntry instanceof SelectionEntryGroup)) {
                list.add(baseEntry);
            }
        }
        return list;
    }
    
    /**
     * The constraint is unindexed even when the entry did not hold it; the return value reports
     * whether the list changed.
     */
    public boolean removeConstraint(BaseEntry baseEntry, Constraint constraint) {
        if (baseEntry == null || constraint == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        final boolean remove = baseEntry.getConstraints().remove(constraint);
        unindexConstraint(constraint);
        return remove;
    }
    
    /**
     * detailed is passed through as hasErrors, enabling the existence and cross-reference checks;
     * without it mostly the basic ID, name and uniqueness checks run.
     */
    public List<ErrorEntry> validate(final boolean detailed) {
        if (!this.isReady()) {
            throw new IllegalArgumentException();
        }
        this.getPrinter().println("\n+++++++++++++++++++++");
        this.getPrinter().println("+++ Validate Data +++");
        final ElapsedTimer elapsedTimer = new ElapsedTimer();
        final ArrayList<ErrorEntry> list = new ArrayList<ErrorEntry>();
        validateRoot(list,detailed);
        this.getPrinter().println("++ Total Validate Data: " + elapsedTimer.getElapsedTime());
        this.getPrinter().println("+++++++++++++++++++++\n");
        return list;
    }
    
    /**
     * A live view in indexing order; the placeholder category is not included.
     */
    public Collection<CategoryEntry> getCategoryEntries() {
        if (!this.isReady()) {
            throw new IllegalArgumentException();
        }
        return this.categoryEntries.values();
    }
    
    /**
     * Looks for a primary link on the top-level ancestor, not on data itself, so nested entries
     * share their top-level entry's category. findTopLevelData throws when no ancestor sits
     * directly under a root.
     */
    protected CategoryLink findPrimaryCategoryLink(BaseModifyableData baseModifyableData) {
        if (!this.isReady() || baseModifyableData == null) {
            throw new IllegalArgumentException();
        }
        final BaseData topLevelData = this.findTopLevelData(baseModifyableData);
        if (topLevelData instanceof ICategorised) {
            return this.findPrimaryLink((ICategorised)topLevelData);
        }
        return null;
    }
    
    /**
     * Costs are not indexed, so removal only edits the entry's list.
     */
    public boolean removeCost(BaseSelectionEntry baseSelectionEntry, Cost cost) {
        if (baseSelectionEntry == null || cost == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        return baseSelectionEntry.getCosts().remove(cost);
    }
    
    public Collection<CostType> getCostTypes() {
        if (!isReady()) {
            throw new IllegalArgumentException();
        }
        return costTypes.values();
    }
    
    /**
     * Returns the first primary link in list order, or null when none is primary.
     */
    public CategoryLink findPrimaryLink(ICategorised iCategorised) {
        for (final CategoryLink categoryLink : iCategorised.getCategoryLinks()) {
            if (categoryLink.isPrimary()) {
                return categoryLink;
            }
        }
        return null;
    }
    
    /**
     * The entry link and everything beneath it leave the maps even when it was not in this entry's
     * list.
     */
    public boolean removeEntryLink(BaseSelectionEntry baseSelectionEntry, EntryLink entryLink) {
        if (baseSelectionEntry == null || entryLink == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        final boolean remove = baseSelectionEntry.getEntryLinks().remove(entryLink);
        unindexEntryLink(entryLink);
        return remove;
    }
    
    protected Collection<EntryLink> getEntryLinks() {
        if (!isReady()) {
            throw new IllegalArgumentException();
        }
        return entryLinks.values();
    }
    
    public Profile findProfile(String id) {
        if (id == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        return this.profiles.get(id);
    }
    
    public ProfileType findProfileType(String id) {
        if (id == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        return this.profileTypes.get(id);
    }
    
    public boolean removeInfoGroup(BaseEntry baseEntry, InfoGroup infoGroup) {
        if (baseEntry == null || infoGroup == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        final boolean remove = baseEntry.getInfoGroups().remove(infoGroup);
        unindexInfoGroup(infoGroup);
        return remove;
    }
    
    protected Collection<InfoGroup> getInfoGroups() {
        if (!isReady()) {
            throw new IllegalArgumentException();
        }
        return infoGroups.values();
    }
    
    public Publication findPublication(String id) {
        if (id == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        return this.publications.get(id);
    }
    
    protected Collection<InfoLink> getInfoLinks() {
        if (!isReady()) {
            throw new IllegalArgumentException();
        }
        return infoLinks.values();
    }
    
    /**
     * Tries a built-in field, then a cost type, then, only when the scope resolves to ROSTER, a
     * cost limit. For example, field "pts" that is neither a built-in field nor a cost type ID
     * resolves to the cost limit with ID "pts" under roster scope, and to null under any other
     * scope.
     */
    public IQueryField resolveField(BaseModifyableData baseModifyableData, BaseQuery baseQuery) {
        if (baseModifyableData == null || baseQuery == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        final String field = baseQuery.getField();
        if (RosterTextUtils.isEmpty(field)) {
            return null;
        }
        final BaseQuery.Field fromId = BaseQuery.Field.fromId(field);
        if (fromId != null) {
            return fromId;
        }
        final CostType costType = this.findCostType(field);
        if (costType != null) {
            return costType;
        }
        final IQueryScope resolveScope = this.resolveScope(baseModifyableData, baseQuery);
        if (resolveScope == null) {
            return null;
        }
        if (resolveScope == BaseQuery.Scope.ROSTER) {
            final CostType costLimit = this.findCostLimit(field);
            if (costLimit != null) {
                return costLimit;
            }
        }
        return null;
    }
    
    public boolean removeInfoLink(BaseEntry baseEntry, InfoLink infoLink) {
        if (baseEntry == null || infoLink == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        final boolean remove = baseEntry.getInfoLinks().remove(infoLink);
        unindexInfoLink(infoLink);
        return remove;
    }
    
    public Collection<ProfileType> getProfileTypes() {
        if (!isReady()) {
            throw new IllegalArgumentException();
        }
        return profileTypes.values();
    }
    
    /**
     * Uses the query's parent, which indexing sets to the owning data.
     */
    public IQueryField resolveFieldOf(BaseQuery baseQuery) {
        return this.resolveField(baseQuery.getParent(), baseQuery);
    }
    
    public boolean removeInfoLinkFromGroup(InfoGroup infoGroup, InfoLink infoLink) {
        if (infoGroup == null || infoLink == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        final boolean remove = infoGroup.getInfoLinks().remove(infoLink);
        unindexInfoLink(infoLink);
        return remove;
    }
    
    protected Collection<Profile> getProfiles() {
        if (!isReady()) {
            throw new IllegalArgumentException();
        }
        return profiles.values();
    }
    
    /**
     * Tries a built-in scope, then a force entry ID, then a category ID, then an entry ID among
     * data's entry ancestors. An empty scope gives null, and the placeholder category's ID
     * resolves to the placeholder.
     */
    public IQueryScope resolveScope(BaseModifyableData baseModifyableData, BaseQuery baseQuery) {
        if (baseModifyableData == null || baseQuery == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        final String scope = baseQuery.getScope();
        if (RosterTextUtils.isEmpty(scope)) {
            return null;
        }
        final BaseQuery.Scope fromId = BaseQuery.Scope.fromId(scope);
        if (fromId != null) {
            return fromId;
        }
        final ForceEntry forceEntry = this.findForceEntry(scope);
        if (forceEntry != null) {
            return forceEntry;
        }
        final CategoryEntry categoryEntry = this.findCategoryEntry(scope);
        if (categoryEntry != null) {
            return categoryEntry;
        }
        final BaseEntry entryById = this.findEntryById(baseModifyableData, scope);
        if (entryById != null) {
            return entryById;
        }
        return null;
    }
    
    public Collection<Publication> getPublications() {
        if (!isReady()) {
            throw new IllegalArgumentException();
        }
        return publications.values();
    }
    
    /**
     * Uses the query's parent as the owning data, as set during indexing.
     */
    public IQueryScope resolveScopeOf(BaseQuery baseQuery) {
        return this.resolveScope(baseQuery.getParent(), baseQuery);
    }
    
    public Collection<Rule> getRules() {
        if (!isReady()) {
            throw new IllegalArgumentException();
        }
        return rules.values();
    }
    
    /**
     * Not guarded by isReady, so it returns null after reset.
     */
    public BaseRootEntry getRoot() {
        return root;
    }
    
    protected Collection<SelectionEntry> getSelectionEntries() {
        if (!isReady()) {
            throw new IllegalArgumentException();
        }
        return selectionEntries.values();
    }
    
    public boolean removeProfile(BaseEntry baseEntry, Profile profile) {
        if (baseEntry == null || profile == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        final boolean remove = baseEntry.getProfiles().remove(profile);
        unindexProfile(profile);
        return remove;
    }
    
    protected Collection<SelectionEntryGroup> getSelectionEntryGroups() {
        if (!isReady()) {
            throw new IllegalArgumentException();
        }
        return selectionEntryGroups.values();
    }
    
    /**
     * Returns a new list of top-level entry links only, the primary root's first, then each nested
     * root's; links inside entries are not included.
     */
    public List<EntryLink> getAllEntryLinks() {
        if (!isReady()) {
            throw new IllegalArgumentException();
        }
        final List<EntryLink> list = new ArrayList<EntryLink>(this.root.getEntryLinks());
        final Iterator<BaseRootEntry> iterator = this.rootEntries.values().iterator();
        while (iterator.hasNext()) {
            list.addAll(iterator.next().getEntryLinks());
        }
        return list;
    }
    
    public Catalogue findCatalogue(String id) {
        if (!this.isReady() || id == null) {
            throw new IllegalArgumentException();
        }
        return this.catalogues.get(id);
    }
    
    /**
     * Uses strict matching, so only links whose primary category link targets the category are
     * returned.
     */
    public List<EntryLink> getEntryLinksFor(CategoryEntry categoryEntry) {
        if (categoryEntry == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        return this.filterLinksByCategory(this.getAllEntryLinks(), categoryEntry, true);
    }
    
    public Map<String, Catalogue> getCatalogues() {
        if (!isReady()) {
            throw new IllegalArgumentException();
        }
        return catalogues;
    }
    
    /**
     * Direct forces of each root, primary root first; sub-forces are not included.
     */
    public List<ForceEntry> getTopLevelForceEntries() {
        if (!this.isReady()) {
            throw new IllegalArgumentException();
        }
        final List<ForceEntry> list = new ArrayList<ForceEntry>(this.root.getForceEntries());
        final Iterator<BaseRootEntry> iterator = this.rootEntries.values().iterator();
        while (iterator.hasNext()) {
            list.addAll(iterator.next().getForceEntries());
        }
        return list;
    }
    
    /**
     * Removes only from the primary root's list, but unindexes the link wherever it came from.
     */
    public boolean removeRootEntryLink(EntryLink entryLink) {
        if (entryLink == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        boolean remove = root.getEntryLinks().remove(entryLink);
        unindexEntryLink(entryLink);
        return remove;
    }
    
    public List<InfoLink> getAllInfoLinks() {
        if (!isReady()) {
            throw new IllegalArgumentException();
        }
        final List<InfoLink> list = new ArrayList<InfoLink>(this.root.getInfoLinks());
        final Iterator<BaseRootEntry> iterator = this.rootEntries.values().iterator();
        while (iterator.hasNext()) {
            list.addAll(iterator.next().getInfoLinks());
        }
        return list;
    }
    
    public boolean removeRootInfoLink(InfoLink infoLink) {
        if (infoLink == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        final boolean remove = this.root.getInfoLinks().remove(infoLink);
        unindexInfoLink(infoLink);
        return remove;
    }
    
    /**
     * Climbs parents until one sits directly under a root entry; reaching a null parent first
     * throws instead of returning null.
     */
    protected BaseData findTopLevelData(BaseData baseData) {
        while (baseData != null) {
            if (this.isTopLevel(baseData)) {
                return baseData;
            }
            baseData = baseData.getParent();
        }
        throw new IllegalArgumentException();
    }
    
    public boolean removeRootRule(Rule rule) {
        if (rule == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        final boolean remove = this.root.getRules().remove(rule);
        unindexRule(rule);
        return remove;
    }
    
    /**
     * Only the HIDDEN field is accepted; any other field throws even when its data type is
     * boolean.
     */
    protected Boolean getHiddenValue(BaseModifyableData baseModifyableData, IModifierField modifierField) {
        if (modifierField.getDataType() != Modifier.DataType.BOOLEAN) {
            throw new IllegalArgumentException();
        }
        if (modifierField != BaseModifyableData.ModifierField.HIDDEN) {
            throw new IllegalArgumentException();
        }
        return baseModifyableData.isHidden();
    }
    
    /**
     * A new list of top-level rules, primary root first; rules inside entries or info groups are
     * not included.
     */
    public List<Rule> getAllRules() {
        if (!isReady()) {
            throw new IllegalArgumentException();
        }
        final List<Rule> list = new ArrayList<Rule>(this.root.getRules());
        final Iterator<BaseRootEntry> iterator = this.rootEntries.values().iterator();
        while (iterator.hasNext()) {
            list.addAll(iterator.next().getRules());
        }
        return list;
    }
    
    public boolean removeRule(BaseEntry baseEntry, Rule rule) {
        if (baseEntry == null || rule == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        final boolean remove = baseEntry.getRules().remove(rule);
        unindexRule(rule);
        return remove;
    }
    
    public List<SelectionEntry> getAllSelectionEntries() {
        if (!isReady()) {
            throw new IllegalArgumentException();
        }
        final List<SelectionEntry> list = new ArrayList<SelectionEntry>(this.root.getSelectionEntries());
        final Iterator<BaseRootEntry> iterator = this.rootEntries.values().iterator();
        while (iterator.hasNext()) {
            list.addAll(iterator.next().getSelectionEntries());
        }
        return list;
    }
    
    /**
     * Placeholder IDs return the placeholder category; any other ID is looked up in the categories
     * from all roots and forces.
     */
    public CategoryEntry findCategoryEntry(String id) {
        if (!this.isReady() || id == null) {
            throw new IllegalArgumentException();
        }
        if (isUncategorisedId(id)) {
            return getUncategorised();
        }
        return this.categoryEntries.get(id);
    }
    
    public Rule findRule(String id) {
        if (id == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        return this.rules.get(id);
    }
    
    /**
     * Direct child entries plus entries inside child groups at any depth; entries nested under
     * other entries are not included.
     */
    protected List<SelectionEntry> getAllChildSelectionEntries(BaseSelectionEntry baseSelectionEntry) {
        final ArrayList<SelectionEntry> list = new ArrayList<SelectionEntry>();
        list.addAll(baseSelectionEntry.getSelectionEntries());
        final Iterator<SelectionEntryGroup> iterator = baseSelectionEntry.getSelectionEntryGroups().iterator();
        while (iterator.hasNext()) {
            this.collectEntries(iterator.next(), list);
        }
        return list;
    }
    
    public CategoryLink findCategoryLinkById(ICategorised iCategorised, String s) {
        if (iCategorised == null) {
            throw new IllegalArgumentException();
        }
        return this.findCategoryLink(iCategorised.getCategoryLinks(), s);
    }
    
    /**
     * Adds the category under the force and registers it; the category is indexed with the flag
     * false.
     */
    public void addCategoryEntry(ForceEntry forceEntry, CategoryEntry categoryEntry) {
        if (!isReady() || forceEntry == null || categoryEntry == null) {
            throw new IllegalArgumentException();
        }
        forceEntry.getCategoryEntries().add(categoryEntry);
        this.indexCategoryEntry(categoryEntry, forceEntry);
    }
    
    public SelectionEntry findSelectionEntry(String id) {
        if (id == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        return this.selectionEntries.get(id);
    }
    
    public boolean removeSharedInfoGroup(InfoGroup infoGroup) {
        if (infoGroup == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        final boolean remove = this.root.getSharedInfoGroups().remove(infoGroup);
        unindexInfoGroup(infoGroup);
        return remove;
    }
    
    /**
     * The new group inherits the entry's shared flag, so a group added under a shared entry is
     * marked shared too.
     */
    public void addInfoGroup(BaseEntry baseEntry, InfoGroup infoGroup) {
        if (!isReady() || baseEntry == null || infoGroup == null) {
            throw new IllegalArgumentException();
        }
        baseEntry.getInfoGroups().add(infoGroup);
        this.indexInfoGroup(infoGroup, baseEntry, baseEntry.isShared());
    }
    
    /**
     * Matches on characteristic type ID, not on name, and returns the first match.
     */
    public Characteristic findCharacteristic(Profile profile, String s) {
        if (profile == null || s == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        for (final Characteristic characteristic : profile.getCharacteristics()) {
            if (characteristic.getTypeId().equals(s)) {
                return characteristic;
            }
        }
        return null;
    }
    
    public SelectionEntryGroup findSelectionEntryGroup(String id) {
        if (id == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        return this.selectionEntryGroups.get(id);
    }
    
    public boolean removeSharedProfile(Profile profile) {
        if (profile == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        final boolean remove = this.root.getSharedProfiles().remove(profile);
        unindexProfile(profile);
        return remove;
    }
    
    public void addInfoGroupToGroup(InfoGroup infoGroup, InfoGroup infoGroup2) {
        if (!isReady() || infoGroup == null || infoGroup2 == null) {
            throw new IllegalArgumentException();
        }
        infoGroup.getInfoGroups().add(infoGroup2);
        this.indexInfoGroup(infoGroup2, infoGroup, infoGroup.isShared());
    }
    
    /**
     * A null profile type gives null instead of throwing, so callers can pass findProfileType's
     * result directly.
     */
    protected CharacteristicType findCharacteristicType(ProfileType profileType, String s) {
        if (s == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        if (profileType == null) {
            return null;
        }
        for (final CharacteristicType characteristicType : profileType.getCharacteristicTypes()) {
            if (characteristicType.getId().equals(s)) {
                return characteristicType;
            }
        }
        return null;
    }
    
    /**
     * Counts only the unbroken run of group parents directly above the entry.
     */
    public int countGroupAncestors(BaseSelectionEntry baseSelectionEntry) {
        return this.getGroupAncestors(baseSelectionEntry).size();
    }
    
    public boolean isReady() {
        return indexed;
    }
    
    public boolean removeSharedRule(Rule rule) {
        if (rule == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        final boolean remove = this.root.getSharedRules().remove(rule);
        unindexRule(rule);
        return remove;
    }
    
    public void addInfoLink(BaseEntry baseEntry, InfoLink infoLink) {
        if (!isReady() || baseEntry == null || infoLink == null) {
            throw new IllegalArgumentException();
        }
        baseEntry.getInfoLinks().add(infoLink);
        this.indexInfoLink(infoLink, baseEntry, baseEntry.isShared());
    }
    
    public Constraint findConstraint(BaseEntry baseEntry, String s) {
        if (baseEntry == null || s == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        for (final Constraint constraint : baseEntry.getConstraints()) {
            if (constraint.getId().equals(s)) {
                return constraint;
            }
        }
        return null;
    }
    
    protected List<SelectionEntryGroup> getAllSelectionEntryGroups(BaseSelectionEntry baseSelectionEntry) {
        final ArrayList<SelectionEntryGroup> list = new ArrayList<SelectionEntryGroup>();
        list.addAll(baseSelectionEntry.getSelectionEntryGroups());
        final Iterator<SelectionEntryGroup> iterator = baseSelectionEntry.getSelectionEntryGroups().iterator();
        while (iterator.hasNext()) {
            this.collectGroups(iterator.next(), list);
        }
        return list;
    }
    
    /**
     * True when the parent is a root entry, which is how entries, forces and categories declared
     * at root level are recognised.
     */
    public boolean isTopLevel(BaseData baseData) {
        return baseData.getParent() instanceof BaseRootEntry;
    }
    
    /**
     * Maps each element kind to the scope its parent stands for. Top-level shared entries and
     * entry links map to ROSTER, non-shared ones to their primary category, nested ones to their
     * nearest selection entry ancestor. Groups fall back to ROSTER without one, categories are
     * ROSTER, category links use their owner, and top-level forces are ROSTER while nested forces
     * use their parent force. Any other kind gives null.
     */
    protected IQueryScope resolveParentScope(BaseModifyableData baseModifyableData) {
        IQueryScope iQueryScope = null;
        if (baseModifyableData instanceof SelectionEntry) {
            if (this.isTopLevel(baseModifyableData)) {
                if (baseModifyableData.isShared()) {
                    iQueryScope = BaseQuery.Scope.ROSTER;
                }
                else {
                    iQueryScope = this.findPrimaryCategory((SelectionEntry)baseModifyableData);
                }
            }
            else {
                iQueryScope = this.findSelectionEntryAncestor(baseModifyableData);
            }
        }
        else if (baseModifyableData instanceof SelectionEntryGroup) {
            iQueryScope = this.findSelectionEntryAncestor(baseModifyableData);
            if (iQueryScope == null) {
                iQueryScope = BaseQuery.Scope.ROSTER;
            }
        }
        else if (baseModifyableData instanceof EntryLink) {
            final EntryLink entryLink = (EntryLink)baseModifyableData;
            final EntryLink.Type fromId = EntryLink.Type.fromId(entryLink.getType());
            if (fromId == EntryLink.Type.SELECTION_ENTRY) {
                if (this.isTopLevel(baseModifyableData)) {
                    if (baseModifyableData.isShared()) {
                        iQueryScope = BaseQuery.Scope.ROSTER;
                    }
                    else {
                        iQueryScope = this.findPrimaryCategory(entryLink);
                    }
                }
                else {
                    iQueryScope = this.findSelectionEntryAncestor(baseModifyableData);
                }
            }
            else if (fromId == EntryLink.Type.SELECTION_ENTRY_GROUP) {
                iQueryScope = this.findSelectionEntryAncestor(baseModifyableData);
                if (iQueryScope == null) {
                    iQueryScope = BaseQuery.Scope.ROSTER;
                }
            }
        }
        else if (baseModifyableData instanceof CategoryEntry) {
            iQueryScope = BaseQuery.Scope.ROSTER;
        }
        else if (baseModifyableData instanceof CategoryLink) {
            // A category link's scope is the element that holds it.
            iQueryScope = ((CategoryLink)baseModifyableData).getParent();
        }
        else if (baseModifyableData instanceof ForceEntry) {
            if (this.isTopLevel(baseModifyableData)) {
                iQueryScope = BaseQuery.Scope.ROSTER;
            }
            else {
                iQueryScope = this.getParentEntry(baseModifyableData);
            }
        }
        return iQueryScope;
    }
    
    /**
     * The new profile inherits the entry's shared flag through indexProfile.
     */
    public void addProfile(BaseEntry baseEntry, Profile profile) {
        if (!isReady() || profile == null || baseEntry == null) {
            throw new IllegalArgumentException();
        }
        baseEntry.getProfiles().add(profile);
        this.indexProfile(profile, baseEntry, baseEntry.isShared());
    }
    
    /**
     * Matches on cost type ID and returns the first cost of that type.
     */
    public Cost findCost(BaseSelectionEntry baseSelectionEntry, String s) {
        if (!this.isReady() || baseSelectionEntry == null || s == null) {
            throw new IllegalArgumentException();
        }
        for (final Cost cost : baseSelectionEntry.getCosts()) {
            if (cost.getTypeId().equals(s)) {
                return cost;
            }
        }
        return null;
    }
    
    /**
     * True only when the direct parent is a group; an entry under another entry inside a group is
     * false.
     */
    public boolean isInGroup(SelectionEntry selectionEntry) {
        if (selectionEntry == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        return selectionEntry.getParent() instanceof SelectionEntryGroup;
    }
    
    /**
     * Concrete entries pass through unchanged. SELF becomes data when data is a scope, PARENT uses
     * resolveParentScope, PRIMARY_CATEGORY uses the entry's primary category, FORCE,
     * PRIMARY_CATALOGUE and ROSTER all become ROSTER, and anything else becomes null. An entry
     * link result is finally replaced by its target.
     */
    protected IQueryScope resolveScopeAlias(BaseModifyableData baseModifyableData, IQueryScope iQueryScope) {
        IQueryScope s = iQueryScope;
        if (!(iQueryScope instanceof BaseEntry)) {
            if (iQueryScope == BaseQuery.Scope.SELF) {
                if (baseModifyableData instanceof IQueryScope) {
                    s = (IQueryScope)baseModifyableData;
                }
                else {
                    s = null;
                }
            }
            else if (iQueryScope == BaseQuery.Scope.PARENT) {
                s = this.resolveParentScope(baseModifyableData);
            }
            else if (iQueryScope == BaseQuery.Scope.PRIMARY_CATEGORY && baseModifyableData instanceof BaseSelectionEntry) {
                s = this.findPrimaryCategory((BaseSelectionEntry)baseModifyableData);
            }
            else if (iQueryScope == BaseQuery.Scope.FORCE || iQueryScope == BaseQuery.Scope.PRIMARY_CATALOGUE || iQueryScope == BaseQuery.Scope.ROSTER) {
                s = BaseQuery.Scope.ROSTER;
            }
            else {
                s = null;
            }
        }
        IQueryScope iQueryScope2 = s;
        if (s instanceof EntryLink) {
            iQueryScope2 = this.resolveEntryLinkTarget((EntryLink)s);
        }
        return iQueryScope2;
    }
    
    public void addProfileToGroup(InfoGroup infoGroup, Profile profile) {
        if (!isReady() || profile == null || infoGroup == null) {
            throw new IllegalArgumentException();
        }
        infoGroup.getProfiles().add(profile);
        this.indexProfile(profile, infoGroup, infoGroup.isShared());
    }
    
    /**
     * Cost limits are keyed by the limit's own ID, not by the ID of the cost type that owns it.
     */
    public CostType findCostLimit(String id) {
        if (!this.isReady() || id == null) {
            throw new IllegalArgumentException();
        }
        return this.costLimits.get(id);
    }
    
    /**
     * Realigns every indexed profile's characteristics with its profile type; profiles with
     * unknown types are left as they are.
     */
    public void updateProfiles() {
        if (!isReady()) {
            throw new IllegalArgumentException();
        }
        final Iterator<Profile> iterator = this.getProfiles().iterator();
        while (iterator.hasNext()) {
            this.updateProfileCharacteristics(iterator.next());
        }
    }
    
    /**
     * Entry point for subclasses; b is passed through as the flag that clears each root's rules,
     * info and profile types before indexing.
     */
    protected void indexGameSystemInner(GameSystem gameSystem, Catalogue catalogue, Map<String, Catalogue> map, Collection<Catalogue> collection, boolean b) {
        indexAll(gameSystem, catalogue, map, collection, b);
    }
        
    /**
     * Adds to the primary root's top-level list as a non-shared entry; b then drops category links
     * whose target category cannot be resolved.
     */
    public void addSelectionEntry(SelectionEntry selectionEntry, boolean b) {
        if (!isReady() || selectionEntry == null) {
            throw new IllegalArgumentException();
        }
        root.getSelectionEntries().add(selectionEntry);
        indexSelectionEntry(selectionEntry, root, false);
        if (b) {
            removeInvalidCategoryLinks(selectionEntry);
        }
    }
    
    public CostType findCostType(String id) {
        if (!this.isReady() || id == null) {
            throw new IllegalArgumentException();
        }
        return this.costTypes.get(id);
    }
    
    /**
     * A new list of shared info groups from every root, primary root first.
     */
    public List<InfoGroup> getAllSharedInfoGroups() {
        if (!isReady()) {
            throw new IllegalArgumentException();
        }
        final List<InfoGroup> list = new ArrayList<InfoGroup>(this.root.getSharedInfoGroups());
        final Iterator<BaseRootEntry> iterator = this.rootEntries.values().iterator();
        while (iterator.hasNext()) {
            list.addAll(iterator.next().getSharedInfoGroups());
        }
        return list;
    }
    
    /**
     * Covers every indexed entry at any depth, including shared ones, because it reads the map
     * rather than the root lists.
     */
    public void checkSelectionEntries() {
        if (!this.isReady()) {
            throw new IllegalArgumentException();
        }
        final Iterator<SelectionEntry> iterator = this.getSelectionEntries().iterator();
        while (iterator.hasNext()) {
            this.updateCosts(iterator.next());
        }
    }
    
    /**
     * The new rule inherits the entry's shared flag.
     */
    public void addRule(BaseEntry baseEntry, Rule rule) {
        if (!isReady() || baseEntry == null || rule == null) {
            throw new IllegalArgumentException();
        }
        baseEntry.getRules().add(rule);
        this.indexRule(rule, baseEntry, baseEntry.isShared());
    }
    
    /**
     * Gathers children by scope kind: entries and groups for a selection entry or group, category
     * members for a category, force contents for a force, and the whole force tree for built-in
     * scopes. Other scope kinds throw. Child ANY returns everything, a selection entry type keeps
     * entries of that type, and any other child returns the list unfiltered.
     */
    protected List<BaseEntry> getScopeChildren(IQueryScope iQueryScope, IFilteredQueryChild filteredQueryChild, boolean b, boolean b2) {
        if (iQueryScope == null || filteredQueryChild == null) {
            throw new IllegalArgumentException();
        }
        final ArrayList<BaseEntry> list = new ArrayList<BaseEntry>();
        if (iQueryScope instanceof BaseSelectionEntry) {
            this.collectChildEntries((BaseSelectionEntry)iQueryScope, b2, list);
        } else if (iQueryScope instanceof CategoryEntry) {
            this.collectCategoryEntries((CategoryEntry)iQueryScope, b2, list);
        } else if (iQueryScope instanceof ForceEntry) {
            this.collectForceEntries((ForceEntry)iQueryScope, b, b2, list);
        } else {
            if (!(iQueryScope instanceof BaseQuery.Scope)) {
                throw new IllegalArgumentException();
            }
            this.collectForceEntryTree(b, b2, list);
        }
        if (filteredQueryChild == BaseFilteredQuery.Child.ANY) {
            return list;
        }
        if (filteredQueryChild instanceof SelectionEntry.Type) {
            return this.filterByType(list, (SelectionEntry.Type)filteredQueryChild);
        }
        return list;
    }
    
    /**
     * A new list of shared profiles from every root, primary root first.
     */
    public List<Profile> getAllSharedProfiles() {
        if (!this.isReady()) {
            throw new IllegalArgumentException();
        }
        final List<Profile> list = new ArrayList<Profile>(this.root.getSharedProfiles());
        final Iterator<BaseRootEntry> iterator = this.rootEntries.values().iterator();
        while (iterator.hasNext()) {
            list.addAll(iterator.next().getSharedProfiles());
        }
        return list;
    }
    
    /**
     * The new rule inherits the group's shared flag.
     */
    public void addRuleToGroup(InfoGroup infoGroup, Rule rule) {
        if (!isReady() || infoGroup == null || rule == null) {
            throw new IllegalArgumentException();
        }
        infoGroup.getRules().add(rule);
        this.indexRule(rule, infoGroup, infoGroup.isShared());
    }
    
    /**
     * A new list of shared rules from every root, primary root first.
     */
    public List<Rule> getAllSharedRules() {
        if (!isReady()) {
            throw new IllegalArgumentException();
        }
        final List<Rule> list = new ArrayList<Rule>(this.root.getSharedRules());
        final Iterator<BaseRootEntry> iterator = this.rootEntries.values().iterator();
        while (iterator.hasNext()) {
            list.addAll(iterator.next().getSharedRules());
        }
        return list;
    }

    /**
     * Replaces the map and registers each cost type's limit under the limit's own ID, giving the
     * limit the cost type's parent so it appears to sit at the same root as the cost type.
     */
    public void initCostLimits() {
        costLimits = new HashMap<String, CostType>();
        for (CostType costType : getCostTypes()) {
            BaseData costLimit = costType.getCostLimit();
            costLimits.put(costLimit.getId(), (CostType)costLimit);
            costLimit.setParent(costType.getParent());
        }
    }

    /**
     * The query or modifier's parent is the owning data, so this gives that data when it is an
     * entry, or its nearest entry parent otherwise.
     */
    protected BaseEntry resolveEntryOf(BaseLogic baseLogic) {
        return asEntry(baseLogic.getParent());
    }
    
    /**
     * The new entry inherits the parent entry's shared flag; b removes its category links to
     * unknown categories.
     */
    public void addSelectionEntryTo(BaseSelectionEntry baseSelectionEntry, SelectionEntry selectionEntry, boolean b) {
        if (baseSelectionEntry == null || selectionEntry == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        baseSelectionEntry.getSelectionEntries().add(selectionEntry);
        indexSelectionEntry(selectionEntry,baseSelectionEntry,baseSelectionEntry.isShared());
        if (b) {
            removeInvalidCategoryLinks(selectionEntry);
        }
    }
    
    /**
     * A new list of shared selection entries from every root, primary root first.
     */
    public List<SelectionEntry> getAllSharedSelectionEntries() {
        if (!this.isReady()) {
            throw new IllegalArgumentException();
        }
        final List<SelectionEntry> list = new ArrayList<SelectionEntry>(this.root.getSharedSelectionEntries());
        final Iterator<BaseRootEntry> iterator = this.rootEntries.values().iterator();
        while (iterator.hasNext()) {
            list.addAll(iterator.next().getSharedSelectionEntries());
        }
        return list;
    }
    
    /**
     * Drops characteristics whose type ID is not in the profile type, remembering their values by
     * name, then adds a characteristic for each missing type and renames existing ones. For
     * example, a dropped characteristic named "M" with value "5" gives its value to a new
     * characteristic for a type named "M"; with no name match the new value is null.
     */
    protected void updateProfileCharacteristics(Profile profile) {
        final ProfileType profileType = this.findProfileType(profile.getTypeId());
        if (profileType == null) {
            return;
        }
        final HashMap<Object, Object> hashMap = new HashMap<Object, Object>();
        final ArrayList<Characteristic> list = new ArrayList<Characteristic>();
        for (final Characteristic characteristic : profile.getCharacteristics()) {
            if (this.findCharacteristicType(profileType, characteristic.getTypeId()) != null) {
                continue;
            }
            hashMap.put(characteristic.getName(), characteristic.getValue());
            list.add(characteristic);
        }
        profile.getCharacteristics().removeAll(list);
        for (final CharacteristicType characteristicType : profileType.getCharacteristicTypes()) {
            final Characteristic characteristic2 = this.findCharacteristic(profile, characteristicType.getId());
            if (characteristic2 == null) {
                final Characteristic characteristic3 = new Characteristic(characteristicType);
                characteristic3.setValue((String)hashMap.get(characteristic3.getName()));
                profile.getCharacteristics().add(characteristic3);
            }
            else {
                characteristic2.setName(characteristicType.getName());
            }
        }
    }

    /**
     * Returns data when it is an entry, otherwise its parent when that parent is an entry, else
     * null.
     */
    protected BaseEntry asEntry(BaseModifyableData baseModifyableData) {
        if (baseModifyableData instanceof BaseEntry) {
            return (BaseEntry)baseModifyableData;
        }
        return this.getParentEntry(baseModifyableData);
    }
    
    /**
     * The new group inherits the parent entry's shared flag.
     */
    public void addSelectionEntryGroup(BaseSelectionEntry baseSelectionEntry, SelectionEntryGroup selectionEntryGroup) {
        if (baseSelectionEntry == null || selectionEntryGroup == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        baseSelectionEntry.getSelectionEntryGroups().add(selectionEntryGroup);
        indexSelectionEntryGroup(selectionEntryGroup, baseSelectionEntry, baseSelectionEntry.isShared());
    }
    
    /**
     * A new list of shared groups from every root, primary root first.
     */
    public List<SelectionEntryGroup> getAllSharedSelectionEntryGroups() {
        if (!this.isReady()) {
            throw new IllegalArgumentException();
        }
        final List<SelectionEntryGroup> list = new ArrayList<SelectionEntryGroup>(this.root.getSharedSelectionEntryGroups());
        final Iterator<BaseRootEntry> iterator = this.rootEntries.values().iterator();
        while (iterator.hasNext()) {
            list.addAll(iterator.next().getSharedSelectionEntryGroups());
        }
        return list;
    }
    
    /**
     * Only string fields are accepted. Description, page and name read the matching property, and
     * a characteristic type reads the profile's characteristic, giving "" when the profile has
     * none of that type. Any other pairing throws.
     */
    protected String getStringValue(BaseModifyableData baseModifyableData, IModifierField modifierField) {
        if (modifierField.getDataType() != Modifier.DataType.STRING) {
            throw new IllegalArgumentException();
        }
        if (modifierField == Rule.ModifierField.DESCRIPTION && baseModifyableData instanceof Rule) {
            return ((Rule)baseModifyableData).getDescription();
        }
        if (modifierField == BaseBookData.ModifierField.PAGE && baseModifyableData instanceof BaseBookData) {
            return ((BaseBookData)baseModifyableData).getPage();
        }
        if (modifierField == BaseData.ModifierField.NAME && baseModifyableData instanceof BaseData) {
            return ((BaseData)baseModifyableData).getName();
        }
        if (modifierField instanceof CharacteristicType && baseModifyableData instanceof Profile) {
            final CharacteristicType characteristicType = (CharacteristicType)modifierField;
            final Characteristic characteristic = this.findCharacteristic((Profile)baseModifyableData, ((BaseData)characteristicType).getId());
            if (characteristic == null) {
                return "";
            }
            return characteristic.getValue();
        }
        else {
            throw new IllegalArgumentException();
        }
    }
    
    /**
     * Drops costs whose type ID is unknown, remembering their values by name, then adds a cost for
     * each cost type the entry lacks. For example, a dropped cost named "pts" with value 10 gives
     * its value to a new cost for a known cost type named "pts"; without a name match the new cost
     * keeps the value its constructor gives it.
     */
    protected void updateCosts(SelectionEntry selectionEntry) {
        final HashMap<Object, Object> hashMap = new HashMap<Object, Object>();
        final ArrayList<Cost> list = new ArrayList<Cost>();
        for (final Cost cost : selectionEntry.getCosts()) {
            if (this.findCostType(cost.getTypeId()) != null) {
                continue;
            }
            hashMap.put(cost.getName(), cost.getValue());
            list.add(cost);
        }
        selectionEntry.getCosts().removeAll(list);
        for (final CostType costType : this.getCostTypes()) {
            if (this.findCost(selectionEntry, costType.getId()) == null) {
                final Cost cost2 = new Cost(costType);
                if (hashMap.containsKey(cost2.getName())) {
                    cost2.setValue((Double)hashMap.get(cost2.getName()));
                }
                selectionEntry.getCosts().add(cost2);
            }
        }
    }
    
    /**
     * Looks only at the entry link map, which covers links at every depth.
     */
    public EntryLink findEntryLink(String id) {
        if (id == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        return this.entryLinks.get(id);
    }
    
    /**
     * Copies the type's current name onto every value or profile that references its ID. Cost
     * types update costs on every indexed entry, profile types update profiles, characteristic
     * types update characteristics, and publications change nothing.
     */
    public <T extends BaseType> void updateTypeValues(T t) {
        if (t instanceof CostType) {
            final Iterator<SelectionEntry> iterator = this.getSelectionEntries().iterator();
            while (iterator.hasNext()) {
                this.updateValueNames(t, iterator.next().getCosts());
            }
        }
        else if (t instanceof ProfileType) {
            this.updateProfileTypeNames(t);
        }
        else if (t instanceof CharacteristicType) {
            final Iterator<Profile> iterator2 = this.getProfiles().iterator();
            while (iterator2.hasNext()) {
                this.updateValueNames(t, iterator2.next().getCharacteristics());
            }
        }
        else {
            final boolean b = t instanceof Publication;
        }
    }
    
    public final Printer getPrinter() {
        return printer;
    }
    
    /**
     * Compares IDs in list order and returns the first match, or null.
     */
    public IFilteredQueryChild findChildById(List<IFilteredQueryChild> list, String s) {
        for (final IFilteredQueryChild filteredQueryChild : list) {
            if (filteredQueryChild.getId().equals(s)) {
                return filteredQueryChild;
            }
        }
        return null;
    }
    
    /**
     * For the placeholder category an entry belongs when it has no primary link. Otherwise it
     * belongs when a link targets the category and, with b true, that link is primary. For
     * example, with b false a non-primary link to C is enough for C, while with b true it is not.
     */
    public boolean belongsToCategory(BaseSelectionEntry baseSelectionEntry, CategoryEntry categoryEntry, boolean b) {
        if (DataIndex2.isUncategorisedId(categoryEntry.getId())) {
            for (final CategoryLink categoryLink : baseSelectionEntry.getCategoryLinks()) {
                if (categoryLink.isPrimary()) {
                    return false;
                }
            }
            return true;
        }
        for (final CategoryLink categoryLink2 : baseSelectionEntry.getCategoryLinks()) {
            if ((!b || categoryLink2.isPrimary()) && categoryLink2.getTargetId().equals(categoryEntry.getId())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Tries selection entry types, generic child values, then entries, groups, links, forces,
     * categories and registered catalogues by ID, then the primary root's own ID when it is a
     * catalogue. Under primary catalogue scope an unknown ID yields a new, unindexed Catalogue
     * carrying that ID, created on each call; otherwise it yields null.
     */
    public IFilteredQueryChild resolveChild(BaseFilteredQuery baseFilteredQuery) {
        if (baseFilteredQuery == null || !this.isReady()) {
            throw new IllegalArgumentException();
        }
        final String childId = baseFilteredQuery.getChildId();
        if (RosterTextUtils.isEmpty(childId)) {
            return null;
        }
        final SelectionEntry.Type fromId2 = SelectionEntry.Type.fromId(childId);
        if (fromId2 != null) {
            return fromId2;
        }
        final BaseFilteredQuery.Child fromId3 = BaseFilteredQuery.Child.fromId(childId);
        if (fromId3 != null) {
            return fromId3;
        }
        final SelectionEntry selectionEntry = this.findSelectionEntry(childId);
        if (selectionEntry != null) {
            return selectionEntry;
        }
        final SelectionEntryGroup selectionEntryGroup = this.findSelectionEntryGroup(childId);
        if (selectionEntryGroup != null) {
            return selectionEntryGroup;
        }
        final EntryLink entryLink = this.findEntryLink(childId);
        if (entryLink != null) {
            return entryLink;
        }
        final ForceEntry forceEntry = this.findForceEntry(childId);
        if (forceEntry != null) {
            return forceEntry;
        }
        final CategoryEntry categoryEntry = this.findCategoryEntry(childId);
        if (categoryEntry != null) {
            return categoryEntry;
        }
        final Catalogue catalogue = this.findCatalogue(childId);
        if (catalogue != null) {
            return catalogue;
        }
        final BaseData baseData = this.root;
        if (baseData instanceof Catalogue && childId.equals(baseData.getId())) {
            return (Catalogue)this.root;
        }
        if (BaseQuery.Scope.fromId(baseFilteredQuery.getScope()) == BaseQuery.Scope.PRIMARY_CATALOGUE) {
            final Catalogue catalogue2 = new Catalogue();
            catalogue2.setId(childId);
            return catalogue2;
        }
        return null;
    }
    
    /**
     * True when any enclosing group in the unbroken run of group parents is collective.
     */
    public boolean isCollective(BaseEntry baseEntry) {
        if (baseEntry == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        final Iterator<SelectionEntryGroup> iterator = this.getGroupAncestors(baseEntry).iterator();
        while (iterator.hasNext()) {
            if (iterator.next().isCollective()) {
                return true;
            }
        }
        return false;
    }
    
    public ForceEntry findForceEntry(String id) {
        if (!this.isReady() || id == null) {
            throw new IllegalArgumentException();
        }
        return this.forceEntries.get(id);
    }
    
    public InfoGroup findInfoGroup(String id) {
        if (id == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        return this.infoGroups.get(id);
    }
    
    /**
     * For an entry link, the link's own constraints win, then lookups move to the link target; an
     * info link likewise uses its target. Cost types apply only to selection entries, constraints
     * to entries and characteristic types to profiles; the generic field enums are tried last in a
     * fixed order. An unresolvable link target falls straight through to the generic fields.
     */
    public IModifierField resolveModifierField(BaseModifyableData baseModifyableData, Modifier modifier) {
        if (baseModifyableData == null || modifier == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        final String field = modifier.getField();
        if (RosterTextUtils.isEmpty(field)) {
            return null;
        }
        BaseModifyableData baseModifyableData2 = baseModifyableData;
        if (baseModifyableData instanceof EntryLink) {
            final EntryLink entryLink = (EntryLink)baseModifyableData;
            final Constraint constraint = this.findConstraint(entryLink, field);
            if (constraint != null) {
                return constraint;
            }
            baseModifyableData2 = this.resolveEntryLinkTarget(entryLink);
        }
        else if (baseModifyableData instanceof InfoLink) {
            baseModifyableData2 = this.resolveInfoLinkTarget((InfoLink)baseModifyableData);
        }
        if (baseModifyableData2 instanceof SelectionEntry) {
            final CostType costType = this.findCostType(field);
            if (costType != null) {
                return costType;
            }
        }
        if (baseModifyableData2 instanceof BaseEntry) {
            final Constraint constraint2 = this.findConstraint((BaseEntry)baseModifyableData2, field);
            if (constraint2 != null) {
                return constraint2;
            }
        }
        if (baseModifyableData2 instanceof Profile) {
            final CharacteristicType characteristicType = this.findCharacteristicType(this.findProfileType(((Profile)baseModifyableData2).getTypeId()), field);
            if (characteristicType != null) {
                return characteristicType;
            }
        }
        final BaseData.ModifierField fromId = BaseData.ModifierField.fromId(field);
        if (fromId != null) {
            return fromId;
        }
        final BaseBookData.ModifierField fromId2 = BaseBookData.ModifierField.fromId(field);
        if (fromId2 != null) {
            return fromId2;
        }
        final BaseModifyableData.ModifierField fromId3 = BaseModifyableData.ModifierField.fromId(field);
        if (fromId3 != null) {
            return fromId3;
        }
        final BaseSelectionEntry.ModifierField fromId4 = BaseSelectionEntry.ModifierField.fromId(field);
        if (fromId4 != null) {
            return fromId4;
        }
        final Rule.ModifierField fromId5 = Rule.ModifierField.fromId(field);
        if (fromId5 != null) {
            return fromId5;
        }
        final Profile.ModifierField fromId6 = Profile.ModifierField.fromId(field);
        if (fromId6 != null) {
            return fromId6;
        }
        return null;
    }
    
    /**
     * Removes category links to unknown categories from every force at any depth, every indexed
     * selection entry and every indexed entry link.
     */
    protected void checkLinks() {
        final Iterator<ForceEntry> iterator = this.getAllForceEntries().iterator();
        while (iterator.hasNext()) {
            this.removeInvalidForceCategoryLinks(iterator.next());
        }
        final Iterator<SelectionEntry> iterator2 = this.getSelectionEntries().iterator();
        while (iterator2.hasNext()) {
            this.removeInvalidCategoryLinks(iterator2.next());
        }
        // getEntryLinks is a live map view; removing category links only touches the maps for
        // category links, so this iteration is not disturbed.
        final Iterator<EntryLink> iterator3 = this.getEntryLinks().iterator();
        while (iterator3.hasNext()) {
            this.removeInvalidCategoryLinks(iterator3.next());
        }
    }
    
    /**
     * The modifier's type string is read against the type set for the field's data type, so the
     * same string may be valid for a number field and invalid for a boolean one. An unknown field
     * gives null.
     */
    public IModifierType resolveModifierType(BaseModifyableData baseModifyableData, Modifier modifier) {
        if (baseModifyableData == null || modifier == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        final IModifierField resolveModifierField = this.resolveModifierField(baseModifyableData, modifier);
        if (resolveModifierField == null) {
            return null;
        }
        switch (resolveModifierField.getDataType()) {
            case BOOLEAN: {
                return Modifier.BooleanModifierType.fromId(modifier.getType());
            }
            case NUMBER: {
                return Modifier.NumberModifierType.fromId(modifier.getType());
            }
            case STRING: {
                return Modifier.StringModifierType.fromId(modifier.getType());
            }
            case CATEGORY: {
                return Modifier.CategoryModifierType.fromId(modifier.getType());
            }
            default: {
                return null;
            }
        }
    }
    
    /**
     * Uses the modifier's parent, which indexing sets to the owning data.
     */
    public IModifierType resolveModifierTypeOf(Modifier modifier) {
        return this.resolveModifierType(modifier.getParent(), modifier);
    }
    
    /**
     * The link is unindexed even when the element did not hold it; the return value only reports
     * whether the list changed.
     */
    public boolean removeCategoryLinkFromCategorised(ICategorised iCategorised, CategoryLink categoryLink) {
        if (iCategorised == null || categoryLink == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        final boolean remove = iCategorised.getCategoryLinks().remove(categoryLink);
        unindexCategoryLink(categoryLink);
        return remove;
    
    }
    
    /**
     * Drops every map and the root and marks the index not ready, so guarded methods throw until
     * the next full rebuild.
     */
    protected void reset() {
        root = null;
        catalogueLinks = null;
        rootEntries = null;
        catalogues = null;
        publications = null;
        profileTypes = null;
        costTypes = null;
        costLimits = null;
        forceEntries = null;
        categoryEntries = null;
        categoryLinks = null;
        selectionEntries = null;
        selectionEntryGroups = null;
        entryLinks = null;
        rules = null;
        profiles = null;
        infoGroups = null;
        infoLinks = null;
        indexed = false;
    }
    
    /**
     * Returns the parent only when it is an entry; a root or any other kind of parent gives null,
     * which ends the ancestor walks above.
     */
    protected BaseEntry getParentEntry(BaseModifyableData baseModifyableData) {
        final BaseData parent = baseModifyableData.getParent();
        if (parent instanceof BaseEntry) {
            return (BaseEntry)parent;
        }
        return null;
    }
    
}
