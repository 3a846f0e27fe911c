package app.catalogue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.zalberia.model.data.BaseBookData;
import net.zalberia.model.data.BaseData;
import net.zalberia.model.data.BaseEntry;
import net.zalberia.model.data.BaseFilteredQuery;
import net.zalberia.model.data.BaseInfo;
import net.zalberia.model.data.BaseModifier;
import net.zalberia.model.data.BaseModifyableData;
import net.zalberia.model.data.BaseQuery;
import net.zalberia.model.data.BaseSelectionEntry;
import net.zalberia.model.data.Catalogue;
import net.zalberia.model.data.CategoryEntry;
import net.zalberia.model.data.CategoryLink;
import net.zalberia.model.data.Condition;
import net.zalberia.model.data.ConditionGroup;
import net.zalberia.model.data.Constraint;
import net.zalberia.model.data.Cost;
import net.zalberia.model.data.CostType;
import net.zalberia.model.data.ForceEntry;
import net.zalberia.model.data.GameSystem;
import net.zalberia.model.data.IFilteredQueryChild;
import net.zalberia.model.data.IQueryField;
import net.zalberia.model.data.IQueryScope;
import net.zalberia.model.data.Modifier;
import net.zalberia.model.data.ModifierGroup;
import net.zalberia.model.data.Publication;
import net.zalberia.model.data.Repeat;
import net.zalberia.model.data.SelectionEntry;
import net.zalberia.model.data.SelectionEntryGroup;
import net.zalberia.model.roster.BaseRosterElement;
import net.zalberia.model.roster.BaseSelectable;
import net.zalberia.model.roster.BaseSelectionParent;
import net.zalberia.model.roster.Category;
import net.zalberia.model.roster.Force;
import net.zalberia.model.roster.Roster;
import net.zalberia.model.roster.Selection;

import app.settings2.Platform;
import app.roster.ElapsedTimer;
import app.roster.ErrorEntry;
import app.roster.PerformanceStats;
import app.roster.Printer;
import app.roster.RosterTextUtils;

/**
 * A roster manager handles the functions that deal with a roster.
 * This class specifies an API for common roster management tasks.
 */
public abstract class RosterManager {

    // Object members.

    private Roster roster;
    private Map<String, Force> forcesById;
    private Map<String, Selection> selectionsById;
    private Map<Force, CatalogueBuilder> catalogueManagerByForce;
    private Map<CatalogueBuilder, Force> forceByCatalogueManager;
    private boolean validateData;
    private final Platform dataFactory;
    private final Printer logger;
    private final PerformanceStats options;
    private boolean loaded;
    private final Map<Integer, Double> valueCache;

    /**
     * Constructs a new RosterManager with the required components.
     * 
     * @param validateData flag passed to each catalogue builder
     * when a catalogue is built
     * @param dataFactory a data factory passed to each catalogue builder
     * @param logger a target for logging messages
     * @param options options passed to each catalogue builder
     */
    protected RosterManager(boolean validateData, Platform dataFactory,
            Printer logger, PerformanceStats options) {
        this.validateData = validateData;
        this.dataFactory = dataFactory;
        this.logger = logger;
        this.options = options;
        this.loaded = false;
        this.valueCache = new HashMap<>(1000, 0.75f);
    }

    /**
     * Determines whether a condition group is satisfied.
     * An AND group returns false at the first unsatisfied condition
     * or nested group.
     * An OR group returns true at the first satisfied condition
     * or nested group, and false if none is satisfied.
     * @param catalogueManager the catalogue builder to use
     * @param parent the element parent
     * @param instance the data instance
     * @param group the condition group to apply
     * @param applied true to collect applied conditions
     * @param outApplied the destination list for applied conditions
     * @param shared true to evaluate shared queries
     * @param includeChildren passed through; currently unused
     * @return true if the condition group is satisfied; false otherwise
     */
    private boolean checkConditionGroup(CatalogueBuilder catalogueManager,
            BaseSelectable parent, BaseModifyableData instance,
            ConditionGroup group, boolean applied, List<Condition> outApplied,
            boolean shared, boolean includeChildren) {
        ConditionGroup.Type type = ConditionGroup.Type.fromId(group.getType());
        if (type == ConditionGroup.Type.AND) {
            for (Condition condition : group.getConditions()) {
                if (!checkCondition(catalogueManager, parent, instance,
                        condition, shared, includeChildren)) {
                    return false;
                }
                // Conditions are recorded only after passing, so an AND group that fails part-way
                // still leaves its earlier passing conditions in the output list.
                if (applied) {
                    outApplied.add(condition);
                }
            }
            for (ConditionGroup subGroup : group.getConditionGroups()) {
                if (!checkConditionGroup(catalogueManager, parent, instance,
                        subGroup, applied, outApplied, shared,
                        includeChildren)) {
                    return false;
                }
            }
            return true;
        }
        // Any type other than AND or OR falls through to false.
        if (type == ConditionGroup.Type.OR) {
            for (Condition condition : group.getConditions()) {
                if (checkCondition(catalogueManager, parent, instance,
                        condition, shared, includeChildren)) {
                    if (applied) {
                        outApplied.add(condition);
                    }
                    return true;
                }
            }
            // Nested groups are tried only after every direct condition has failed; the first
            // satisfied one ends the search.
            for (ConditionGroup subGroup : group.getConditionGroups()) {
                if (checkConditionGroup(catalogueManager, parent, instance,
                        subGroup, applied, outApplied, shared,
                        includeChildren)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Determines whether all conditions and condition groups
     * of a modifier are satisfied.
     * Returns true if the modifier has no conditions.
     * Returns false as soon as the first unsatisfied condition
     * or condition group is found.
     * @param catalogueManager the catalogue builder to use
     * @param parent the element parent
     * @param instance the data instance
     * @param modifier the modifier or modifier group to check
     * @param applied true to collect applied conditions
     * @param outApplied the destination list for applied conditions
     * @param shared true to evaluate shared queries
     * @param includeChildren passed through; currently unused
     * @return true if every condition is satisfied; false otherwise
     */
    private boolean checkModifierConditions(CatalogueBuilder catalogueManager,
            BaseSelectable parent, BaseModifyableData instance,
            BaseModifier modifier, boolean applied, List<Condition> outApplied,
            boolean shared, boolean includeChildren) {
        // A modifier with no conditions at all is unconditionally satisfied.
        if (modifier.getConditions().isEmpty()
                && modifier.getConditionGroups().isEmpty()) {
            return true;
        }
        for (Condition condition : modifier.getConditions()) {
            if (!checkCondition(catalogueManager, parent, instance,
                    condition, shared, includeChildren)) {
                return false;
            }
            if (applied) {
                outApplied.add(condition);
            }
        }
        for (ConditionGroup group : modifier.getConditionGroups()) {
            if (!checkConditionGroup(catalogueManager, parent,
                    instance, group, applied, outApplied, shared,
                    includeChildren)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Visits a selection tree recursively.
     * Only implements basic recursive descent to a base leaf
     * without any action.
     * @param root the selection to visit
     */
    private void visitSelections(Selection root) {
        for (Selection child : root.getSelections()) {
            visitSelections(child);
        }
    }

    /**
     * Filters forces by an entry.
     * Returns the original list if the specified filter is ANY
     * and child elements are not included.
     * Returns all descendants if the specified filter is ANY
     * and child elements are included.
     * Returns an empty list if the filter is neither ANY nor a ForceEntry.
     * Does not compare catalogue Ids.
     * @param builder the catalogue builder to use
     * @param forces the forces to filter
     * @param filter the filter to apply
     * @param shared passed through to the entry comparison
     * @param includeChildren true to include descendant forces
     * @return the filtered list of forces, as described
     */
    private List<Force> filterForces(CatalogueBuilder builder,
            List<Force> forces, IFilteredQueryChild filter,
            boolean shared, boolean includeChildren) {
        List<Force> result = new ArrayList<>();
        // With ANY and no children, the caller's list itself is returned, so modifying the result
        // modifies the source.
        if (filter == BaseFilteredQuery.Child.ANY) {
            if (!includeChildren) {
                return forces;
            } else {
                for (Force source : forces) {
                    result.addAll(this.getForceTree(source));
                }
                return result;
            }
        } else if (filter instanceof ForceEntry) {
            collectForcesByEntry(builder, forces, (ForceEntry) filter, shared,
                    includeChildren, result);
        }
        return result;
    }

    /**
     * Walks the favourite selections of a force.
     * @param force the source force
     */
    private void walkFavourites(Force force) {
        for (Selection root : force.getFavourites()) {
            this.visitSelections(root);
        }
    }

    /**
     * Collects forces by entry Id.
     * @param builder the catalogue builder to use
     * @param forces the forces to collect from
     * @param filter the target entry
     * @param shared passed through to nested calls
     * @param includeChildren true to recursively include nested forces
     * @param result the destination list
     */
    private void collectForcesByEntry(CatalogueBuilder builder,
            Collection<Force> forces, ForceEntry filter, boolean shared,
            boolean includeChildren, List<Force> result) {
        for (Force force : forces) {
            if (force.getEntryId().equals(filter.getId())) {
                result.add(force);
            }
            if (includeChildren) {
                this.collectForcesByEntry(builder, force.getForces(), filter,
                        shared, includeChildren, result);
            }
        }
    }

    /**
     * Finds the force category matching the Primary Category of a selection.
     * @param source the source selection
     * @return the category of the selection's force with the entry Id of
     * the first primary category, or the "(No Category)" category
     * if the selection has no primary category; null if the force
     * has no such category
     */
    private Category findPrimaryCategory(Selection source) {
        Category result = null;
        // Only the first primary category is used.
        for (Category category : source.getCategories()) {
            if (category.isPrimary()) {
                result = category;
                break;
            }
        }
        // Lookups are by entry Id in the selection's force, and fall back to the "(No Category)"
        // entry Id.
        Force force = this.getForceOf(source);
        if (result == null) {
            return this.getCategoryByEntryId(force, "(No Category)");
        }
        return this.getCategoryByEntryId(force, result.getEntryId());
    }

    /**
     * Unregisters a force from the force Id index
     * and its associated catalogue builder.
     * Unregisters all descendant elements.
     * @param source the force to unregister
     */
    private void unregisterForce(Force source) {
        // Descendants are unregistered before the force itself.
        for (Force force : source.getForces()) {
            this.unregisterForce(force);
        }
        for (Selection selection : source.getSelections()) {
            this.unregisterSelection(selection);
        }
        this.walkFavourites(source);
        // The builder must be read before removing the force mapping, because it is the key for
        // the reverse map.
        CatalogueBuilder builder = this.catalogueManagerByForce.get(source);
        this.catalogueManagerByForce.remove(source);
        this.forceByCatalogueManager.remove(builder);
        this.forcesById.remove(source.getId());
    }

    /**
     * Filters selections by an entry.
     * Returns the original list if the specified filter is ANY
     * and child elements are not included.
     * Returns all descendants if the specified filter is ANY
     * and child elements are included.
     * It is possible to filter by force, category, and type.
     * Does not compare catalogue Ids.
     * @param builder the catalogue builder to use
     * @param source the selections to filter
     * @param filter the filter to apply
     * @param shared true to compare shared entry Ids of shared entries
     * and groups; false to compare by entry Id
     * @param includeChildren true to include descendants of the source
     * @return the filtered list of selections, as described
     */
    private List<Selection> filterSelections(CatalogueBuilder builder,
            List<Selection> source, IFilteredQueryChild filter,
            boolean shared, boolean includeChildren) {
        List<Selection> result = new ArrayList<>(source.size() / 2);
        // With ANY and no children the source list itself is returned, not a copy.
        if (filter == BaseFilteredQuery.Child.ANY) {
            if (!includeChildren) {
                return source;
            } else {
                for (Selection selection : source) {
                    result.addAll(this.getSelectionTree(selection));
                }
                return result;
            }
        }
        if (filter instanceof SelectionEntry) {
            SelectionEntry entryFilter = (SelectionEntry) filter;
            // Shared matching is used only when both the query asks for it and the filter entry is
            // shared; then every catalogue builder is searched.
            if (shared && entryFilter.isShared()) {
                collectSharedSelectionsByEntry(this.getCatalogueManagers(),
                        source, entryFilter, includeChildren, result);
            } else {
                collectSelectionsByEntry(builder, source, entryFilter,
                        includeChildren, result);
            }
        } else if (filter instanceof SelectionEntryGroup) {
            SelectionEntryGroup groupFilter = (SelectionEntryGroup) filter;
            if (shared && groupFilter.isShared()) {
                collectSharedSelectionsByGroup(this.getCatalogueManagers(),
                        source, groupFilter, includeChildren, result);
            } else {
                collectSelectionsByGroup(builder, source, groupFilter,
                        includeChildren, result);
            }
        } else if (filter instanceof CategoryEntry) {
            collectSelectionsByCategory(source, (CategoryEntry) filter, false,
                    includeChildren, result);
        } else if (filter instanceof ForceEntry) {
            collectSelectionsByForceEntry(source, (ForceEntry) filter,
                    includeChildren, result);
        } else if (filter instanceof SelectionEntry.Type) {
            this.collectSelectionsByType(source, (SelectionEntry.Type) filter,
                    includeChildren, result);
        }
        return result;
    }

    /**
     * Collects selections by Category Entry.
     * @param source the selections to collect from
     * @param filter the target category
     * @param primaryOnly true to consider only primary category bindings,
     * false to consider all
     * @param includeChildren true to include descendants of a source
     * selection
     * @param result the destination list
     */
    private void collectSelectionsByCategory(Collection<Selection> source,
            CategoryEntry filter, boolean primaryOnly, boolean includeChildren,
            List<Selection> result) {
        this.collectSelectionsByCategoryId(source, filter.getId(), primaryOnly,
                includeChildren, result);
    }

    /**
     * Collects selections by category Id.
     * Compares category entry Ids directly if the filter does not indicate
     * the "Uncategorised" Category.
     * In the "Uncategorised" case tests the primary root category
     * of each source selection instead.
     * @param source the selections to collect from
     * @param filterId the target category
     * @param primaryOnly true to consider only primary category bindings
     * @param includeChildren true to include descendants of a source
     * selection
     * @param result the destination list
     */
    private void collectSelectionsByCategoryId(Collection<Selection> source,
            String filterId, boolean primaryOnly, boolean includeChildren,
            List<Selection> result) {
        // For the uncategorised Id the primary category of each selection is tested instead of its
        // category list, and children are not visited.
        boolean uncategorised = DataIndex2.isUncategorisedId(filterId);
        for (Selection selection : source) {
            if (uncategorised) {
                if (DataIndex2.isUncategorisedId(
                        this.findPrimaryCategory(selection).getEntryId())) {
                    result.add(selection);
                }
                continue;
            }
            for (Category category : selection.getCategories()) {
                // When primaryOnly is false any category binding counts; a selection is added at
                // most once.
                if (!primaryOnly || category.isPrimary()) {
                    if (category.getEntryId().equals(filterId)) {
                        result.add(selection);
                        break;
                    }
                }
            }
            if (includeChildren) {
                this.collectSelectionsByCategoryId(
                        selection.getSelections(), filterId, primaryOnly,
                        includeChildren, result);
            }
        }
    }

    /**
     * Unregisters a selection from the selection Id index.
     * Unregisters all the descendants of the selection.
     * @param source the selection to unregister
     */
    private void unregisterSelection(Selection source) {
        for (Selection child : source.getSelections()) {
            this.unregisterSelection(child);
        }
        this.selectionsById.remove(source.getId());
    }

    /**
     * Collects selections by selection type.
     * Compares the target Id and the selection type.
     * If the type is Unit, tests for effective units instead.
     * @param source the selections to collect from
     * @param filter the target type
     * @param includeChildren true to include descendants of a
     * source selection
     * @param result the destination list
     */
    private void collectSelectionsByType(Collection<Selection> source,
            SelectionEntry.Type filter, boolean includeChildren,
            List<Selection> result) {
        if (filter == SelectionEntry.Type.UNIT) {
            this.collectUnitSelections(source, includeChildren, result);
        } else {
            for (Selection selection : source) {
                // Children are collected before their parent, so results are in post-order.
                if (includeChildren) {
                    this.collectSelectionsByType(selection.getSelections(),
                            filter, includeChildren, result);
                }
                if (filter.getId().equals(selection.getType())) {
                    result.add(selection);
                }
            }
        }
    }

    /**
     * Finds the publication applied to a selectable.
     * Uses the publication defined directly or by ancestors.
     * @param source the source selectable element
     * @param recurse true to walk up the selectable hierarchy
     * even if the source has no page
     * @return the publication defined by the source object,
     * or null if no publication can be found
     */
    private Publication findPublication(BaseSelectable source,
            boolean recurse) {
        Publication result = null;
        BaseSelectable parent = null;
        if (source == null) {
            return result;
        }
        if (!RosterTextUtils.isEmpty(source.getPublicationId())) {
            result = findPublicationById(getForceOf(source),
                    source.getPublicationId());
        } else {
            if (recurse || !RosterTextUtils.isEmpty(source.getPage())) {
                parent = this.getParentSelectable(source);
                if (parent == null) {
                    return result;
                }
                result = findPublication(parent, true);
            }
        }
        return result;
    }

    /**
     * Collects selections whose force is bound to a force entry.
     * @param source the source selections
     * @param filter the target force entry
     * @param includeChildren not used
     * @param result the destination list
     */
    private void collectSelectionsByForceEntry(Collection<Selection> source,
            ForceEntry filter, boolean includeChildren, List<Selection> result) {
        for (Selection selection : source) {
            if (!this.getForceOf(selection).getEntryId()
                    .equals(filter.getId())) {
                continue;
            }
            result.add(selection);
        }
    }

    /**
     * Finds a publication by Id.
     * Considers all publications indexed for a force.
     * @param source the source force
     * @param publicationId the target publication Id
     * @return the publication referenced by the Id, or null
     */
    private Publication findPublicationById(Force source,
            String publicationId) {
        for (Publication publication : source.getPublications()) {
            if (publication.getId().equals(publicationId)) {
                return publication;
            }
        }
        return null;
    }

    /**
     * Collects selections bound to a selection entry.
     * @param builder the catalogue builder to use
     * @param source the source selections
     * @param filter the target selection entry
     * @param includeChildren true to include all descendants
     * matching the filter
     * @param result the destination list
     */
    private void collectSelectionsByEntry(CatalogueBuilder builder,
            Collection<Selection> source, SelectionEntry filter,
            boolean includeChildren, List<Selection> result) {
        for (Selection selection : source) {
            if (selection.getEntryId().equals(filter.getId())) {
                result.add(selection);
            }
            if (includeChildren) {
                this.collectSelectionsByEntry(builder,
                        selection.getSelections(), filter, includeChildren,
                        result);
            }
        }
    }

    /**
     * Collects selections bound to a selection entry group
     * or any of its nested groups.
     * @param builder the catalogue builder
     * @param source the source selections
     * @param filter the target group
     * @param includeChildren true to include all descendants
     * matching the filter
     * @param result the destination list
     */
    private void collectSelectionsByGroup(CatalogueBuilder builder,
            Collection<Selection> source, SelectionEntryGroup filter,
            boolean includeChildren, List<Selection> result) {
        String entryId = filter.getId();
        for (Selection selection : source) {
            if (includeChildren) {
                this.collectSelectionsByGroup(builder,
                        selection.getSelections(), filter,
                        includeChildren, result);
            }
            if (RosterTextUtils.isEmpty(selection.getEntryGroupId())) {
                continue;
            }
            if (selection.getEntryGroupId().equals(entryId)) {
                result.add(selection);
            }
        }
        // Nested entry groups are searched across the same source list, so a selection can be
        // added more than once if a group Id repeats.
        for (SelectionEntryGroup child : filter.getSelectionEntryGroups()) {
            this.collectSelectionsByGroup(builder, source, child,
                    includeChildren, result);
        }
    }

    private void collectSharedSelectionsByEntry(
            List<CatalogueBuilder> catalogueManagers,
            Collection<Selection> source, SelectionEntry filter,
            boolean includeChildren, List<Selection> result) {
        String filterId;
        for (Selection selection : source) {
            if (includeChildren) {
                this.collectSharedSelectionsByEntry(catalogueManagers,
                        selection.getSelections(), filter,
                        includeChildren, result);
            }
            // The first catalogue builder that knows the entry decides the match; selections
            // unknown to every builder are ignored.
            BaseSelectionEntry selectionEntry = null;
            for (CatalogueBuilder manager : catalogueManagers) {
                selectionEntry = manager.findSelectionEntry(
                        selection.getEntryId());
                if (selectionEntry != null) {
                    break;
                }
            }
            if (selectionEntry == null) {
                continue;
            }
            // A filter without its own shared Id is compared by its own Id.
            filterId = RosterTextUtils.isEmpty(filter.getSharedEntryId())
                    ? filter.getId() : filter.getSharedEntryId();
            if (filterId.equals(selectionEntry.getSharedEntryId())) {
                result.add(selection);
            }
        }
    }

    private void collectSharedSelectionsByGroup(
            List<CatalogueBuilder> catalogueManagers,
            Collection<Selection> source, SelectionEntryGroup filter,
            boolean includeChildren, List<Selection> result) {
        String filterId;
        for (Selection selection : source) {
            if (includeChildren) {
                this.collectSharedSelectionsByGroup(catalogueManagers,
                        selection.getSelections(), filter,
                        includeChildren, result);
            }
            if (RosterTextUtils.isEmpty(selection.getEntryGroupId())) {
                continue;
            }
            BaseSelectionEntry groupEntry = null;
            for (CatalogueBuilder manager : catalogueManagers) {
                groupEntry = manager.findSelectionEntryGroup(
                        selection.getEntryGroupId());
                if (groupEntry != null) {
                    break;
                }
            }
            if (groupEntry == null) {
                continue;
            }
            filterId = RosterTextUtils.isEmpty(filter.getSharedEntryId())
                    ? filter.getId() : filter.getSharedEntryId();
            if (filterId.equals(groupEntry.getSharedEntryId())) {
                result.add(selection);
            }
        }
        for (SelectionEntryGroup child : filter.getSelectionEntryGroups()) {
            this.collectSharedSelectionsByGroup(catalogueManagers, source,
                    child, includeChildren, result);
        }
    }

    /**
     * Collects Units by tree navigation.
     * A selection counts as a unit if none of its direct children
     * is a unit and it is either typed as a unit, or typed as a model
     * and placed directly in a force.
     * @param source the source selections
     * @param includeChildren true to include all descendants
     * @param result the destination list
     */
    private void collectUnitSelections(Collection<Selection> source,
            boolean includeChildren, List<Selection> result) {
        List<Selection> children;
        for (Selection selection : source) {
            if (includeChildren) {
                this.collectUnitSelections(selection.getSelections(),
                        includeChildren, result);
            }
            // A selection whose direct children include a unit is not a unit itself, so only the
            // innermost unit-like selections are counted.
            children = new ArrayList<>();
            this.collectUnitSelections(selection.getSelections(), false,
                    children);
            // A model counts as a unit only when placed directly in a force.
            if (children.isEmpty() && (SelectionEntry.Type.UNIT.getId()
                    .equals(selection.getType())
                    || SelectionEntry.Type.MODEL.getId()
                            .equals(selection.getType())
                    && this.isRootSelection(selection))) {
                result.add(selection);
            }
        }
    }

    /**
     * Gets the top-level selections of each force in a roster.
     * Does not add selections of nested forces separately.
     * @return a list of selections incorporating every force of
     * a roster
     */
    private List<Selection> getAllSelections() {
        List<Selection> result = new ArrayList<>(64);
        for (Force force : this.getAllForces()) {
            result.addAll(this.getForceSelections(force, false));
        }
        return result;
    }

    /**
     * Collects descendant selections in a list.
     * @param source the source selection
     * @param destination the target for collecting descendants
     * @return the destination list with all descendants of the source
     * added, not including the source
     */
    private List<Selection> collectDescendantSelections(Selection source,
            List<Selection> destination) {
        destination.addAll(source.getSelections());
        for (Selection child : source.getSelections()) {
            this.collectDescendantSelections(child, destination);
        }
        return destination;
    }

    /**
     * Recursively collects all child categories of all
     * nested forces.
     * Keeps only the first category found for each entry Id.
     * @param source the source force
     * @param destination the target map for collecting categories
     * until processing is complete
     */
    private void collectCategories(Force source,
            HashMap<String, Category> destination) {
        Category category;
        for (Iterator<Category> I = source.getCategories().iterator();
                I.hasNext();) {
            category = I.next();
            if (destination.containsKey(category.getEntryId())) {
                continue;
            }
            destination.put(category.getEntryId(), category);
        }
        for (Force child : source.getForces()) {
            this.collectCategories(child, destination);
        }
    }

    /**
     * Gets the selections directly descending from a parent
     * selection.
     * @param parent the parent selection
     * @return the selections directly descending from
     * the parent selection
     */
    private List<Selection> getChildSelections(BaseSelectionParent parent) {
        return new ArrayList<>(parent.getSelections());
    }

    /**
     * Gets the selections whose primary category matches a category.
     * @param category the category to test
     * @param shared true to include selections held
     * in nested forces
     * @return the selections contributing to a category
     */
    private List<Selection> getCategorySelections(Category category,
            boolean shared) {
        List<Selection> source;
        Force force;
        BaseSelectionParent categoryParent = category.getParent();
        if (categoryParent instanceof Force) {
            force = (Force) categoryParent;
            source = this.getForceSelections(force, shared);
            ArrayList<Selection> result = new ArrayList<>();
            this.collectSelectionsByCategoryId(source, category.getEntryId(),
                    true, false, result);
            return result;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Gets the top-level selections of a force.
     * @param source the source force
     * @param shared true to include selections held
     * in nested forces
     * @return the selections held by a force
     */
    private List<Selection> getForceSelections(Force source, boolean shared) {
        List<Selection> result = new ArrayList<>();

        result.addAll(source.getSelections());
        if (shared) {
            for (Force force : source.getForces()) {
                result.addAll(this.getForceSelections(force, shared));
            }
        }
        return result;
    }

    /**
     * Performs initialization steps on a newly added force.
     * Builds a force catalogue and registers the catalogue builder
     * for the force.
     * @param force the force
     * @param gameSystem the game system for the force
     * @param catalogue the catalogue for the roster Force
     * @param parentCatalogues the catalogues passed to the builder
     * @param favourites the favourite selections for the Force
     * @param errors the log to add data load errors to
     */
    private void initForce(Force force, GameSystem gameSystem,
            Catalogue catalogue, Map<String, Catalogue> parentCatalogues,
            List<Selection> favourites, List<ErrorEntry> errors) {
        // Favourites are added and reparented to the force before its catalogue is built.
        force.getFavourites().addAll(favourites);
        this.relinkFavourites(force);
        CatalogueBuilder catalogueManager = new CatalogueBuilder(
                this.getDataFactory(), this.getLogger(), this.getOptions());
        // The game system is copied for each force so builders do not share the same instance.
        errors.addAll(catalogueManager.buildCatalogue(gameSystem.copy(true, false),
                catalogue, parentCatalogues, force.getEntryId(),
                this.isValidateData()));
        // The heading is inserted at index 0 of the whole log, so any earlier errors also trigger
        // it and it precedes them.
        if (errors.size() > 0) {
            errors.add(0, new ErrorEntry(catalogue,
                    "The catalogue data file is invalid:"));
        }
        // Both maps are kept in step so a builder and its force can be found from either side.
        this.catalogueManagerByForce.put(force, catalogueManager);
        this.forceByCatalogueManager.put(catalogueManager, force);
    }

    /**
     * Adds a cost limit to the roster.
     * @param cost the cost to add.
     */
    private void addCostLimit(Cost cost) {
        this.roster.getCostLimits().add(cost);
    }

    /**
     * Gets a Favourite by selection Id.
     * Only valid favourites are considered.
     * @param builder the catalogue builder to use
     * @param force the parent Force
     * @param id the selection Id
     * @return the favourite with the Id, or null if no favourite
     * can be found
     */
    private Selection getFavourite(CatalogueBuilder builder,
            Force force, String id) {
        this.validateCall("getFavourite", force, id);

        for (Selection selection : this.getValidFavourites(builder, force)) {
            if (selection.getId().equals(id)) {
                return selection;
            }
        }
        return null;
    }

    /**
     * Gets sibling selections of a selection.
     * Return may be empty.
     * @param source the source selection
     * @return the selections of the source's parent,
     * including the source
     */
    private List<Selection> getSiblingSelections(Selection source) {
        BaseSelectionParent parent = source.getParent();
        if (parent instanceof BaseSelectionParent) {
            return parent.getSelections();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Adds a child force under an existing force and performs
     * initialization steps.
     * @param parent the parent force
     * @param child the child force
     * @param gameSystem the game system for the child force
     * @param catalogue the catalogue for the child force
     * @param parentCatalogues the catalogues passed to the builder
     * @param favourites the Selections to add as Favourites
     * @param errors the log to add data load errors to
     */
    private void addChildForce(Force parent, Force child,
            GameSystem gameSystem, Catalogue catalogue,
            Map<String, Catalogue> parentCatalogues,
            List<Selection> favourites, List<ErrorEntry> errors) {
        parent.getForces().add(child);
        this.registerForce(child, parent);
        this.initForce(child, gameSystem, catalogue, parentCatalogues,
                favourites, errors);
    }

    /**
     * Gets the target of a filtered query.
     * @param catalogueManager the catalogue builder to use
     * if forceScope is false
     * @param forceScope true to search every loaded catalogue builder
     * @param filter the filter to search
     * @return the corresponding query target, or null
     * if no target can be found
     */
    private IFilteredQueryChild findQueryChild(CatalogueBuilder catalogueManager,
            boolean forceScope, BaseFilteredQuery filter) {
        if (forceScope) {
            for (CatalogueBuilder manager : this.getCatalogueManagers()) {
                IFilteredQueryChild result = manager.resolveChild(filter);
                if (result != null) {
                    return result;
                }
            }
            return null;
        }
        return catalogueManager.resolveChild(filter);
    }

    /**
     * Sets the parent of a Category.
     * @param category the category
     * @param parent the parent force to set
     */
    private void setCategoryParent(Category category, Force parent) {
        category.setParent(parent);
    }

    /**
     * Adds a root force and any child forces
     * to a roster and builds its catalogue.
     * @param force the root force to add
     * @param gameSystem the game system for the force
     * @param catalogue the roster Force catalogue
     * @param catalogues the catalogues passed to the builder
     * @param favourites a list of selections to add as Favourites
     * @param errors the log to add data load errors to
     */
    private void addRootForce(Force force, GameSystem gameSystem,
            Catalogue catalogue, Map<String, Catalogue> catalogues,
            List<Selection> favourites, List<ErrorEntry> errors) {
        this.roster.getForces().add(force);
        this.registerForce(force, this.roster);
        this.initForce(force, gameSystem, catalogue, catalogues,
                favourites, errors);
    }

    /**
     * Gets the Force referenced by a catalogue manager.
     * @param catalogueManager the source catalogue manager
     * @return the corresponding Force, or null if
     * the catalogue manager does not correspond to any Force
     */
    private Force getForceByCatalogueManager(CatalogueBuilder catalogueManager) {
        return this.forceByCatalogueManager.get(catalogueManager);
    }

    /**
     * Sets the parent of a Selection and its descendants.
     * @param selection the root selection
     * @param parent the parent to set
     */
    private void setSelectionParentRecursive(Selection selection,
            BaseSelectable parent) {
        selection.setParent(parent);
        for (Selection child : selection.getSelections()) {
            this.setSelectionParentRecursive(child, selection);
        }
    }

    /**
     * Sets the parent of selections held in the
     * favourites of a force.
     * @param force the force
     */
    private void relinkFavourites(Force force) {
        for (Selection favourite : force.getFavourites()) {
            this.setSelectionParentRecursive(favourite, force);
        }
    }

    /**
     * Applies a modifier if its conditions are satisfied
     * and it repeats at least once.
     * @param catalogueManager the catalogue builder to use
     * @param parent the parent of the modifiable element
     * @param source the original element prior to modification
     * @param instance the target data instance
     * @param modifier the modifier to apply
     * @param parentRepeats the repeat count of the enclosing group
     * @param applied true to collect applied modifiers or conditions
     * @param outApplied the destination of collected modifiers
     * @param outApplied2 the destination of collected conditions
     * @param outRepeats the destination of collected repeats
     * @param shared true to evaluate shared queries
     * @param includeChildren passed through; currently unused
     */
    private <T extends BaseModifyableData> void applyModifier(
            CatalogueBuilder catalogueManager, BaseSelectable parent,
            T source, T instance, Modifier modifier,
            int parentRepeats, boolean applied, List<Modifier> outApplied,
            List<Condition> outApplied2, List<Repeat> outRepeats,
            boolean shared, boolean includeChildren) {
        // Conditions are evaluated against the unmodified source, not the instance being changed,
        // so earlier modifiers in the same pass do not affect later conditions.
        if (!this.checkModifierConditions(catalogueManager, parent, source,
                modifier, applied, outApplied2, shared, includeChildren)) {
            return;
        }
        // Repeats multiply down the group nesting: a group that repeats 2 times containing a
        // modifier that repeats 3 times applies it 6 times.
        int repeats = this.calculateRepeats(catalogueManager, parent, source,
                modifier, applied, outRepeats, shared, includeChildren)
                * parentRepeats;
        // Zero repeats means no repeat matched, so the modifier is skipped entirely and is not
        // reported as applied.
        if (repeats <= 0) {
            return;
        }
        catalogueManager.applyModifier(instance, modifier, repeats);
        if (applied) {
            outApplied.add(modifier);
        }
    }

    /**
     * Indexes a force and its descendants and sets their parents.
     * @param force the force to manage
     * @param parent the force parent
     */
    private void registerForce(Force force, BaseRosterElement parent) {
        // The force is indexed before its parent, categories, selections and child forces are set.
        this.forcesById.put(force.getId(), force);
        force.setParent(parent);
        for (Category category : force.getCategories()) {
            this.setCategoryParent(category, force);
        }
        for (Selection selection : force.getSelections()) {
            this.registerSelection(selection, force);
        }
        for (Force child : force.getForces()) {
            this.registerForce(child, force);
        }
    }

    /**
     * Applies a modifier group if its conditions are satisfied.
     * @param catalogueManager the catalogue builder to use
     * @param parent the group parent
     * @param source the original element prior to modification
     * @param instance the target data instance
     * @param group the group to apply
     * @param parentRepeats the repeat count of the enclosing group
     * @param applied true to collect applied modifiers and conditions
     * @param outApplied the destination list for applied modifiers.
     * This list is not used if applied is false.
     * @param outApplied2 the destination list for applied conditions
     * @param outRepeats the destination list for repeats
     * @param shared true to evaluate shared queries
     * @param includeChildren passed through; currently unused
     */
    private <T extends BaseModifyableData> void applyModifierGroup(
            CatalogueBuilder catalogueManager, BaseSelectable parent,
            T source, T instance,
            ModifierGroup group, int parentRepeats,
            boolean applied, List<Modifier> outApplied,
            List<Condition> outApplied2, List<Repeat> outRepeats,
            boolean shared, boolean includeChildren) {
        // If the group's own conditions fail, none of its modifiers or nested groups are
        // considered.
        if (!this.checkModifierConditions(catalogueManager, parent, source,
                group, applied, outApplied2, shared, includeChildren)) {
            return;
        }
        int repeats = this.calculateRepeats(catalogueManager, parent, source,
                group, applied, outRepeats, shared, includeChildren)
                * parentRepeats;
        if (repeats <= 0) {
            return;
        }
        for (Modifier modifier : group.getModifiers()) {
            this.applyModifier(catalogueManager, parent, source, instance,
                    modifier, repeats, applied, outApplied, outApplied2,
                    outRepeats, shared, includeChildren);
        }
        // Nested groups receive this group's repeat count, so the multiplication compounds at
        // every level.
        for (ModifierGroup childGroup : group.getModifierGroups()) {
            this.applyModifierGroup(catalogueManager, parent, source, instance,
                    childGroup, repeats, applied, outApplied, outApplied2,
                    outRepeats, shared, includeChildren);
        }
    }

    /**
     * Recursively collects all child forces of a force.
     * @param source the source force
     * @param destination the target list for collecting forces
     * @return the destination list
     */
    private List<Force> collectChildForces(Force source,
            List<Force> destination) {
        destination.addAll(source.getForces());
        for (Force child : source.getForces()) {
            this.collectChildForces(child, destination);
        }
        return destination;
    }

    /**
     * Creates an index of forces and selections
     * by Id and logs the index sizes and time taken.
     */
    private void buildIndexes() {
        ElapsedTimer timer = new ElapsedTimer();
        // The indexes are rebuilt from scratch, so any earlier registrations are discarded.
        this.forcesById = new HashMap<>(50);
        this.selectionsById = new HashMap<>(1000);
        for (Force force : this.roster.getForces()) {
            this.registerForce(force, this.roster);
        }
        Printer logger = this.getLogger();
        logger.println("++ Force index size: " + this.forcesById.size());
        logger.println("++ Selection index size: "
                + this.selectionsById.size());
        this.getLogger().println("++ Index total: " + timer.getElapsedTime());
    }

    /**
     * Gets forces children of a parent element.
     * @param catalogueManager the catalogue manager
     * @param parent the parent element; a roster or force
     * @param filter the target entry type to filter;
     * ANY to match any target
     * @param shared true to evaluate shared queries
     * @param includeChildren true to compare entries
     * against the entire descendant tree
     * @return the matching child forces of the parent
     */
    private List<Force> getForcesOf(CatalogueBuilder catalogueManager,
            BaseRosterElement parent, IFilteredQueryChild filter,
            boolean shared, boolean includeChildren) {
        List<Force> source;
        if (parent instanceof Roster) {
            source = this.roster.getForces();
        } else if (parent instanceof Force) {
            source = ((Force) parent).getForces();
        } else {
            throw new IllegalArgumentException("getForces: parent is "
                    + parent.getClass().getSimpleName());
        }
        // An empty force list is returned directly, not a copy.
        if (source.isEmpty()) {
            return source;
        }
        return this.filterForces(catalogueManager, source, filter, shared,
                includeChildren);
    }

    /**
     * Indexes a selection and sets its parent.
     * Recurses through the selection tree.
     * @param selection the selection to manage
     * @param parent the selection parent
     */
    private void registerSelection(Selection selection,
            BaseSelectable parent) {
        this.selectionsById.put(selection.getId(), selection);
        selection.setParent(parent);
        for (Selection child : selection.getSelections()) {
            this.registerSelection(child, selection);
        }
    }

    /**
     * Lists of forces for a specific catalogue.
     * @param catalogue the source catalogue
     * @return a list of forces bound to the catalogue
     */
    private List<Force> getForcesForCatalogue(Catalogue catalogue) {
        List<Force> result = new ArrayList<>();
        for (Force force : this.getAllForces()) {
            if (force.getCatalogueId().equals(catalogue.getId())) {
                result.add(force);
            }
        }
        return result;
    }

    /**
     * Recursive descent through a force tree.
     * @param source the source force
     * @param destination the destination list
     */
    private void collectForceTree(Force source, List<Force> destination) {
        destination.add(source);
        for (Force child : source.getForces()) {
            this.collectForceTree(child, destination);
        }
    }

    /**
     * Determines if an entry can be edited.
     * If the entry is part of a group, then it is editable.
     * Otherwise it is not editable if the current count equals
     * both the minimum and the maximum.
     * @param builder the catalogue builder to use
     * @param selectable the parent or possible parent of the entry
     * @param entry the entry to consider
     * @return true if the allocation of the entry can be changed
     */
    private boolean isEntryEditable(CatalogueBuilder builder, BaseSelectable selectable,
            SelectionEntry entry) {
        if (selectable == null) {
            return true;
        }
        // Entries in a group are always editable.
        if (builder.isInGroup(entry)) {
            return true;
        }
        int selected = this.countMatchingSelections(builder, selectable, entry,
                false, false, false);
        int min = builder.getMinSelections(entry, selected);
        int max = builder.getMaxSelections(entry, selected);

        // For a selection parent the count is adjusted by its effective count before comparing
        // with min and max computed from the raw count.
        if (selectable instanceof Selection) {
            selected = RosterTextUtils.effectiveCount((Selection) selectable,
                    entry, selected);
        }
        // An entry is locked only when its count equals both the minimum and maximum.
        return selected != min || selected != max;
    }

    /**
     * Gets the number of matching forces.
     * @param builder the catalogue builder to use
     * @param parent the force to count from;
     * roster to test every force
     * @param filter the target entry to filter
     * @param shared true to match against shared Ids
     * @param includeChildren true to include all descendants
     * @return the number of matching forces
     */
    private int countForces(CatalogueBuilder builder,
            BaseRosterElement parent, IFilteredQueryChild filter,
            boolean shared, boolean includeChildren) {
        return this.getForcesOf(builder, parent, filter, shared,
                includeChildren).size();
    }

    /**
     * Determines if a Favourite is valid.
     * Every entry Id and entry group Id in the Favourite and its
     * descendants must be found by the catalogue builder.
     * @param builder the catalogue builder to use
     * @param selection the root selection to test
     * @return true if the Favourite selection is valid; false otherwise
     */
    private boolean isFavouriteValid(CatalogueBuilder builder,
            Selection selection) {
        // The root is checked first; the loop below checks it again along with every descendant.
        if (builder.findSelectionEntry(selection.getEntryId()) == null) {
            return false;
        }
        for (Selection selectionNode : this.getSelectionTree(selection)) {
            if (builder.findSelectionEntry(selectionNode.getEntryId()) == null) {
                return false;
            } else if (!RosterTextUtils.isEmpty(selectionNode.getEntryGroupId())) {
                if (builder.findSelectionEntryGroup(selectionNode.
                        getEntryGroupId()) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Determines if two entries are equivalent.
     * A shared comparison entry is matched by the shared entry Id.
     */
    private boolean isSameEntry(BaseSelectionEntry selectionEntry,
            BaseSelectionEntry comparisonEntry) {
        // For a shared comparison entry the selection entry's shared Id must equal the comparison
        // Id; an empty shared Id never matches.
        if (comparisonEntry.isShared()) {
            return !RosterTextUtils.isEmpty(selectionEntry.getSharedEntryId())
                    && selectionEntry.getSharedEntryId().
                            equals(comparisonEntry.getId());
        }
        return selectionEntry.getId().equals(comparisonEntry.getId());
    }

    /**
     * Calculates the number of repetitions for a modifier.
     * Uses the total of matching repetitions.
     * @param catalogueManager the catalogue builder to use
     * @param parent the parent of the source
     * @param source the data instance prior to modification
     * @param modifier the modifier or modifier group to apply
     * @param applied true to collect applied repeats
     * @param outRepeats the destination for applied repeats
     * @param shared passed through to the query evaluation
     * @param includeChildren currently unused
     * @return the required number of repetitions.
     * If no repetitions are specified, returns 1;
     * if no repetitions apply, returns 0
     */
    private int calculateRepeats(CatalogueBuilder catalogueManager,
            BaseRosterElement parent, BaseModifyableData source,
            BaseModifier modifier, boolean applied, List<Repeat> outRepeats,
            boolean shared, boolean includeChildren) {
        int total;
        double increment;
        int iCount;
        IQueryScope scope;
        BaseRosterElement scopeObject;

        // With no repeats the modifier applies exactly once; an empty repeat list is not the same
        // as repeats that all fail, which yields 0.
        if (modifier.getRepeats().isEmpty()) {
            return 1;
        }
        double left, right;

        total = 0;
        for (Repeat repeats : modifier.getRepeats()) {
            scope = catalogueManager.resolveScope(source, repeats);
            if (scope == null) {
                continue;
            }
            scopeObject = this.resolveScopeElement(catalogueManager, parent,
                    source, scope);
            if (scopeObject == null) {
                continue;
            }
            right = this.getQueryNumber(catalogueManager, source, repeats,
                    scopeObject, shared);
            if (Double.isNaN(right)) {
                continue;
            }
            // A zero divisor is skipped so the division below never yields infinity; a repeat with
            // a zero value contributes nothing.
            if (right == 0) {
                continue;
            }
            left = this.getQueryValue(catalogueManager, source, repeats,
                    scopeObject, false, shared);
            if (Double.isNaN(left)) {
                continue;
            }
            // A zero left value would only give zero repetitions, so it is skipped before
            // dividing.
            if (left == 0) {
                continue;
            }
            // Repeat count is left divided by right, rounded per the repeat, then multiplied by
            // the repeat's own count. For example left 25, right 10 gives 2.5, so 3 when rounding
            // up or 2 when rounding down; with a repeat count of 2 that adds 6 or 4 to the total.
            increment = left / right;
            if (repeats.isRoundUp()) {
                iCount = (int) Math.ceil(increment);
            } else {
                iCount = (int) Math.floor(increment);
            }
            iCount *= repeats.getRepeats();
            // Negative or zero counts are dropped, so the total never decreases and only positive
            // repeats are reported.
            if (iCount <= 0) {
                continue;
            }
            if (applied) {
                outRepeats.add(repeats);
            }
            total += iCount;
        }
        return total;
    }

    /**
     * Tests for a match against a filter.
     * @param builder the catalogue builder to use
     * @param source the value to match
     * @param filter the target to match
     * @param shared not used
     * @return true if the source matches the filter
     */
    private boolean matchesChild(CatalogueBuilder builder, BaseSelectable source,
            IFilteredQueryChild filter, boolean shared) {
        // ANY matches every source.
        if (filter == BaseFilteredQuery.Child.ANY) {
            return true;
        }

        if (source instanceof Selection) {
            if (filter instanceof SelectionEntry) {
                return this.isSameEntry(builder.findSelectionEntry(
                        source.getEntryId()), (SelectionEntry) filter);
            } else if (filter instanceof SelectionEntryGroup) {
                SelectionEntryGroup comparisonEntry;
                List<SelectionEntryGroup> parentEntries;

                parentEntries = builder.getGroupAncestors(
                        builder.findSelectionEntry(source.getEntryId()));
                comparisonEntry = (SelectionEntryGroup) filter;
                for (SelectionEntryGroup selectionEntry : parentEntries) {
                    if (this.isSameEntry(selectionEntry, comparisonEntry)) {
                        return true;
                    }
                }

                return false;
            } else if (filter instanceof SelectionEntry.Type) {
                Selection selection = (Selection) source;

                if (RosterTextUtils.isEmpty(selection.getType())) {
                    return false;
                }
                return selection.getType().equals(filter.getId());
            }
        }
        // Category entries match a category by its entry Id or a selection by any of its
        // categories.
        if (filter instanceof CategoryEntry) {
            if (source instanceof Category) {
                return source.getEntryId().equals(filter.getId());
            }
            if (source instanceof Selection) {
                for (Category category : ((Selection) source).getCategories()) {
                    if (category.getEntryId().equals(filter.getId())) {
                        return true;
                    }
                }
            }
        } else if (source instanceof Force && filter instanceof ForceEntry) {
            return source.getEntryId().equals(filter.getId());
        } else if (source instanceof Force && filter instanceof Catalogue) {
            return ((Force) source).getCatalogueId().equals(filter.getId());
        }
        return false;
    }

    /**
     * Finds the category corresponding to a specified category entry.
     * Looks up the category in the force of the source
     * unless the source is itself a category.
     * @param parent the source parent; a Category, Selection, or Force
     * @param filter the category entry
     * @return the category corresponding to the required category
     * entry Id, or null if no Category can be found
     */
    private Category findCategoryForEntry(BaseRosterElement parent,
            CategoryEntry filter) {
        if (parent instanceof Category) {
            Category category = (Category) parent;

            if (category.getEntryId().equals(filter.getId())) {
                return category;
            } else {
                return null;
            }
        }
        return this.getCategoryByEntryId(this.getForceOf(parent),
                filter.getId());
    }

    /**
     * Finds the ancestor Force corresponding to a specific force entry.
     * @param source the source child Force or Selection
     * @param filter the force entry Id to match
     * @return the ancestor Force for the source element, or null
     */
    private Force findAncestorForce(BaseRosterElement source,
            ForceEntry filter) {
        Force force = this.getForceOf(source);

        while (force != null) {
            if (force.getEntryId().equals(filter.getId())) {
                return force;
            }
            BaseRosterElement parent = force.getParent();

            if (parent instanceof Force) {
                force = (Force) parent;
                continue;
            }
            force = null;
        }
        return null;
    }

    /**
     * Determines if a selection is relevant in the current context.
     * @param catalogueManager the catalogue builder to use
     * @param source the selection to test
     * @return true if the selection should be processed;
     * false if the selection can be safely ignored
     */
    private boolean isRelevantSelection(CatalogueBuilder catalogueManager,
            Selection source) {
        // Before all catalogues are ready, or with no builder, everything is treated as relevant.
        if (catalogueManager == null || !this.areAllCataloguesReady()
                || this.forceByCatalogueManager.isEmpty()) {
            return true;
        }
        for (Selection selection : source.getSelections()) {
            if (this.isRelevantSelection(catalogueManager, selection)) {
                return true;
            }
        }
        /*- Group members are always relevant. -*/
        if (!RosterTextUtils.isEmpty(source.getEntryGroupId())) {
            return true;
        }
        /*- Selections with a positive cost are relevant. -*/
        for (Cost cost : source.getCosts()) {
            if (cost.getValue() > 0) {
                return true;
            }
        }
        // Remaining selections are relevant only if their entry can still be edited under their
        // parent.
        return this.isEditable(source.getParent(),
                catalogueManager.findSelectionEntry(source.getEntryId()));
    }

    /**
     * Finds the ancestor selection corresponding to a specific selection entry.
     * @param source the source child selection
     * @param filter the selection entry Id to match
     * @return the ancestor selection for the source element
     */
    private Selection findAncestorSelection(Selection source,
            SelectionEntry filter) {
        // The source itself is tested before its ancestors.
        do {
            if (source.getEntryId().equals(filter.getId())) {
                return source;
            }
            source = this.getParentSelection(source);
        } while (source != null);
        return null;
    }

    /**
     * Checks if a condition is satisfied and
     * returns the result of the evaluation.
     * @param catalogueManager the catalogue builder to use
     * @param parent the parent of the source element
     * @param source the original element prior to modification
     * @param condition the condition to check
     * @param shared passed through to the query evaluation
     * @param includeChildren currently unused
     * @return true if the condition is null or satisfied
     */
    private boolean checkCondition(CatalogueBuilder catalogueManager,
            BaseSelectable parent, BaseModifyableData source,
            Condition condition, boolean shared, boolean includeChildren) {
        BaseRosterElement scopeObject;
        List<BaseSelectable> scopeObjects;
        double left, right;

        // A null condition counts as satisfied.
        if (condition == null) {
            return true;
        }

        // An unresolvable scope makes the condition fail rather than pass.
        IQueryScope scope = catalogueManager.resolveScope(source, condition);
        if (scope == null) {
            return false;
        }
        Condition.Type type = Condition.Type.fromId(condition.getType());

        if (type == Condition.Type.INSTANCE_OF
                || type == Condition.Type.NOT_INSTANCE_OF) {
            // Instance-of tests are never satisfied at roster scope.
            if (scope == BaseQuery.Scope.ROSTER) {
                return false;
            }
            IFilteredQueryChild filter = this.findQueryChild(catalogueManager,
                    false, condition);
            if (filter == null) {
                return false;
            }
            // Ancestor scope tests every force and selection on the path from the parent up to the
            // roster.
            if (scope == BaseQuery.Scope.ANCESTOR) {
                scopeObjects = new ArrayList<>(this.getPathToRoot(parent,
                        true, true));
            } else {
                scopeObject = this.resolveScopeElement(catalogueManager, parent,
                        source, scope);
                if (!(scopeObject instanceof BaseSelectable)) {
                    return false;
                }
                scopeObjects = Collections.singletonList(
                        (BaseSelectable) scopeObject);
            }

            if (type == Condition.Type.INSTANCE_OF) {
                for (BaseSelectable object : scopeObjects) {
                    if (this.matchesChild(catalogueManager, object, filter,
                            condition.isShared())) {
                        return true;
                    }
                }
            } else if (type == Condition.Type.NOT_INSTANCE_OF) {
                // Not-instance-of holds only if no scope object matches; with no scope objects at
                // all it is true.
                boolean result = true;

                for (BaseSelectable object : scopeObjects) {
                    result &= !this.matchesChild(catalogueManager, object, filter,
                            condition.isShared());
                    if (!result) {
                        break;
                    }
                }
                return result;
            }
            return false;
        }

        scopeObject = this.resolveScopeElement(catalogueManager, parent,
                source, scope);
        if (scopeObject == null) {
            return false;
        }
        // The right-hand number is computed before the left value, and either being NaN fails the
        // condition.
        right = this.getQueryNumber(catalogueManager, source, condition,
                scopeObject, shared);
        if (Double.isNaN(right)) {
            return false;
        }
        left = this.getQueryValue(catalogueManager, source, condition,
                scopeObject, false, shared);
        if (Double.isNaN(left)) {
            return false;
        }

        // Comparisons are on doubles, so EQUAL_TO needs an exact match; unknown types fail.
        switch (type) {
            case EQUAL_TO:
                return left == right;
            case NOT_EQUAL_TO:
                return left != right;
            case GREATER_THAN:
                return left > right;
            case LESS_THAN:
                return left < right;
            case AT_LEAST:
                return left >= right;
            case AT_MOST:
                return left <= right;
            default:
                return false;
        }
    }

    /**
     * Gets the path from the root to an element.
     * The reverse of {@link #getPathToRoot}.
     * @param source the source element
     * @param includeForces true to include forces
     * @param includeSelections true to include selections
     * @return the included ancestors of the source element and the
     * element itself, in order from parent to child
     */
    public List<BaseSelectionParent> getPathFromRoot(BaseSelectable source,
            boolean includeForces, boolean includeSelections) {
        this.validateCall("getPathFromRoot", source);
        List<BaseSelectionParent> result = this.getPathToRoot(source,
                includeForces, includeSelections);
        Collections.reverse(result);
        return result;
    }

    public List<Selection> removeFavourite(Selection favourite) {
        this.validateCall("removeFavourite", favourite);

        Catalogue catalogue = this.getCatalogueManagerForSelectable(
                favourite).getCatalogue();
        List<Selection> selections = new ArrayList<>();
        Selection s;
        for (Force force : this.getForcesForCatalogue(catalogue)) {
            s = this.getFavourite(this.getCatalogueManagerForForce(force),
                    force, favourite.getId());
            if (s == null) {
                continue;
            }
            selections.add(s);
            force.getFavourites().remove(s);
            this.unregisterSelection(s);
        }
        return selections;
    }

    /**
     * Gets the path to the root of an element.
     * The element is the first item in the list if it is included.
     * @param source the source element
     * @param includeForces true to include forces
     * @param includeSelections true to include selections
     * @return the included ancestors of the source element and the
     * element itself, in order from child to parent
     */
    public List<BaseSelectionParent> getPathToRoot(BaseSelectable source,
            boolean includeForces, boolean includeSelections) {
        this.validateCall("getPathToRoot", source);
        List<BaseSelectionParent> result = new ArrayList<>();
        BaseRosterElement node = source;
        boolean root = false;

        // The loop stops only on reaching a roster, so every element needs a parent chain ending
        // at a roster.
        do {
            if (node instanceof Roster) {
                root = true;
            } else {
                if (includeSelections && node instanceof Selection) {
                    result.add((Selection) node);
                } else if (includeForces && node instanceof Force) {
                    result.add((Force) node);
                }
                node = node.getParent();
            }
        } while (!root);
        return result;
    }

    protected final PerformanceStats getOptions() {
        return options;
    }

    protected final Platform getDataFactory() {
        return this.dataFactory;
    }

    protected boolean unregisterForceFrom(Force source,
            Force unregister) {
        boolean result = source.getForces().remove(unregister);
        this.unregisterForce(unregister);
        return result;
    }

    public List<Selection> filterRelevantSelections(List<Selection> source) {
        this.validateCall("filterReleventSelections", source);
        List<Selection> result = new ArrayList<>();
        CatalogueBuilder catalogueManager;

        for (Selection selection : source) {
            catalogueManager = this.getCatalogueManagerForSelectable(selection);
            if (this.isRelevantSelection(catalogueManager, selection)) {
                result.add(selection);
            }
        }
        return result;
    }

    public Category getPrimaryRootCategory(Selection source) {
        this.validateCall("getPrimaryRootCategory", source);
        return this.findPrimaryCategory(this.getRootSelection(source));
    }

    protected boolean removeRootForce(Force source) {
        boolean result = this.roster.getForces().remove(source);
        this.unregisterForce(source);
        return result;
    }

    public Publication getPublication(BaseSelectable source) {
        this.validateCall("getPublication(BaseSelectable)", source);
        return this.findPublication(source, false);
    }

    protected boolean removeSubSelection(BaseSelectionParent parent,
            Selection selection) {
        boolean result = parent.getSelections().remove(selection);
        this.unregisterSelection(selection);
        return result;
    }

    public Publication getPublicationForInfo(BaseSelectable source,
            BaseInfo info) {
        this.validateCall("getPublication(BaseSelectable, BaseInfo)",
                info);
        Publication result = null;
        if (!RosterTextUtils.isEmpty(info.getPublicationId())) {
            result = this.findPublicationById(this.getForceOf(source),
                    info.getPublicationId());
        } else {
            if (!RosterTextUtils.isEmpty(info.getPage())) {
                result = this.findPublication(source, true);
            }
        }
        return result;
    }

    /**
     * Gets a reference to the object defined by a query scope.
     * @param catalogueManager the catalogue manager to use
     * @param parent the original parent
     * @param source the original data instance
     * @param query the query scope
     * @return the element matching the scope binding, or null
     */
    protected BaseRosterElement resolveScopeElement(
            CatalogueBuilder catalogueManager, BaseRosterElement parent,
            BaseModifyableData source, IQueryScope query) {
        if (query == null) {
            return null;
        }
        // Enum scopes are first turned into an entry or a direct element; entry scopes skip
        // straight to the ancestor lookups below.
        if (!(query instanceof BaseEntry)) {
            if (query == BaseQuery.Scope.SELF) {
                if (source instanceof IQueryScope) {
                    query = (IQueryScope) source;
                } else {
                    query = null;
                }
            } else if (query == BaseQuery.Scope.PARENT) {
                // A roster parent has no parent scope.
                if (parent instanceof Roster) {
                    return null;
                }
                query = catalogueManager.getScopeParent(source);
            } else if (query == BaseQuery.Scope.PRIMARY_CATEGORY
                    && parent instanceof Selection) {
                return this.getPrimaryRootCategory((Selection) parent);
            } else if (query == BaseQuery.Scope.FORCE
                    || query == BaseQuery.Scope.PRIMARY_CATALOGUE) {
                return this.getForceOf(parent);
            } else if (query == BaseQuery.Scope.ROSTER) {
                return this.roster;
            } else {
                query = null;
            }
        }
        if (query == null) {
            return null;
        }
        // Entry scopes resolve to the nearest ancestor selection, category or force with that
        // entry Id.
        if (parent instanceof Selection
                && query instanceof SelectionEntry) {
            return this.findAncestorSelection((Selection) parent,
                    (SelectionEntry) query);
        } else if (query instanceof CategoryEntry) {
            return this.findCategoryForEntry(parent, (CategoryEntry) query);
        } else if (query instanceof ForceEntry) {
            return this.findAncestorForce(parent,
                    (ForceEntry) query);
        }
        return null;
    }

    public void setValidateData(boolean validateData) {
        this.validateData = validateData;
    }

    /**
     * Gets the number assigned to a query.
     * If the query is not percentage-based, returns the value itself.
     * If the query is percentage-based, interprets the value as the
     * percentage value to use and returns the scaled value.
     * @param catalogueManager the catalogue builder to use
     * @param source the original data instance
     * @param query the query whose number to get
     * @param target the parent of the queried value
     * @param shared passed through to the query evaluation
     * @return the number specified by the query or calculated
     * from the percentage of an alternative base value, or NaN
     * if no value can be determined
     */
    protected double getQueryNumber(CatalogueBuilder catalogueManager,
            BaseModifyableData source, BaseQuery query,
            BaseRosterElement target, boolean shared) {
        // Percentage queries scale a base value taken with roster set to true, which uses the ANY
        // filter and roster cost limits for limit types.
        if (!query.isPercentValue()) {
            return query.getValue();
        }
        double left = this.getQueryValue(catalogueManager, source, query,
                target, true, shared);
        if (Double.isNaN(left)) {
            return Double.NaN;
        }
        return left * query.getValue() / 100d;
    }

    public void setRoster(Roster roster) {
        RosterTextUtils.requireNonNullParams("setRoster", roster);
        // State, including catalogue builders, is reset before the new roster is installed.
        this.clearState();
        this.roster = roster;
        this.loaded = true;
        this.buildIndexes();
    }

    /**
     * Gets the quantity matching the selected Field of a query.
     * @param catalogueManager the catalogue manager to use
     * @param source the source data instance
     * @param query the Query to get the value from
     * @param target the target of the Query
     * @param roster true to match any child and to use roster cost limits
     * for limit cost types
     * @param shared not used
     * @return the result of the query; NaN if the data can't be interpreted
     */
    protected double getQueryValue(CatalogueBuilder catalogueManager,
            BaseModifyableData source, BaseQuery query,
            BaseRosterElement target, boolean roster, boolean shared) {
        double right = Double.NaN;
        IQueryField field;

        if (target == null) {
            return Double.NaN;
        }
        IFilteredQueryChild filter;
        // When roster is true every child matches; a constraint filters by its own source entry;
        // other filtered queries resolve their child, searching all catalogues only when the
        // target is the roster.
        if (roster) {
            filter = BaseFilteredQuery.Child.ANY;
        } else if (query instanceof Constraint) {
            filter = (BaseEntry) source;
        } else if (query instanceof BaseFilteredQuery) {
            filter = this.findQueryChild(catalogueManager,
                    target instanceof Roster, (BaseFilteredQuery) query);
        } else {
            throw new IllegalArgumentException(
                    "getQueryValue: query is "
                    + query.getClass().getSimpleName());
        }
        // An unresolved filter yields NaN, which callers treat as not satisfied or skipped.
        if (filter == null) {
            return Double.NaN;
        }
        field = catalogueManager.resolveField(source, query);
        if (field instanceof CostType) {
            Cost cost;
            CostType costType = (CostType) field;

            // For constraints a limit cost type uses the roster cost limit only in the roster
            // case; otherwise the actual cost is summed.
            if (query instanceof Constraint) {
                if (roster && costType.isLimit()) {
                    cost = this.getCostLimitByType(costType.getCostTypeId());
                } else {
                    cost = this.getCost(catalogueManager, target, costType,
                            filter, query.isShared(),
                            query.isIncludeChildForces(),
                            query.isIncludeChildSelections());
                }
            } else if (costType.isLimit()) {
                cost = this.getCostLimitByType(costType.getCostTypeId());
            } else {
                cost = this.getCost(catalogueManager, target, costType,
                        filter, query.isShared(),
                        query.isIncludeChildForces(),
                        query.isIncludeChildSelections());
            }
            // A missing cost or unhandled field leaves NaN.
            if (cost != null) {
                right = cost.getValue();
            }
        } else if (field == BaseQuery.Field.SELECTIONS) {
            right = this.countMatchingSelections(catalogueManager, target,
                    filter, query.isShared(), query.isIncludeChildForces(),
                    query.isIncludeChildSelections());
        } else if (field == BaseQuery.Field.FORCES) {
            right = this.countForces(catalogueManager, target,
                    filter, query.isShared(), query.isIncludeChildForces());
        }
        return right;
    }

    /**
     * Loads the data from a roster.
     * @param roster the roster to load
     * @param gameSystem the game system metadata
     * @param rosterCatalogues the catalogue of each force
     * @param forceCatalogues the catalogue maps passed to the builder
     * of each force
     * @param favourites the favourites of each force
     * @param errors the log to add errors to
     */
    protected void loadRoster(Roster roster, GameSystem gameSystem,
            Map<Force, Catalogue> rosterCatalogues,
            Map<Force, Map<String, Catalogue>> forceCatalogues,
            Map<Force, List<Selection>> favourites,
            List<ErrorEntry> errors) {
        // setRoster builds the indexes first, then builder maps are created, then each force is
        // initialised.
        this.setRoster(roster);
        this.catalogueManagerByForce = new HashMap<>();
        this.forceByCatalogueManager = new HashMap<>();

        for (Force force : this.getAllForces()) {
            this.initForce(force, gameSystem,
                    rosterCatalogues.get(force),
                    forceCatalogues.get(force),
                    favourites.get(force), errors);
        }
    }

    protected Cost getCostByType(String costTypeId) {
        for (Cost cost : this.roster.getCosts()) {
            if (cost.getTypeId().equals(costTypeId)) {
                return cost;
            }
        }
        return null;
    }

    /**
     * Adds catalogue Category Links to a selection.
     * Adds category links for the specified Selection Entry
     * and for each Entry Group.
     * Sets the primary flag for each added category.
     * @param catalogueManager the catalogue builder to use
     * @param selection the selection to bind
     * @param entry the entry for the selection
     * @param groups the groups bound to the selection
     */
    protected void addCategoryLinks(CatalogueBuilder catalogueManager,
            Selection selection, SelectionEntry entry,
            List<SelectionEntryGroup> groups) {
        List<CategoryLink> links = new ArrayList<>();
        links.addAll(entry.getCategoryLinks());
        for (SelectionEntryGroup group : groups) {
            links.addAll(group.getCategoryLinks());
        }
        List<Category> categories = new ArrayList<>();
        CategoryEntry categoryEntry;
        Category category;
        for (CategoryLink categoryLink : links) {
            categoryEntry = catalogueManager.findCategoryEntry(categoryLink.getTargetId());
            if (categoryEntry == null) {
                continue;
            }
            category = new Category(categoryEntry, true);
            category.setPrimary(categoryLink.isPrimary());
            categories.add(category);
            category.setParent(selection);
        }
        selection.setCategories(categories);
    }

    /**
     * Gets the root selection of the supplied selection.
     * @param source a selection
     * @return the root selection, which is the top-level selection.
     * Returns the supplied selection if it is itself a root selection.
     */
    public Selection getRootSelection(Selection source) {
        Selection parent;

        while (source != null) {
            parent = this.getParentSelection(source);
            if (parent == null) {
                return source;
            } else {
                source = parent;
            }
        }
        throw new IllegalArgumentException();
    }

    /**
     * Copies the cost definitions, scaled by the selection number.
     * If the cost type is Hidden, marks the selection cost as hidden.
     * @param catalogueManager the catalogue builder to use
     * @param selection the selection for which costs are required
     * @param entry the source selection entry
     */
    protected void copyCosts(CatalogueBuilder catalogueManager,
            Selection selection, SelectionEntry entry) {
        List<Cost> costs = new ArrayList<>();
        Cost cost;
        CostType costType;

        for (Cost source : entry.getCosts()) {
            cost = source.copy();
            // Costs are scaled by the selection number, for example 15 per entry with number 3
            // gives 45.
            cost.setValue(cost.getValue() * selection.getNumber());
            costType = catalogueManager.findCostType(source.getTypeId());
            // findCostType must find every cost type used by the entry.
            cost.setHidden(costType.isHidden());
            costs.add(cost);
        }
        selection.setCosts(costs);
    }

    /**
     * Collects the categories of every force in a roster.
     * @return a list of all categories used in a roster.
     */
    protected List<Category> getAllCategories() {
        List<Category> result = new ArrayList<>();

        for (Force force : this.getAllForces()) {
            result.addAll(force.getCategories());
        }
        return result;
    }

    public Roster getRoster() {
        this.ensureLoaded("getRoster");
        return roster;
    }

    public List<Force> getAllForces() {
        this.ensureLoaded("getAllForces");
        // Forces come from the index, so the order is that of the hash map, not the roster.
        return new ArrayList<>(this.forcesById.values());
    }

    public int getSelectionDepth(BaseSelectable source) {
        // A root-level element has depth 0.
        return this.getSelectablePathToRoot(source).size() - 1;
    }

    public List<Selection> getAllSelectionsById() {
        return new ArrayList<>(this.selectionsById.values());
    }

    public List<BaseSelectable> getSelectablePathToRoot(BaseSelectable selectable) {
        this.validateCall("getSelectablePathToRoot", selectable);
        List<BaseSelectable> result = new ArrayList<>();

        while (selectable != null) {
            result.add(selectable);
            selectable = this.getParentSelectable(selectable);
        }
        return result;
    }

    public CatalogueBuilder findCatalogueManager(BaseBookData source) {
        this.validateCall("getCatalogueManager(BaseBookData)", source);

        for (CatalogueBuilder catalogueManager : this.getCatalogueManagers()) {
            if (catalogueManager.isIndexed(source)) {
                return catalogueManager;
            }
        }
        throw new IllegalArgumentException("getCatalogueManager(BaseBookData): "
                + "Catalogue not found for " + source.toString());
    }

    public Selection getSelection(String selectionId) {
        this.validateCall("getSelection", selectionId);
        return this.selectionsById.get(selectionId);
    }

    public CatalogueBuilder getCatalogueManagerForSelectable(
            BaseSelectable selectable) {
        this.validateCall("getCatalogueManager(BaseSelectable)", selectable);

        Force force = this.getForceOf(selectable);
        return this.catalogueManagerByForce.get(force);
    }

    public int getPathDepth(Selection source, boolean includeForces) {
        return this.getPathToRoot(source, includeForces, true).size() - 1;
    }

    public CatalogueBuilder getCatalogueManagerForForce(Force force) {
        this.validateCall("getCatalogueManager(Force)", force);
        return this.catalogueManagerByForce.get(force);
    }

    /**
     * Gets a selection and all its descendant selections.
     * Uses preorder traversal of all descendants.
     * @param root the root selection from which to
     * collect selections
     * @return a list of the root and all its descendants
     */
    public List<Selection> getSelectionTree(Selection root) {
        List<Selection> result = new ArrayList<>();
        result.add(root);
        return this.collectDescendantSelections(root, result);
    }

    /**
     * Gets all loaded catalogue managers.
     * @return a list with the catalogue builder of each force;
     * empty if none are registered
     */
    public List<CatalogueBuilder> getCatalogueManagers() {
        // Returns an empty list when no builders have been registered.
        List<CatalogueBuilder> result = new ArrayList<>();
        Map<Force, CatalogueBuilder> source = this.catalogueManagerByForce;
        if (source != null) {
            result.addAll(source.values());
        }

        return result;
    }

    public List<Category> getCategoriesFlat(Force force) {
        this.validateCall("getCategoriesFlat", force);

        HashMap<String, Category> categories = new HashMap<>();
        this.collectCategories(force, categories);

        return new ArrayList<>(categories.values());
    }

    public List<Selection> getSelectionsOf(BaseRosterElement parent,
            boolean shared, boolean includeForces, boolean includeSelections) {
        return this.findSelections(null, parent, BaseFilteredQuery.Child.ANY,
                shared, includeForces, includeSelections);
    }

    public Category getCategoryByEntryId(Force force, String categoryEntryId) {
        this.validateCall("getCategoryByCategoryEntryId", force);
        for (Category category : force.getCategories()) {
            if (category.getEntryId().equals(categoryEntryId)) {
                return category;
            }
        }
        return null;
    }

    protected Cost getSelectionCost(Selection selection, String typeId) {
        for (Cost cost : selection.getCosts()) {
            if (cost.getTypeId().equals(typeId)) {
                return cost;
            }
        }
        return null;
    }

    /**
     * Gets the roster Cost Limit corresponding to a Cost Type Id.
     * @param costTypeId the Id of the Cost Type
     * @return the Cost Limit corresponding to the Cost Type,
     * or null if none can be found
     */
    public Cost getCostLimitByType(String costTypeId) {
        this.validateCall("getCostLimitByType", costTypeId);

        for (Cost cost : this.roster.getCostLimits()) {
            if (cost.getTypeId().equals(costTypeId)) {
                return cost;
            }
        }
        return null;
    }

    /**
     * Gets the selections of a parent matching a filter.
     * @param catalogueManager the catalogue builder to use; may be null
     * only if the filter is an enum constant
     * @param parent the roster, force, category or selection to search
     * @param filter the entry to match
     * @param shared true to evaluate shared queries
     * @param includeForces true to include selections of child forces
     * @param includeSelections true to include descendant selections
     * @return the selections matching the filter
     */
    public List<Selection> findSelections(CatalogueBuilder catalogueManager,
            BaseRosterElement parent, IFilteredQueryChild filter, boolean shared,
            boolean includeForces, boolean includeSelections) {
        List<Selection> selectionList;
        boolean rosterScope;

        this.validateCall("getSelections", parent);
        // A null catalogue builder is only allowed with enum filters, such as ANY or a selection
        // type, which need no catalogue lookup.
        if (catalogueManager == null && !(filter instanceof Enum)) {
            throw new IllegalArgumentException("getSelections: "
                    + "catalogueManager null");
        }
        if (filter == null) {
            return new ArrayList<>();
        }
        rosterScope = parent instanceof Roster;
        // With roster scope and descendants included, the selection index already holds every
        // selection, so it is filtered flat without recursing again.
        if (rosterScope && includeSelections) {
            ArrayList<Selection> result = new ArrayList<>(
                    this.selectionsById.values());
            if (filter == BaseFilteredQuery.Child.ANY) {
                return result;
            }
            // Children are not included here because the index is already flat; including them
            // would count selections twice.
            return this.filterSelections(catalogueManager, result, filter,
                    shared, false);
        }
        if (rosterScope) {
            selectionList = this.getAllSelections();
        } else if (parent instanceof Force) {
            selectionList = this.getForceSelections((Force) parent, includeForces);
        } else if (parent instanceof Category) {
            // For a category parent the includeForces flag means nested forces' selections are
            // also tested.
            selectionList = this.getCategorySelections((Category) parent, includeForces);
        } else if (parent instanceof Selection) {
            selectionList = this.getChildSelections((Selection) parent);
        } else {
            throw new IllegalArgumentException("getSelections: parent is "
                    + parent.getClass().getSimpleName());
        }
        // An empty list is returned as is and may be the caller's source list.
        if (selectionList.isEmpty()) {
            return selectionList;
        }
        return this.filterSelections(catalogueManager, selectionList, filter,
                shared, includeSelections);
    }

    /**
     * Gets the Favourites associated with a force.
     * Only valid favourites are considered.
     * @param builder the catalogue builder to use
     * @param force the parent Force
     * @return a list of favourites; may be empty
     */
    protected List<Selection> getValidFavourites(CatalogueBuilder builder,
            Force force) {
        List<Selection> result = new ArrayList<>();
        for (Selection selection : force.getFavourites()) {
            if (this.isFavouriteValid(builder, selection)) {
                result.add(selection);
            }
        }
        return result;
    }

    /**
     * Gets the selections sharing the same parent and entry as
     * a selection, including the selection itself.
     * @param catalogueManager the catalogue builder to use
     * @param source the source selection
     * @return a list of sibling selections sharing a common entry
     * with the source
     */
    protected List<Selection> getSiblingSelectionsOfEntry(
            CatalogueBuilder catalogueManager, Selection source) {
        List<Selection> allSelections = this.getSiblingSelections(source);
        SelectionEntry entry = catalogueManager.findSelectionEntry(
                source.getEntryId());
        List<Selection> result = new ArrayList<>();

        collectSelectionsByEntry(catalogueManager, allSelections,
                entry, false, result);
        return result;
    }

    public Cost addNewCostLimit(CostType type) {
        this.validateCall("addNewCostLimit", type);
        Cost cost;

        cost = new Cost(type);
        this.addCostLimit(cost);
        return cost;
    }

    /**
     * Gets the Favourites of the specified
     * Primary Category Entry.
     * Only valid favourites are considered.
     * @param builder the catalogue builder to use
     * @param force the source force
     * @param filter the target category
     * @return a list of matching selections bound directly
     * to the filter
     */
    protected List<Selection> getFavouritesInCategory(CatalogueBuilder builder,
            Force force, CategoryEntry filter) {
        List<Selection> result = new ArrayList<>();
        BaseData category;

        for (Selection selection : this.getValidFavourites(builder, force)) {
            category = builder.getPrimaryCategory(
                    builder.findSelectionEntry(selection.getEntryId()));
            if (category != null && filter.getId().equals(category.getId())) {
                result.add(selection);
            }
        }
        return result;
    }

    protected final Printer getLogger() {
        return this.logger;
    }

    public List<Selection> addNewFavourite(Catalogue source, Selection selection) {
        this.validateCall("addNewFavourite", source, selection);
        List<Selection> result = new ArrayList<>();
        for (Force force : this.getForcesForCatalogue(source)) {
            // Each force gets its own copy of the selection.
            Selection copy = selection.copy(true);
            result.add(copy);
            force.getFavourites().add(copy);
            this.setSelectionParentRecursive(copy, force);
        }
        return result;
    }

    public boolean hasEditableChild(Selection parent, boolean deep) {
        this.validateCall("hasEditableChild", parent);
        CatalogueBuilder catalogueManager = this.getCatalogueManagerForSelectable(
                parent);
        if (catalogueManager == null) {
            return false;
        }
        BaseSelectionEntry entry = catalogueManager.findSelectionEntry(
                parent.getEntryId());
        // Any entry with groups counts as having an editable child.
        if (!entry.getSelectionEntryGroups().isEmpty()) {
            return true;
        }
        for (SelectionEntry selection : entry.getSelectionEntries()) {
            if (this.isEntryEditable(catalogueManager, parent, selection)) {
                return true;
            }
        }
        if (deep) {
            for (Selection child : parent.getSelections()) {
                if (this.hasEditableChild(child, deep)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected Force createChildForce(Force parent, GameSystem gameSystem,
            Catalogue catalogue, Map<String, Catalogue> entryCatalogues,
            ForceEntry rootEntry, List<Selection> favourites,
            List<ErrorEntry> errors) {
        Force result = new Force(catalogue, rootEntry, true);
        this.addChildForce(parent, result, gameSystem, catalogue,
                entryCatalogues, favourites, errors);
        return result;
    }

    /**
     * Gets a force by Id.
     * @param id the Id to search
     * @return the Force corresponding to the Id, or null if
     * no force can be found
     */
    public Force getForceById(String id) {
        this.validateCall("getForce", id);
        return this.forcesById.get(id);
    }

    public boolean hasSubSelection(BaseSelectionParent parent,
            SelectionEntry entry) {
        this.validateCall("hasSubSelection(Selection, SelectionEntry)",
                parent, entry);
        for (Selection selection : parent.getSelections()) {
            if (selection.getEntryId().equals(entry.getId())) {
                return true;
            }
        }
        return false;
    }

    protected Force createRootForce(GameSystem gameSystem,
            Catalogue catalogue, Map<String, Catalogue> entryCatalogues,
            ForceEntry rootEntry, List<Selection> favourites,
            List<ErrorEntry> errors) {
        Force result = new Force(catalogue, rootEntry, true);
        this.addRootForce(result, gameSystem, catalogue, entryCatalogues,
                favourites, errors);
        return result;
    }

    /**
     * Gets the force whose catalogue builder indexes some data.
     * @param source the data to test
     * @return the Force corresponding to the supplied data
     */
    public Force findForceByData(BaseBookData source) {
        this.validateCall("getForce(BaseBookData)", source);
        for (CatalogueBuilder catalogueManager : this.getCatalogueManagers()) {
            if (catalogueManager.isIndexed(source)) {
                return this.getForceByCatalogueManager(catalogueManager);
            }
        }
        throw new IllegalArgumentException("getForce(BaseBookData): "
                + "Force not found for " + source.toString());
    }

    public boolean hasSubSelectionGroup(BaseSelectionParent parent,
            SelectionEntryGroup group) {
        this.validateCall("hasSubSelection(Selection, SelectionEntryGroup)",
                parent, group);
        for (Selection selection : parent.getSelections()) {
            if (group.getId().equals(selection.getEntryGroupId())) {
                return true;
            }
        }
        return false;
    }

    protected Selection addSelection(CatalogueBuilder catalogueManager,
            BaseSelectionParent source, SelectionEntry selectionEntry) {
        Selection selection;
        BaseEntry parent = catalogueManager.getParentEntry(selectionEntry);

        if (parent instanceof SelectionEntryGroup) {
            SelectionEntryGroup entryGroup = (SelectionEntryGroup) parent;

            selection = new Selection(entryGroup, selectionEntry);
        } else {
            selection = new Selection(selectionEntry);
        }
        this.addCategoryLinks(catalogueManager, selection, selectionEntry,
                catalogueManager.getGroupAncestors(selectionEntry));
        this.addSubSelection(source, selection);
        return selection;
    }

    /**
     * Gets the nearest force ancestor of a tree element.
     * @param source a descendant element
     * @return the source if it is a Force, otherwise its ancestor Force,
     * or null if the source has no ancestor force
     */
    public Force getForceOf(BaseRosterElement source) {
        this.validateCall("getForce(BaseRosterElement)", source);

        // A roster has no force.
        if (source instanceof Roster) {
            return null;
        }
        if (source instanceof Force) {
            return (Force) source;
        }
        // Walks parents until a force or a root element is reached.
        do {
            if (this.isRoot(source)) {
                return null;
            }
            source = source.getParent();
            if (source instanceof Force) {
                return (Force) source;
            }
        } while (true);
    }

    protected void addSubSelection(BaseSelectionParent receiver,
            Selection sub) {
        receiver.getSelections().add(sub);
        this.registerSelection(sub, receiver);
    }

    public int getForceDepth(BaseRosterElement source) {
        Force force = this.getForceOf(source);

        if (force == null) {
            return 0;
        }
        return this.getSelectionDepth(force);
    }

    /**
     * Builds a list of descendant forces.
     * @param root the root force to collect
     * @return a list of all descendants of the source Force,
     * including the source Force
     */
    protected List<Force> getForceTree(Force root) {
        List<Force> result = new ArrayList<>();
        result.add(root);
        return this.collectChildForces(root, result);
    }

    /**
     * Applies any modifiers to a modifiable element.
     * @param <T> the element type
     * @param catalogueManager the catalogue builder to use
     * @param parent the parent of the modifiable element
     * @param instance the data instance to modify
     * @param shared true to evaluate shared queries
     * @return a modified copy of the instance
     */
    public <T extends BaseModifyableData> T applyModifiers(
            CatalogueBuilder catalogueManager, BaseSelectable parent,
            T instance, boolean shared) {
        return this.applyModifiersWith(catalogueManager, parent, instance,
                shared, false);
    }

    /**
     * Applies the modifiers of a data instance to a copy of it.
     * If the copy is a BaseInfo and modifiers applied, a description
     * of the applied repeats and conditions is appended to its name.
     * @param catalogueManager the catalogue builder to use
     * @param parent the entry parent
     * @param instance the data instance
     * @param shared true to evaluate shared queries
     * @param includeChildren passed through; currently unused
     * @return a modified copy of the instance data
     */
    protected <T extends BaseModifyableData> T applyModifiersWith(
            CatalogueBuilder catalogueManager, BaseSelectable parent, T instance,
            boolean shared, boolean includeChildren) {
        // The instance is always copied first, so callers receive a fresh object even when no
        // modifier exists and the original is never altered.
        BaseModifyableData result = (BaseModifyableData) instance
                .copy(true, true);
        if (instance.getModifiers().isEmpty()
                && instance.getModifierGroups().isEmpty()) {
            return (T) result;
        }
        // Applied modifiers, conditions and repeats are collected only for BaseInfo results,
        // because only those get a description appended to their name.
        boolean reportable = result instanceof BaseInfo;
        List<Modifier> appliedModifiers = new ArrayList<>();
        List<Condition> appliedConditions = new ArrayList<>();
        List<Repeat> appliedRepeats = new ArrayList<>();

        // Plain modifiers are applied before modifier groups, and each list in declaration order;
        // changing this order can change the result of non-commutative modifiers.
        for (Modifier modifier : instance.getModifiers()) {
            // A top-level modifier starts with a parent repeat count of 1.
            this.applyModifier(catalogueManager, parent, instance, result,
                    modifier, 1, reportable, appliedModifiers,
                    appliedConditions, appliedRepeats, shared,
                    includeChildren);
        }
        for (ModifierGroup modifierGroup : instance.getModifierGroups()) {
            this.applyModifierGroup(catalogueManager, parent, instance, result,
                    modifierGroup, 1, reportable, appliedModifiers,
                    appliedConditions, appliedRepeats, shared,
                    includeChildren);
        }
        /*- Update the description only if modifiers applied and
            the result is not null. -*/
        if (reportable && !appliedModifiers.isEmpty()) {
            String modifierText = RosterTextUtils.describeQueries(
                    catalogueManager, appliedRepeats, appliedConditions);
            if (!RosterTextUtils.isEmpty(modifierText)
                    && result != null) {
                result.setName(result.getName()
                        + " (" + modifierText + ")");
            }
        }
        return (T) result;
    }

    /**
     * Tests if all catalogues have finished loading.
     * @return true if at least one catalogue is registered and all
     * are ready; false otherwise
     */
    public boolean areAllCataloguesReady() {
        List<CatalogueBuilder> catalogueManagers
                = this.getCatalogueManagers();
        if (catalogueManagers.isEmpty()) {
            return false;
        }
        for (CatalogueBuilder catalogueManager : catalogueManagers) {
            if (!catalogueManager.isReady()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Calculates the total cost of a selection and its descendants
     * for one cost type.
     * @param source the source selection
     * @param costType the cost type
     * @return the total cost for the type
     */
    public Cost calculateCost(Selection source, CostType costType) {
        this.validateArguments("calculateCost", source, costType);
        List<Cost> update = new ArrayList<>();
        // Limit cost types are summed under the cost type Id they refer to.
        String typeId = costType.isLimit()
                ? costType.getCostTypeId() : costType.getId();

        for (Selection selection : this.getSelectionTree(source)) {
            Cost cost = this.getSelectionCost(selection, typeId);

            if (cost == null) {
                continue;
            }
            update.add(cost);
        }
        return RosterTextUtils.totalCost(update, costType);
    }

    public List<Force> getDescendantForces(Force force) {
        ArrayList<Force> result = new ArrayList<>();
        this.collectForceTree(force, result);
        return result;
    }

    public boolean isEditable(BaseSelectable selectable, SelectionEntry entry) {
        this.validateCall("isEditable", selectable, entry);
        CatalogueBuilder builder = this.getCatalogueManagerForSelectable(
                selectable);
        return this.isEntryEditable(builder, selectable, entry);
    }

    /**
     * Gets the total cost of the matching selections.
     * @param catalogueManager the catalogue builder
     * @param parent the force, category or selection total to include;
     * a roster to test every force
     * @param costType the cost type
     * @param filter the target entry to match
     * @param shared true to evaluate shared Ids
     * @param includeForces true to include all descendant forces
     * @param includeSelections true to include all descendant selections
     * @return the total Cost for the specified Cost Type
     */
    public Cost getCost(CatalogueBuilder catalogueManager,
            BaseRosterElement parent, CostType costType,
            IFilteredQueryChild filter,
            boolean shared, boolean includeForces, boolean includeSelections) {
        List<Selection> selections = this.findSelections(catalogueManager, parent,
                filter, shared, includeForces, includeSelections);
        List<Cost> costs = new ArrayList<>();

        for (Selection selection : selections) {
            costs.add(this.calculateCost(selection, costType));
        }
        return RosterTextUtils.totalCost(costs, costType);
    }

    public List<Cost> getCostsOf(BaseRosterElement parent,
            boolean shared, boolean forces, boolean selections) {
        return this.findCosts(null, parent, BaseFilteredQuery.Child.ANY,
                shared, forces, selections);
    }

    /**
     * Collects the direct children of a selection that have
     * no children themselves.
     * @param root the root to examine
     * @return a list of leaf child selections,
     * not including the root itself
     */
    public List<Selection> getLeafSelections(Selection root) {
        List<Selection> result = new ArrayList<>();
        for (Selection child : root.getSelections()) {
            // Only direct children are examined.
            if (child.getSelections().isEmpty()) {
                result.add(child);
            }
        }
        return result;
    }

    public boolean isFavourite(Selection selection) {
        this.validateCall("isFavourite", selection);
        for (Force force : this.getAllForces()) {
            if (force.getFavourites().contains(selection)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calculates total costs for each cost type.
     * Sums the costs of the selection, including
     * all descendants.
     * @param parent the parent selection
     * @return the total cost of each type
     */
    public List<Cost> calculateCosts(Selection parent) {
        this.validateArguments("calculateCosts", parent);
        List<List<Cost>> costList = new ArrayList<>();

        for (Selection selection : this.getSelectionTree(parent)) {
            costList.add(selection.getCosts());
        }
        return RosterTextUtils.sumCostLists(costList);
    }

    /**
     * Gets all costs of a parent.
     * @param catalogueManager the catalogue builder to use
     * @param parent the force, category, or selection total to include;
     * a roster to test every force
     * @param filter the target entry to match
     * @param shared true to evaluate shared Ids
     * @param includeForces true to include all descendant forces
     * @param includeSelections true to include all descendant selections
     * @return the total Cost for each type
     * @see #calculateCosts(Selection)
     */
    public List<Cost> findCosts(CatalogueBuilder catalogueManager,
            BaseRosterElement parent, IFilteredQueryChild filter,
            boolean shared, boolean includeForces, boolean includeSelections) {
        List<Selection> selections = this.findSelections(catalogueManager,
                parent, filter, shared, includeForces, includeSelections);
        List<List<Cost>> costList = new ArrayList<>();

        for (Selection selection : selections) {
            costList.add(this.calculateCosts(selection));
        }
        return RosterTextUtils.sumCostLists(costList);
    }

    /**
     * Sums the number properties of a collection of selections.
     * @param source a list of selections
     * @return the total Number of a list of selections
     */
    public int sumSelectionNumbers(List<Selection> source) {
        int result = 0;
        for (Selection selection : source) {
            result += selection.getNumber();
        }
        return result;
    }

    public int getSelectionTotal(BaseRosterElement parent,
            boolean shared, boolean forces, boolean selections) {
        return this.countMatchingSelections(null, parent,
                BaseFilteredQuery.Child.ANY, shared, forces, selections);
    }

    protected void ensureLoaded(String methodName) {
        RosterTextUtils.checkLoaded(methodName, this.isLoaded());
    }

    /**
     * Gets the total of matching selections of a parent.
     * The total is calculated by adding the number
     * property of each selection.
     * @param catalogueManager the catalogue builder to use
     * @param parent the roster, force, category, or selection to count
     * @param filter the target entry to match
     * @param shared true to evaluate shared Ids
     * @param forces true to include all descendant forces
     * @param selections true to include all descendant selections
     * @return the number of selections matching the
     * specified type
     */
    public int countMatchingSelections(CatalogueBuilder catalogueManager,
            BaseRosterElement parent, IFilteredQueryChild filter,
            boolean shared, boolean forces, boolean selections) {
        List<Selection> selectionList = this.findSelections(catalogueManager,
                parent, filter, shared, forces, selections);

        return this.sumSelectionNumbers(selectionList);
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    protected void validateCall(String method, Object... params) {
        RosterTextUtils.requireLoaded(method, this.isLoaded(),
                params);
    }

    public boolean isValidateData() {
        return this.validateData;
    }

    protected void validateArguments(String method, Object... params) {
        RosterTextUtils.requireNonNullParams(method, params);
    }

    protected void clearValueCache() {
        this.valueCache.clear();
    }

    public boolean isRoot(BaseRosterElement source) {
        this.validateCall("isRoot", source);
        // A root element is one whose parent is the roster.
        return source.getParent() instanceof Roster;
    }

    protected void clearState() {
        for (CatalogueBuilder catalogueManager : this.getCatalogueManagers()) {
            catalogueManager.reset();
        }
        this.roster = null;
        this.forcesById = null;
        this.selectionsById = null;
        this.catalogueManagerByForce = null;
        this.forceByCatalogueManager = null;
        this.clearValueCache();
        this.loaded = false;
    }

    protected BaseSelectable getParentSelectable(BaseSelectable source) {
        if (this.isRoot(source)) {
            return null;
        }
        return (BaseSelectable) source.getParent();
    }

    public boolean isRootSelection(Selection source) {
        this.validateCall("isRootSelection", source);
        // A root selection is one placed directly in a force.
        return source.getParent() instanceof Force;
    }

    /**
     * Gets the parent of a selection.
     * @param source the source selection
     * @return the parent selection, or null if no selection
     * parent exists
     */
    public Selection getParentSelection(Selection source) {
        BaseSelectionParent parent = source.getParent();
        if (parent instanceof Selection) {
            return (Selection) parent;
        }
        return null;
    }

    public boolean removeCostLimit(Cost cost) {
        this.validateCall("removeCostLimit", cost);
        return this.roster.getCostLimits().remove(cost);
    }
}
