/*
 * Builds a runtime catalogue for a single force and answers rule questions against it.
 * buildCatalogue loads the game system and catalogues through the inherited index and picks the
 * force entry. It then validates, expands every link into owned copies, and builds two maps:
 * scopes to the entries constrained in them, and changeables to the entries whose modifier queries
 * read them. After the build, callers apply modifiers to modify-copies, derive minimum and maximum
 * selection counts, and collect what must be re-evaluated when something changes. The public
 * queries that check isReady throw IllegalArgumentException until a build has finished, and reset
 * discards the force and both maps.
 */
package app.catalogue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zalberia.model.data.BaseBookData;
import net.zalberia.model.data.BaseData;
import net.zalberia.model.data.BaseEntry;
import net.zalberia.model.data.BaseFilteredQuery;
import net.zalberia.model.data.BaseModifyableData;
import net.zalberia.model.data.BaseQuery;
import net.zalberia.model.data.BaseSelectionEntry;
import net.zalberia.model.data.Catalogue;
import net.zalberia.model.data.CategoryEntry;
import net.zalberia.model.data.CategoryLink;
import net.zalberia.model.data.Characteristic;
import net.zalberia.model.data.CharacteristicType;
import net.zalberia.model.data.ConditionGroup;
import net.zalberia.model.data.Constraint;
import net.zalberia.model.data.Cost;
import net.zalberia.model.data.CostType;
import net.zalberia.model.data.EntryLink;
import net.zalberia.model.data.ForceEntry;
import net.zalberia.model.data.GameSystem;
import net.zalberia.model.data.ICategorised;
import net.zalberia.model.data.IChangeable;
import net.zalberia.model.data.IFilteredQueryChild;
import net.zalberia.model.data.IModifierField;
import net.zalberia.model.data.IModifierType;
import net.zalberia.model.data.IQueryField;
import net.zalberia.model.data.IQueryScope;
import net.zalberia.model.data.InfoGroup;
import net.zalberia.model.data.InfoLink;
import net.zalberia.model.data.Modifier;
import net.zalberia.model.data.ModifierGroup;
import net.zalberia.model.data.Profile;
import net.zalberia.model.data.Rule;
import net.zalberia.model.data.SelectionEntry;
import net.zalberia.model.data.SelectionEntryGroup;

import app.settings2.Platform;
import app.settings2.AppConstants.ChangeScope;
import app.roster.ElapsedTimer;
import app.roster.ErrorEntry;
import app.roster.PerformanceStats;
import app.roster.Printer;
import app.roster.RosterTextUtils;

public class CatalogueBuilder extends DataIndex2 {
    /**
     * Resolved scope mapped to the set of entries that carry a constraint in that scope. Filled by
     * buildConstraintIndex and read by getConstrainedEntries. It is null before a build and after
     * reset.
     */
    private HashMap<IQueryScope, Set<BaseEntry>> constraintIndex;
    /**
     * Force chosen by buildCatalogue. Root rules, root info links and category copies are attached
     * to it during expansion, and FORCE and PRIMARY_CATALOGUE scopes resolve to it.
     */
    private ForceEntry forceEntry;
    /**
     * Changeable (an entry, or a ChangeScope such as ROSTER) mapped to the entries whose modifier
     * conditions or repeats read it. collectDependants walks this map to find what must be
     * re-evaluated.
     */
    private HashMap<IChangeable, Set<BaseEntry>> dependantIndex;

    public CatalogueBuilder(Platform platform, Printer printer, PerformanceStats performanceStats) {
        super(platform, printer, performanceStats);
    }

    /**
     * Indexes only this entry's own constraints and does not descend into children. Categories and
     * the force need nothing more.
     */
    private void indexEntryConstraints(BaseEntry entry) {
        for (Constraint constraint : entry.getConstraints()) {
            indexConstraint(entry, constraint);
        }
    }

    /**
     * The scope is resolved twice. First the constraint is resolved against the entry, and then
     * that result is resolved again relative to the same entry. If either step gives null, the
     * constraint is not indexed. Because the bucket is a set, an entry with several constraints in
     * one scope is stored once.
     */
    private void indexConstraint(BaseEntry entry, Constraint constraint) {
        IQueryScope scope = resolveScope(entry, constraint);
        if (scope == null) {
            return;
        }
        IQueryScope scope2 = resolveScope(entry, scope);
        if (scope2 == null) {
            return;
        }
        // Get-or-create on the bucket, so the first constraint seen for a scope creates its set.
        Set set = (Set) this.constraintIndex.get(scope2);
        if (set == null) {
            set = new HashSet();
            this.constraintIndex.put(scope2, set);
        }
        set.add(entry);
    }

    /**
     * Walks the whole selection tree, child entries and groups alike, so nested constraints are
     * indexed under the scopes they resolve to.
     */
    private void indexSelectionConstraints(BaseSelectionEntry selectionEntry) {
        for (Constraint constraint : selectionEntry.getConstraints()) {
            indexConstraint(selectionEntry, constraint);
        }
        for (SelectionEntry childEntry : selectionEntry.getSelectionEntries()) {
            indexSelectionConstraints(childEntry);
        }
        for (SelectionEntryGroup childGroup : selectionEntry.getSelectionEntryGroups()) {
            indexSelectionConstraints(childGroup);
        }
    }

    /**
     * Must run after expandCatalogue and after forceEntry is set. It then sees the expanded
     * copies, and the force lookup in indexEntryConstraints has a target. The capacity of 2500
     * only sizes the map.
     */
    private void buildConstraintIndex() {
        ElapsedTimer elapsedTimer = new ElapsedTimer();
        this.constraintIndex = new HashMap(2500);
        indexEntryConstraints(this.forceEntry);
        for (CategoryEntry categoryEntry : getCategoryEntries()) {
            indexEntryConstraints(categoryEntry);
        }
        for (SelectionEntry selectionEntry : getAllSelectionEntries()) {
            indexSelectionConstraints(selectionEntry);
        }
        getPrinter().println("++ Index constraint parents: " + elapsedTimer.getElapsedTime());
        getPrinter().println("++ Constraint map size: " + this.constraintIndex.size());
    }

    /**
     * Registers the dependant under the dependee. When the dependant is a copy carrying a shared
     * entry id, the shared original is registered as well, and the call recurses on it. For
     * example, a copy whose shared id names entry S leaves both the copy and S in the dependee's
     * set.
     */
    private void addDependant(IChangeable dependee, BaseEntry dependant) {
        Set set = this.dependantIndex.get(dependee);
        if (set == null) {
            set = new HashSet();
            this.dependantIndex.put(dependee, set);
        }
        set.add(dependant);
        if (dependant instanceof SelectionEntry) {
            SelectionEntry selectionEntry = (SelectionEntry) dependant;
            if (!RosterTextUtils.isEmpty(selectionEntry.getSharedEntryId())) {
                addDependant(dependee, findSelectionEntry(selectionEntry.getSharedEntryId()));
            }
        } else if (dependant instanceof SelectionEntryGroup) {
            SelectionEntryGroup selectionEntryGroup = (SelectionEntryGroup) dependant;
            if (!RosterTextUtils.isEmpty(selectionEntryGroup.getSharedEntryId())) {
                addDependant(dependee, findSelectionEntryGroup(selectionEntryGroup.getSharedEntryId()));
            }
        }
    }

    /**
     * For each condition or repeat query in the catalogue, finds the entry that owns it and the
     * thing it counts (the child). If the child is itself an entry, it is the key. A roster-wide
     * cost limit goes under ChangeScope.ROSTER. Otherwise the query scope is resolved from the
     * owning entry, and the owner is registered under every matching entry in that scope.
     */
    private void buildDependantIndex() {
        IQueryScope scope;
        ElapsedTimer elapsedTimer = new ElapsedTimer();
        this.dependantIndex = new HashMap(1024);
        for (BaseFilteredQuery query : collectQueries()) {
            // Queries whose owning entry cannot be resolved, or whose child or scope is null, add
            // nothing.
            BaseEntry queryEntry = resolveEntryOf(query);
            if (queryEntry != null) {
                IFilteredQueryChild child = resolveChild(query);
                if (child != null) {
                    if (child instanceof BaseEntry) {
                        addDependant((BaseEntry) child, queryEntry);
                    } else {
                        IQueryScope queryScope = resolveScopeOf(query);
                        if (queryScope != null) {
                            IQueryField field = resolveFieldOf(query);
                            // The ROSTER branch below is taken only when all three hold: the scope
                            // is ROSTER, the field is a CostType, and that cost type is a limit.
                            // For example, a condition on the roster points limit is keyed to
                            // ROSTER, while a ROSTER condition on ordinary points cost still goes
                            // through scope resolution here.
                            if (queryScope != BaseQuery.Scope.ROSTER || !(field instanceof CostType) || !((CostType) field).isLimit()) {
                                scope = resolveScope(queryEntry, queryScope);
                                if (scope != null) {
                                    // The query's own flags decide whether entries in child forces
                                    // and child selections count as members of the scope.
                                    for (BaseEntry scopeChild : getScopeChildren(scope, child, query.isIncludeChildForces(), query.isIncludeChildSelections())) {
                                        addDependant(scopeChild, queryEntry);
                                    }
                                }
                            } else {
                                // getScopeChangeables(ChangeScope.ROSTER) later reads these
                                // registrations back.
                                addDependant(ChangeScope.ROSTER, queryEntry);
                            }
                        }
                    }
                }
            }
        }
        getPrinter().println("++ Index dependants: " + elapsedTimer.getElapsedTime());
    }

    /**
     * Returns the input unchanged for an unknown modifier type or a value that is not a boolean
     * string. Only SET replaces the value; any other recognised boolean type also leaves it as it
     * was. For example, SET with "false" turns TRUE into FALSE.
     */
    private Boolean applyBooleanModifier(Boolean bool, Modifier modifier) {
        Modifier.BooleanModifierType fromId = Modifier.BooleanModifierType.fromId(modifier.getType());
        if (fromId == null) {
            return bool;
        }
        if (!RosterTextUtils.isBooleanString(modifier.getValue())) {
            return bool;
        }
        boolean parseBoolean = Boolean.parseBoolean(modifier.getValue());
        return fromId == Modifier.BooleanModifierType.SET ? Boolean.valueOf(parseBoolean) : bool;
    }

    /**
     * The modifier value is a category id. If no category has that id, nothing changes. ADD
     * creates a link only when none targets that category, and REMOVE drops an existing link only.
     * SET_PRIMARY creates the link if it is missing, and UNSET_PRIMARY clears the primary flag of
     * an existing link only.
     */
    private void applyCategoryModifier(ICategorised data, Modifier modifier) {
        Modifier.CategoryModifierType fromId = Modifier.CategoryModifierType.fromId(modifier.getType());
        if (fromId == null) {
            return;
        }
        BaseData findCategoryEntry = findCategoryEntry(modifier.getValue());
        if (findCategoryEntry == null) {
            return;
        }
        CategoryLink findCategoryLinkById = findCategoryLinkById(data, findCategoryEntry.getId());
        if (fromId == Modifier.CategoryModifierType.ADD) {
            if (findCategoryLinkById != null) {
                return;
            }
            CategoryLink categoryLink = new CategoryLink(true);
            categoryLink.setTargetId(findCategoryEntry.getId());
            data.getCategoryLinks().add(categoryLink);
        } else if (fromId == Modifier.CategoryModifierType.REMOVE) {
            if (findCategoryLinkById == null) {
                return;
            }
            data.getCategoryLinks().remove(findCategoryLinkById);
        } else if (fromId == Modifier.CategoryModifierType.SET_PRIMARY) {
            if (findCategoryLinkById == null) {
                findCategoryLinkById = new CategoryLink(true);
                findCategoryLinkById.setTargetId(findCategoryEntry.getId());
                data.getCategoryLinks().add(findCategoryLinkById);
            }
            // All primary flags are cleared first, so after SET_PRIMARY the chosen link is the
            // only primary link on this data.
            for (CategoryLink primary : data.getCategoryLinks()) {
                primary.setPrimary(false);
            }
            findCategoryLinkById.setPrimary(true);
        } else if (fromId == Modifier.CategoryModifierType.UNSET_PRIMARY) {
            if (findCategoryLinkById == null) {
                return;
            }
            findCategoryLinkById.setPrimary(false);
        }
    }

    /**
     * Non-numeric values and unknown types return the input unchanged. SET replaces, INCREMENT
     * adds and DECREMENT subtracts; for example, 10 with INCREMENT "2.5" gives 12.5.
     */
    private double applyNumberModifier(double d, Modifier modifier) {
        Modifier.NumberModifierType fromId = Modifier.NumberModifierType.fromId(modifier.getType());
        if (fromId == null) {
            return d;
        }
        if (!RosterTextUtils.isDecimalString(modifier.getValue())) {
            return d;
        }
        double parseDouble = Double.parseDouble(modifier.getValue());
        switch (fromId) {
            case SET:
                return parseDouble;
            case INCREMENT:
                return d + parseDouble;
            case DECREMENT:
                return d - parseDouble;
            default:
                return d;
        }
    }

    /**
     * SET returns the modifier value as is, and APPEND joins with one space, so "Sword" and
     * "Blessed" give "Sword Blessed". INCREMENT and DECREMENT work only when both strings are
     * decimal, and the result goes through formatNumber; for example, "3" INCREMENT "2" gives
     * formatNumber(5.0). Every other case leaves the string unchanged.
     */
    private String applyStringModifier(String str, Modifier modifier) {
        Modifier.StringModifierType fromId = Modifier.StringModifierType.fromId(modifier.getType());
        if (fromId == null) {
            return str;
        }
        String value = modifier.getValue();
        if (fromId == Modifier.StringModifierType.SET) {
            return value;
        }
        if (fromId == Modifier.StringModifierType.APPEND) {
            return str + " " + value;
        }
        // SET and APPEND are checked before this test, so they also work on non-numeric strings.
        if (RosterTextUtils.isDecimalString(str) && RosterTextUtils.isDecimalString(value)) {
            double parseDouble;
            if (fromId == Modifier.StringModifierType.INCREMENT) {
                parseDouble = Double.parseDouble(str) + Double.parseDouble(value);
            } else if (fromId != Modifier.StringModifierType.DECREMENT) {
                return str;
            } else {
                parseDouble = Double.parseDouble(str) - Double.parseDouble(value);
            }
            return RosterTextUtils.formatNumber(parseDouble);
        }
        return str;
    }

    /**
     * Only the HIDDEN field is writable here. A field of another data type, or any other boolean
     * field, throws IllegalArgumentException.
     */
    private void setBooleanField(BaseModifyableData data, IModifierField field, Boolean value) {
        if (field.getDataType() != Modifier.DataType.BOOLEAN) {
            throw new IllegalArgumentException();
        } else if (field == BaseModifyableData.ModifierField.HIDDEN) {
            data.setHidden(value);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Clears the flag on the entry and, recursively, on every child entry and group below it.
     */
    private void clearChangedFlags(BaseSelectionEntry entry) {
        entry.setChanged(false);
        for (BaseSelectionEntry childEntry : entry.getSelectionEntries()) {
            clearChangedFlags(childEntry);
        }
        for (BaseSelectionEntry childGroup : entry.getSelectionEntryGroups()) {
            clearChangedFlags(childGroup);
        }
    }

    /**
     * The buffer that buildCatalogue passes in is a fresh, empty list.
     */
    private void loadCatalogues(GameSystem gameSystem, Catalogue rootCatalogue, Map<String, Catalogue> libs, Collection<Catalogue> buffer, boolean isPlayOnly) {
        indexGameSystemInner(gameSystem, rootCatalogue, libs, buffer, isPlayOnly);
    }

    /**
     * Runs last in expandCatalogue. It strips the content of every shared entry and group through
     * detachEntryTree, then unregisters all shared rules, profiles and info groups. The shared
     * entries and groups themselves stay listed, so resetChangedFlags and lookups by shared entry
     * id can still reach them.
     */
    private void detachRootData() {
        Iterator it;
        for (SelectionEntry sharedEntry : getAllSharedSelectionEntries()) {
            detachEntryTree(sharedEntry);
        }
        for (SelectionEntryGroup sharedGroup : getAllSharedSelectionEntryGroups()) {
            detachEntryTree(sharedGroup);
        }
        // Each item is taken out through the iterator, so the loop stays valid, and is then handed
        // to removeSharedRule. The same pattern repeats for profiles and info groups below.
        it = getAllSharedRules().iterator();
        while (it.hasNext()) {
            Rule rule = (Rule) it.next();
            it.remove();
            removeSharedRule(rule);
        }
        it = getAllSharedProfiles().iterator();
        while (it.hasNext()) {
            Profile profile = (Profile) it.next();
            it.remove();
            removeSharedProfile(profile);
        }
        it = getAllSharedInfoGroups().iterator();
        while (it.hasNext()) {
            InfoGroup infoGroup = (InfoGroup) it.next();
            it.remove();
            removeSharedInfoGroup(infoGroup);
        }
    }

    /**
     * Two targets are supported. A cost type on a SelectionEntry gets its cost created when
     * missing and then set. A constraint on a BaseEntry has its value set only if a constraint
     * with that id exists; otherwise nothing happens. Any other combination, including a cost on a
     * group, throws IllegalArgumentException.
     */
    private void setNumberField(BaseModifyableData data, IModifierField field, double d) {
        if (field.getDataType() != Modifier.DataType.NUMBER) {
            throw new IllegalArgumentException();
        } else if (field instanceof CostType && (data instanceof SelectionEntry)) {
            BaseSelectionEntry selectionEntry = (SelectionEntry) data;
            CostType costType = (CostType) field;
            Cost findCost = findCost(selectionEntry, costType.getId());
            if (findCost == null) {
                findCost = new Cost(costType);
                selectionEntry.getCosts().add(findCost);
            }
            findCost.setValue(d);
        } else if (!(field instanceof Constraint) || !(data instanceof BaseEntry)) {
            throw new IllegalArgumentException();
        } else {
            BaseQuery findConstraint = findConstraint((BaseEntry) data, ((Constraint) field).getId());
            if (findConstraint != null) {
                findConstraint.setValue(d);
            }
        }
    }

    /**
     * Removes the entry's costs, rules, profiles, info groups, entry links, info links and
     * category links, each through the iterator followed by the matching remove call. It then
     * recurses into child entries and groups. Those children stay attached but end up emptied in
     * the same way.
     */
    private void detachEntryTree(BaseSelectionEntry entry) {
        Iterator it;
        Cost cost;
        Iterator it2 = entry.getCosts().iterator();
        while (it2.hasNext()) {
            cost = (Cost) it2.next();
            it2.remove();
            removeCost(entry, cost);
        }
        it2 = entry.getRules().iterator();
        while (it2.hasNext()) {
            Rule rule = (Rule) it2.next();
            it2.remove();
            removeRule(entry, rule);
        }
        it2 = entry.getProfiles().iterator();
        while (it2.hasNext()) {
            Profile profile = (Profile) it2.next();
            it2.remove();
            removeProfile(entry, profile);
        }
        it = entry.getInfoGroups().iterator();
        while (it.hasNext()) {
            InfoGroup infoGroup = (InfoGroup) it.next();
            it.remove();
            removeInfoGroup(entry, infoGroup);
        }
        it = entry.getEntryLinks().iterator();
        while (it.hasNext()) {
            EntryLink entryLink = (EntryLink) it.next();
            it.remove();
            removeEntryLink(entry, entryLink);
        }
        it = entry.getInfoLinks().iterator();
        while (it.hasNext()) {
            InfoLink infoLink = (InfoLink) it.next();
            it.remove();
            removeInfoLink(entry, infoLink);
        }
        it = entry.getCategoryLinks().iterator();
        while (it.hasNext()) {
            CategoryLink categoryLink = (CategoryLink) it.next();
            it.remove();
            removeCategoryLinkFromCategorised(entry, categoryLink);
        }
        for (BaseSelectionEntry baseSelectionEntry : entry.getSelectionEntries()) {
            detachEntryTree(baseSelectionEntry);
        }
        for (BaseSelectionEntry baseSelectionEntry2 : entry.getSelectionEntryGroups()) {
            detachEntryTree(baseSelectionEntry2);
        }
    }

    /**
     * Dispatch goes by field identity plus data type, in this order: rule description, book page,
     * name, then profile characteristic. A characteristic that is missing is created with this
     * type before its value is set. Any other pairing throws IllegalArgumentException.
     */
    private void setStringField(BaseModifyableData data, IModifierField field, String value) {
        if (field.getDataType() != Modifier.DataType.STRING) {
            throw new IllegalArgumentException();
        } else if (field == Rule.ModifierField.DESCRIPTION && (data instanceof Rule)) {
            ((Rule) data).setDescription(value);
        } else if (field == BaseBookData.ModifierField.PAGE && (data instanceof BaseBookData)) {
            data.setPage(value);
        } else if (field == BaseData.ModifierField.NAME && (data instanceof BaseData)) {
            data.setName(value);
        } else if (!(field instanceof CharacteristicType) || !(data instanceof Profile)) {
            throw new IllegalArgumentException();
        } else {
            CharacteristicType characteristicType = (CharacteristicType) field;
            Profile profile = (Profile) data;
            Characteristic findCharacteristic = findCharacteristic(profile, characteristicType.getId());
            if (findCharacteristic == null) {
                findCharacteristic = new Characteristic(characteristicType);
                profile.getCharacteristics().add(findCharacteristic);
            }
            findCharacteristic.setValue(value);
        }
    }

    /**
     * Replaces each info link on the entry with a copy of its target rule, profile or info group,
     * made from the link. Afterwards, links inside the entry's info groups are resolved as well.
     */
    private void expandInfoLinks(BaseEntry entry) {
        Iterator it = entry.getInfoLinks().iterator();
        while (it.hasNext()) {
            InfoLink infoLink = (InfoLink) it.next();
            InfoLink.Type fromId = InfoLink.Type.fromId(infoLink.getType());
            if (fromId == InfoLink.Type.RULE) {
                Rule findRule = findRule(infoLink.getTargetId());
                if (findRule != null) {
                    addRule(entry, findRule.copy(this, infoLink, true));
                }
            } else if (fromId == InfoLink.Type.PROFILE) {
                Profile findProfile = findProfile(infoLink.getTargetId());
                if (findProfile != null) {
                    addProfile(entry, findProfile.copy(this, infoLink, true));
                }
            } else if (fromId == InfoLink.Type.INFO_GROUP) {
                InfoGroup findInfoGroup = findInfoGroup(infoLink.getTargetId());
                if (findInfoGroup != null) {
                    addInfoGroup(entry, findInfoGroup.copy(this, infoLink, true));
                }
            }
            // The link is dropped whether or not its target was found or its type recognised, so
            // every link visited leaves the entry.
            it.remove();
            removeInfoLink(entry, infoLink);
        }
        for (InfoGroup infoGroup : entry.getInfoGroups()) {
            expandGroupInfoLinks(infoGroup);
        }
    }

    /**
     * Resolves the entry's info links first, then its entry links. A selection-entry link becomes
     * a copied entry added through addSelectionEntryTo, and a group link becomes a copied group.
     * Child entries and groups are then expanded with the same sharedOnly flag.
     */
    private void expandEntryLinks(BaseSelectionEntry entry, boolean sharedOnly) {
        expandInfoLinks(entry);
        Iterator it = entry.getEntryLinks().iterator();
        while (it.hasNext()) {
            SelectionEntryGroup findSelectionEntryGroup;
            EntryLink entryLink = (EntryLink) it.next();
            EntryLink.Type fromId = EntryLink.Type.fromId(entryLink.getType());
            if (fromId == EntryLink.Type.SELECTION_ENTRY) {
                // links to selection entries are left in place while expanding shared entries
                if (sharedOnly) {
                    // Skipped links are also not removed, so they survive for a later full pass.
                    continue;
                }
                SelectionEntry findSelectionEntry = findSelectionEntry(entryLink.getTargetId());
                if (findSelectionEntry != null) {
                    addSelectionEntryTo(entry, findSelectionEntry.copy(this, entryLink, true), false);
                }
            } else if (fromId == EntryLink.Type.SELECTION_ENTRY_GROUP) {
                findSelectionEntryGroup = findSelectionEntryGroup(entryLink.getTargetId());
                if (findSelectionEntryGroup != null) {
                    addSelectionEntryGroup(entry, findSelectionEntryGroup.copy(this, entryLink, true));
                }
            }
            // Every link that is not skipped is removed, including links of unrecognised type and
            // links whose target is missing.
            it.remove();
            removeEntryLink(entry, entryLink);
        }
        for (SelectionEntry selectionEntry : entry.getSelectionEntries()) {
            expandSelectionEntry(selectionEntry, sharedOnly);
        }
        for (SelectionEntryGroup selectionEntryGroup : entry.getSelectionEntryGroups()) {
            expandSelectionEntryGroup(selectionEntryGroup, sharedOnly);
        }
    }

    /**
     * Order matters here. Root rules and info links move onto the force. Force categories and
     * category info links are expanded. Shared entries and groups are expanded with sharedOnly
     * set, which keeps their selection-entry links. Root selection-entry links become top-level
     * copies. Then every selection entry gets a full expansion, and detachRootData strips the
     * shared originals.
     */
    private void expandCatalogue() {
        ElapsedTimer elapsedTimer = new ElapsedTimer();
        for (Rule rule : getAllRules()) {
            removeRootRule(rule);
            addRule(this.forceEntry, rule);
        }
        for (InfoLink infoLink : getAllInfoLinks()) {
            removeRootInfoLink(infoLink);
            addInfoLink(this.forceEntry, infoLink);
        }
        expandCategoryLinks();
        for (CategoryEntry categoryEntry : getCategoryEntries()) {
            expandCategoryEntry(categoryEntry);
        }
        for (SelectionEntry sharedEntry : getAllSharedSelectionEntries()) {
            expandSelectionEntry(sharedEntry, true);
        }
        for (SelectionEntryGroup sharedGroup : getAllSharedSelectionEntryGroups()) {
            expandSelectionEntryGroup(sharedGroup, true);
        }
        for (EntryLink entryLink : getAllEntryLinks()) {
            SelectionEntry selectionEntry = null;
            // Only root links of type SELECTION_ENTRY produce a copy. Links of any other type, or
            // with a missing target, are simply removed.
            if (EntryLink.Type.fromId(entryLink.getType()) == EntryLink.Type.SELECTION_ENTRY) {
                selectionEntry = findSelectionEntry(entryLink.getTargetId());
            }
            if (selectionEntry != null) {
                addSelectionEntry(selectionEntry.copy(this, entryLink, true), false);
            }
            removeRootEntryLink(entryLink);
        }
        // This full pass resolves selection-entry links that were left in place by the shared-only
        // pass above.
        for (SelectionEntry selectionEntry : getAllSelectionEntries()) {
            expandSelectionEntry(selectionEntry, false);
        }
        detachRootData();
        getPrinter().println("++ Expand catalogue: " + elapsedTimer.getElapsedTime());
    }

    /**
     * Categories only carry info links, so nothing else needs expanding.
     */
    private void expandCategoryEntry(CategoryEntry entry) {
        expandInfoLinks(entry);
    }

    /**
     * Resolves the force's info links, then gives the force the uncategorised category plus a copy
     * of each linked category made from its link. Each link is removed afterwards, even when its
     * target is missing.
     */
    private void expandCategoryLinks() {
        expandInfoLinks(this.forceEntry);
        // The uncategorised category is added before the copies, so it is listed first in
        // getForceCategoryEntries and findForceCategoryEntry can find it.
        addCategoryEntry(this.forceEntry, getUncategorised());
        Iterator it = this.forceEntry.getCategoryLinks().iterator();
        while (it.hasNext()) {
            CategoryLink categoryLink = (CategoryLink) it.next();
            CategoryEntry findCategoryEntry = findCategoryEntry(categoryLink.getTargetId());
            if (findCategoryEntry != null) {
                findCategoryEntry = findCategoryEntry.copy(this, categoryLink, true);
                addCategoryEntry(this.forceEntry, findCategoryEntry);
            }
            it.remove();
            removeCategoryLinkFromForce(this.forceEntry, categoryLink);
        }
    }

    /**
     * Same resolution as expandInfoLinks, but the copies are added into the group. It then
     * recurses through nested info groups.
     */
    private void expandGroupInfoLinks(InfoGroup group) {
        Iterator it = group.getInfoLinks().iterator();
        while (it.hasNext()) {
            InfoLink infoLink = (InfoLink) it.next();
            InfoLink.Type fromId = InfoLink.Type.fromId(infoLink.getType());
            if (fromId == InfoLink.Type.RULE) {
                Rule findRule = findRule(infoLink.getTargetId());
                if (findRule != null) {
                    addRuleToGroup(group, findRule.copy(this, infoLink, true));
                }
            } else if (fromId == InfoLink.Type.PROFILE) {
                Profile findProfile = findProfile(infoLink.getTargetId());
                if (findProfile != null) {
                    addProfileToGroup(group, findProfile.copy(this, infoLink, true));
                }
            } else if (fromId == InfoLink.Type.INFO_GROUP) {
                InfoGroup findInfoGroup = findInfoGroup(infoLink.getTargetId());
                if (findInfoGroup != null) {
                    addInfoGroupToGroup(group, findInfoGroup.copy(this, infoLink, true));
                }
            }
            it.remove();
            removeInfoLinkFromGroup(group, infoLink);
        }
        for (InfoGroup childGroup : group.getInfoGroups()) {
            expandGroupInfoLinks(childGroup);
        }
    }

    /**
     * Selection entries need no step beyond link expansion.
     */
    private void expandSelectionEntry(SelectionEntry entry, boolean sharedOnly) {
        expandEntryLinks(entry, sharedOnly);
    }

    /**
     * If the group's default id names an entry link, it is rewritten to qualifyName(link id,
     * target id). An id with no matching link is left unchanged. The rewrite happens before
     * expandEntryLinks removes this group's links.
     */
    private void expandSelectionEntryGroup(SelectionEntryGroup entry, boolean sharedOnly) {
        if (!RosterTextUtils.isEmpty(entry.getDefaultSelectionEntryId())) {
            EntryLink findEntryLink = findEntryLink(entry.getDefaultSelectionEntryId());
            if (findEntryLink != null) {
                entry.setDefaultSelectionEntryId(RosterTextUtils.qualifyName(findEntryLink.getId(), findEntryLink.getTargetId()));
            }
        }
        expandEntryLinks(entry, sharedOnly);
    }

    /**
     * Collects the target ids of non-hidden links into a set, so duplicates collapse, and takes
     * the first category with each id. Ids with no category are skipped, and the order follows set
     * iteration, not link order. For example, links to A, A and hidden B give just [A].
     */
    private List<CategoryEntry> filterVisibleCategories(Collection<CategoryEntry> categories, Collection<CategoryLink> links) {
        Set<String> categoryIds = new HashSet();
        for (CategoryLink categoryLink : links) {
            if (!categoryLink.isHidden()) {
                categoryIds.add(categoryLink.getTargetId());
            }
        }
        List list = new ArrayList();
        for (String id : categoryIds) {
            Iterator it = categories.iterator();
            while (it.hasNext()) {
                BaseData baseData = (CategoryEntry) it.next();
                if (baseData.getId().equals(id)) {
                    list.add(baseData);
                    break;
                }
            }
        }
        return list;
    }

    /**
     * A constraint is kept only when all four match: type id, field id, scope id and the percent
     * flag.
     */
    private List<Constraint> findConstraints(BaseEntry entry, Constraint.Type type, BaseQuery.Field field, BaseQuery.Scope scope, boolean percent) {
        List<Constraint> result = new ArrayList();
        for (Constraint constraint : entry.getConstraints()) {
            if (constraint.getType().equals(type.getId()) && constraint.getField().equals(field.getId()) && constraint.getScope().equals(scope.getId()) && constraint.isPercentValue() == percent) {
                result.add(constraint);
            }
        }
        return result;
    }

    /**
     * -1 means no upper limit. Modifiers count only when they resolve to a Constraint field whose
     * id equals this constraint's id; non-numeric values count as 0. SET can only raise the value,
     * and DECREMENT is ignored. For example, a constraint of 2 with INCREMENT 2 and SET 3 gives
     * max(3, 2+2) = 4.
     */
    private int resolveMaxValue(BaseModifyableData data, Constraint constraint) {
        int constraintValue = (int) constraint.getValue();
        if (constraintValue == -1) {
            return -1;
        }
        IModifierType type;
        double parseDouble;
        int incrementAmount = 0;
        int setAmount = constraintValue;
        Iterator it = data.getModifiers().iterator();
        while (it.hasNext()) {
            Modifier modifier = (Modifier) it.next();
            if ((resolveModifierField(data, modifier) instanceof Constraint) && modifier.getField().equals(constraint.getId())) {
                parseDouble = 0.0d;
                if (RosterTextUtils.isDecimalString(modifier.getValue())) {
                    parseDouble = Double.parseDouble(modifier.getValue());
                }
                type = resolveModifierTypeOf(modifier);
                if (type == Modifier.NumberModifierType.INCREMENT) {
                    // An increment that repeats has no fixed total, so the maximum is treated as
                    // unlimited.
                    if (!modifier.getRepeats().isEmpty()) {
                        return -1;
                    }
                    incrementAmount = (int) (((double) incrementAmount) + parseDouble);
                } else if (type == Modifier.NumberModifierType.SET) {
                    // A SET to -1 makes the maximum unlimited.
                    if (parseDouble == -1.0d) {
                        return -1;
                    }
                    if (parseDouble > ((double) setAmount)) {
                        setAmount = (int) parseDouble;
                    }
                }
            }
        }
        return Math.max(setAmount, constraintValue + incrementAmount);
    }

    /**
     * The mirror of resolveMaxValue. A constraint of 0 or less gives 0, a repeating DECREMENT
     * gives 0, SET can only lower the value, and INCREMENT is ignored. Both candidates are clamped
     * at 0. For example, 3 with DECREMENT 1 and SET 1 gives min(1, 2) = 1.
     */
    private int resolveMinValue(BaseModifyableData data, Constraint constraint) {
        int constraintValue = (int) constraint.getValue();
        if (constraintValue <= 0) {
            return 0;
        }
        IModifierType type;
        double parseDouble;
        int setAmount = constraintValue;
        int decrementAmount = 0;
        Iterator it = data.getModifiers().iterator();
        while (it.hasNext()) {
            Modifier modifier = (Modifier) it.next();
            if ((resolveModifierField(data, modifier) instanceof Constraint) && modifier.getField().equals(constraint.getId())) {
                parseDouble = 0.0d;
                if (RosterTextUtils.isDecimalString(modifier.getValue())) {
                    parseDouble = Double.parseDouble(modifier.getValue());
                }
                type = resolveModifierTypeOf(modifier);
                if (type == Modifier.NumberModifierType.DECREMENT) {
                    if (!modifier.getRepeats().isEmpty()) {
                        return 0;
                    }
                    decrementAmount = (int) (((double) decrementAmount) + parseDouble);
                } else if (type == Modifier.NumberModifierType.SET) {
                    if (parseDouble < ((double) setAmount)) {
                        setAmount = (int) parseDouble;
                    }
                }
            }
        }
        int finalAmount = constraintValue - decrementAmount;
        if (setAmount < 0) {
            setAmount = 0;
        }
        if (finalAmount < 0) {
            finalAmount = 0;
        }
        return Math.min(setAmount, finalAmount);
    }

    /**
     * Gathers every condition and repeat from modifiers on the force, the categories and each
     * inherited data list. Nested entries are not walked here, and duplicates are kept.
     * buildDependantIndex calls this after expansion.
     */
    private List<BaseFilteredQuery> collectQueries() {
        List queries = new ArrayList();
        collectModifierQueries(this.forceEntry, queries);
        for (CategoryEntry categoryEntry : getCategoryEntries()) {
            collectModifierQueries(categoryEntry, queries);
        }
        for (SelectionEntry selectionEntry : getSelectionEntries()) {
            collectModifierQueries(selectionEntry, queries);
        }
        for (SelectionEntryGroup selectionEntryGroup : getSelectionEntryGroups()) {
            collectModifierQueries(selectionEntryGroup, queries);
        }
        for (EntryLink entryLink : getEntryLinks()) {
            collectModifierQueries(entryLink, queries);
        }
        for (Rule rule : getRules()) {
            collectModifierQueries(rule, queries);
        }
        for (Profile profile : getProfiles()) {
            collectModifierQueries(profile, queries);
        }
        for (InfoGroup infoGroup : getInfoGroups()) {
            collectModifierQueries(infoGroup, queries);
        }
        for (InfoLink infoLink : getInfoLinks()) {
            collectModifierQueries(infoLink, queries);
        }
        return queries;
    }

    /**
     * Only selection entries, groups and entry links contribute links; the force and categories in
     * the ancestor list add none.
     */
    private List<CategoryLink> collectCategoryLinks(Collection<BaseEntry> entries) {
        List<CategoryLink> result = new ArrayList();
        for (BaseEntry entry : entries) {
            if (entry instanceof BaseSelectionEntry) {
                result.addAll(((BaseSelectionEntry) entry).getCategoryLinks());
            } else if (entry instanceof EntryLink) {
                result.addAll(((EntryLink) entry).getCategoryLinks());
            }
        }
        return result;
    }

    /**
     * Adds the entry, its shared original (if not already changed), each group ancestor and that
     * group's unchanged shared original, the force, and the entry's visible categories. The
     * contains guard makes a repeat call for the same entry a no-op.
     */
    private void collectChangeables(BaseSelectionEntry entry, Set<IChangeable> buffer) {
        if (!buffer.contains(entry)) {
            buffer.add(entry);
            if (!RosterTextUtils.isEmpty(entry.getSharedEntryId())) {
                SelectionEntry shared = findSelectionEntry(entry.getSharedEntryId());
                if (shared != null) {
                    if (!shared.isChanged()) {
                        buffer.add(shared);
                    }
                }
            }
            List<SelectionEntryGroup> groups = getGroupAncestors(entry);
            buffer.addAll(groups);
            for (SelectionEntryGroup group : groups) {
                if (!RosterTextUtils.isEmpty(group.getSharedEntryId())) {
                    SelectionEntryGroup shared2 = findSelectionEntryGroup(group.getSharedEntryId());
                    if (shared2 != null) {
                        if (!shared2.isChanged()) {
                            buffer.add(shared2);
                        }
                    }
                }
            }
            buffer.add(this.forceEntry);
            buffer.addAll(getCategoriesFor(entry));
        }
    }

    /**
     * Flattens nested condition groups depth-first into the buffer.
     */
    private void collectConditionQueries(ConditionGroup group, List<BaseFilteredQuery> buffer) {
        buffer.addAll(group.getConditions());
        for (ConditionGroup conditionGroup : group.getConditionGroups()) {
            collectConditionQueries(conditionGroup, buffer);
        }
    }

    /**
     * Skips a changeable that is already marked changed, and any dependant already changed or
     * already in the buffer. The buffer check ends cycles between mutually dependent entries. Each
     * new dependant also brings its scope parent when that parent is changeable, but the walk
     * recurses only through the dependant itself.
     */
    private void collectDependants(IChangeable changeable, Set<IChangeable> buffer) {
        if (!changeable.isChanged()) {
            Set<BaseEntry> dependants = (Set) this.dependantIndex.get(changeable);
            if (dependants != null) {
                for (BaseEntry dependant : dependants) {
                    if (!dependant.isChanged()) {
                        if (!buffer.contains(dependant)) {
                            buffer.add(dependant);
                            IQueryScope parent = getScopeParent(dependant);
                            if (parent instanceof IChangeable) {
                                buffer.add((IChangeable) parent);
                            }
                            collectDependants(dependant, buffer);
                        }
                    }
                }
            }
        }
    }

    /**
     * For each modifier, takes its conditions, repeats and nested condition groups, then descends
     * into the modifier groups.
     */
    private void collectModifierQueries(BaseModifyableData data, List<BaseFilteredQuery> buffer) {
        Iterator it = data.getModifiers().iterator();
        while (it.hasNext()) {
            Modifier modifier = (Modifier) it.next();
            buffer.addAll(modifier.getConditions());
            buffer.addAll(modifier.getRepeats());
            for (ConditionGroup conditionGroup : modifier.getConditionGroups()) {
                collectConditionQueries(conditionGroup, buffer);
            }
        }
        for (ModifierGroup modifierGroup : data.getModifierGroups()) {
            collectModifierGroupQueries(modifierGroup, buffer);
        }
    }

    /**
     * The group's own conditions and repeats come first, then those of each modifier in it, then
     * nested groups recursively.
     */
    private void collectModifierGroupQueries(ModifierGroup group, List<BaseFilteredQuery> buffer) {
        buffer.addAll(group.getConditions());
        buffer.addAll(group.getRepeats());
        Iterator it = group.getModifiers().iterator();
        while (it.hasNext()) {
            Modifier modifier = (Modifier) it.next();
            buffer.addAll(modifier.getConditions());
            buffer.addAll(modifier.getRepeats());
            for (ConditionGroup conditionGroup : modifier.getConditionGroups()) {
                collectConditionQueries(conditionGroup, buffer);
            }
        }
        for (ModifierGroup modifierGroup : group.getModifierGroups()) {
            collectModifierGroupQueries(modifierGroup, buffer);
        }
    }

    /**
     * Throws IllegalArgumentException until a build has made the catalogue ready.
     */
    public ForceEntry getForceEntry() {
        if (isReady()) {
            return this.forceEntry;
        }
        throw new IllegalArgumentException();
    }

    /**
     * With no primary link, this falls back to the uncategorised category. Otherwise the category
     * is looked up among the force's categories, and the result is null when the force does not
     * hold it.
     */
    public CategoryEntry getPrimaryCategory(BaseModifyableData container) {
        CategoryLink categoryLink = findPrimaryCategoryLink(container);
        return categoryLink == null ? getUncategorised() : findForceCategoryEntry(categoryLink.getTargetId());
    }

    /**
     * Returns the set stored in the index for the scope, or a new empty list when the scope has no
     * constrained entries.
     */
    protected Collection<BaseEntry> getConstrainedEntries(IQueryScope scope) {
        Collection<BaseEntry> entries = (Collection) this.constraintIndex.get(scope);
        return entries == null ? new ArrayList() : entries;
    }

    /**
     * Returns null when the group has no default. After expansion, the id may be the qualified
     * name written by expandSelectionEntryGroup.
     */
    protected SelectionEntry getDefaultSelectionEntry(SelectionEntryGroup group) {
        if (group == null || !isReady()) {
            throw new IllegalArgumentException();
        } else if (RosterTextUtils.isEmpty(group.getDefaultSelectionEntryId())) {
            return null;
        } else {
            return findSelectionEntry(group.getDefaultSelectionEntryId());
        }
    }

    /**
     * True when every direct child entry is collective and every child group is, recursively. A
     * group with no children is collective.
     */
    public boolean isCollectiveGroup(SelectionEntryGroup entry) {
        for (SelectionEntry childEntry : entry.getSelectionEntries()) {
            if (!childEntry.isCollective()) {
                return false;
            }
        }
        for (SelectionEntryGroup childGroup : entry.getSelectionEntryGroups()) {
            if (!isCollectiveGroup(childGroup)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A top-level entry always counts as incomplete. Otherwise the result is true as soon as a
     * child is not collective by either test, or a collective child is itself incomplete. An entry
     * with no children gives false.
     */
    public boolean hasIncompleteChildren(SelectionEntry entry) {
        if (entry == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        if (isTopLevel(entry)) {
            return true;
        }
        for (SelectionEntry childEntry : getAllChildSelectionEntries(entry)) {
            if (childEntry.isCollective() || isCollective(childEntry)) {
                if (hasIncompleteChildren(childEntry)) {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Works only on copies made for modification; anything else throws IllegalArgumentException. A
     * field that does not resolve leaves the data untouched. The current value is read, the
     * modifier is applied repeat times, and the result is written back. For example, 10 with
     * INCREMENT "2" and repeat 3 becomes 16, and repeat 0 writes 10 back.
     */
    public void applyModifier(BaseModifyableData data, Modifier modifier, int repeat) {
        if (data == null || modifier == null || !isReady()) {
            throw new IllegalArgumentException();
        } else if (data.isCopyForModify()) {
            IModifierField field = resolveModifierField(data, modifier);
            if (field != null) {
                if (field.getDataType() == null) {
                    throw new IllegalArgumentException();
                }
                double number;
                String result;
                int i;
                switch (field.getDataType()) {
                    case STRING:
                        result = getStringValue(data, field);
                        for (i = 0; i < repeat; i++) {
                            result = applyStringModifier(result, modifier);
                        }
                        setStringField(data, field, result);
                        break;
                    case NUMBER:
                        number = getNumberValue(data, field);
                        for (i = 0; i < repeat; i++) {
                            number = applyNumberModifier(number, modifier);
                        }
                        setNumberField(data, field, number);
                        break;
                    case BOOLEAN:
                        Boolean result2 = getHiddenValue(data, field);
                        for (i = 0; i < repeat; i++) {
                            result2 = applyBooleanModifier(result2, modifier);
                        }
                        setBooleanField(data, field, result2);
                        break;
                    // Category modifiers run once whatever the repeat count, and only on
                    // categorised data.
                    case CATEGORY:
                        if (data instanceof ICategorised) {
                            applyCategoryModifier((ICategorised) data, modifier);
                            return;
                        }
                        return;
                    default:
                        throw new IllegalArgumentException();
                }
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * A top-level selection entry's parent scope is its primary category. A category's parent is
     * the force when the category hangs off a ForceEntry, and null otherwise. Everything else goes
     * to resolveParentScope.
     */
    protected IQueryScope getScopeParent(BaseModifyableData container) {
        if (container instanceof SelectionEntry && isTopLevel(container)) {
            return getPrimaryCategory((SelectionEntry) container);
        } else if (!(container instanceof CategoryEntry)) {
            return resolveParentScope(container);
        } else {
            BaseData parent = container.getParent();
            if (parent instanceof ForceEntry) {
                return (ForceEntry) parent;
            }
            return null;
        }
    }

    /**
     * PARENT returns getScopeParent directly, null included. FORCE and PRIMARY_CATALOGUE both give
     * the force, and PRIMARY_CATEGORY gives a selection entry's primary category. SELF on a
     * non-scope container, PRIMARY_CATEGORY on a non-selection container, and any other scope all
     * fall through to resolveScopeAlias.
     */
    protected IQueryScope resolveScope(BaseModifyableData container, IQueryScope scope) {
        if (scope == BaseQuery.Scope.SELF) {
            if (container instanceof IQueryScope) {
                return (IQueryScope) container;
            }
        } else if (scope == BaseQuery.Scope.PARENT) {
            return getScopeParent(container);
        } else {
            if (scope == BaseQuery.Scope.FORCE || scope == BaseQuery.Scope.PRIMARY_CATALOGUE) {
                return this.forceEntry;
            }
            if (scope == BaseQuery.Scope.PRIMARY_CATEGORY && (container instanceof BaseSelectionEntry)) {
                return getPrimaryCategory((BaseSelectionEntry) container);
            }
        }
        return resolveScopeAlias(container, scope);
    }

    /**
     * collectChangeables and collectDependants skip items whose changed flag is set, so stale
     * flags left from an earlier round would drop those items from the next change set.
     */
    protected void resetChangedFlags() {
        this.forceEntry.setChanged(false);
        for (CategoryEntry categoryEntry : getCategoryEntries()) {
            categoryEntry.setChanged(false);
        }
        for (SelectionEntry selectionEntry : getAllSelectionEntries()) {
            clearChangedFlags(selectionEntry);
        }
        for (SelectionEntry sharedEntry : getAllSharedSelectionEntries()) {
            clearChangedFlags(sharedEntry);
        }
        for (SelectionEntryGroup sharedGroup : getAllSharedSelectionEntryGroups()) {
            clearChangedFlags(sharedGroup);
        }
    }

    /**
     * Arguments are checked, catalogues loaded and the force found. Validation runs on the
     * unexpanded data, and its errors are the return value. If the force id matches nothing, a
     * single error comes back and no expansion or indexing happens. Expansion must come before
     * both indexes, because they are built from the expanded copies.
     */
    public List<ErrorEntry> buildCatalogue(GameSystem gameSystem, Catalogue rootCatalogue, Map<String, Catalogue> libs, String forceEntryId, boolean isPlayOnly) {
        List<ErrorEntry> result;
        if (gameSystem == null || rootCatalogue == null || libs == null || RosterTextUtils.isEmpty(forceEntryId)) {
            throw new IllegalArgumentException();
        }
        getPrinter().println("\n+++++++++++++++++++++");
        getPrinter().println("+++ Set Catalogue +++");
        ElapsedTimer elapsedTimer = new ElapsedTimer();
        loadCatalogues(gameSystem, rootCatalogue, libs, new ArrayList(), isPlayOnly);
        this.forceEntry = findForceEntry(forceEntryId);
        if (this.forceEntry == null) {
            getPrinter().println("++ Set Catalogue Total: " + elapsedTimer.getElapsedTime());
            getPrinter().println("+++++++++++++++++++++\n");
            return Collections.singletonList(new ErrorEntry("No force entry found"));
        }
        result = validate(false);
        expandCatalogue();
        buildDependantIndex();
        buildConstraintIndex();
        getPrinter().println("++ Set Catalogue Total: " + elapsedTimer.getElapsedTime());
        getPrinter().println("+++++++++++++++++++++\n");
        return result;
    }

    /**
     * Only MAX constraints on selections in the parent scope, with no percent, are considered;
     * none means -1, unlimited. Any constraint that resolves to -1 makes the whole result -1.
     * Otherwise the largest value wins and is raised to the equipped count. For example, 2 and 4
     * with 5 equipped gives 5.
     */
    public int getMaxSelections(BaseEntry data, int equippedEntriesCount) {
        if (data == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        List<Constraint> maxConstraints = findConstraints(data, Constraint.Type.MAX, BaseQuery.Field.SELECTIONS, BaseQuery.Scope.PARENT, false);
        if (maxConstraints.isEmpty()) {
            return -1;
        }
        int value = Integer.MAX_VALUE;
        for (Constraint constraint : maxConstraints) {
            int allowedCount = resolveMaxValue(data, constraint);
            if (allowedCount == -1) {
                return -1;
            }
            if (value == Integer.MAX_VALUE || allowedCount > value) {
                value = allowedCount;
            }
        }
        return Math.max(value, equippedEntriesCount);
    }

    /**
     * Only MIN constraints on selections in the parent scope, with no percent, are considered;
     * none gives 0. Any constraint resolving to 0 or less gives 0. Otherwise the smallest value
     * wins and is capped at the equipped count. For example, 3 and 2 with 1 equipped gives 1.
     */
    public int getMinSelections(BaseEntry data, int equippedEntriesCount) {
        if (data == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        List<Constraint> minConstraints = findConstraints(data, Constraint.Type.MIN, BaseQuery.Field.SELECTIONS, BaseQuery.Scope.PARENT, false);
        if (minConstraints.isEmpty()) {
            return 0;
        }
        int value = Integer.MIN_VALUE;
        for (Constraint constraint : minConstraints) {
            int allowedCount = resolveMinValue(data, constraint);
            if (allowedCount <= 0) {
                return 0;
            }
            if (value == Integer.MIN_VALUE || allowedCount < value) {
                value = allowedCount;
            }
        }
        return Math.min(value, equippedEntriesCount);
    }

    public Catalogue getCatalogue() {
        return (Catalogue) getRoot();
    }

    /**
     * Takes the category links of the data and its ancestors (the flag is passed through to
     * getAncestors), then keeps the catalogue-level categories that those links show.
     */
    protected List<CategoryEntry> getCategoriesFor(BaseModifyableData data) {
        if (!isReady() || data == null) {
            throw new IllegalArgumentException();
        }
        return filterVisibleCategories(getCategoryEntries(), collectCategoryLinks(getAncestors(data, true)));
    }

    /**
     * The entry is looked up by id, so a passed copy maps to the indexed entry with the same id. A
     * missing or already changed entry yields an empty set. Otherwise the result holds the
     * directly affected items plus all their dependants, transitively.
     */
    protected Set<IChangeable> getChangeables(SelectionEntry entry) {
        if (entry == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        Set<IChangeable> changeables = new HashSet();
        SelectionEntry root = findSelectionEntry(entry.getId());
        if (root != null && !root.isChanged()) {
            collectChangeables(root, changeables);
        }
        Set<IChangeable> result = new HashSet();
        // Dependants are added to a separate set, so the loop over changeables is not modified
        // while it iterates.
        result.addAll(changeables);
        for (IChangeable changeable : changeables) {
            collectDependants(changeable, result);
        }
        return result;
    }

    /**
     * Returns the entries registered under the scope, such as those depending on the roster cost
     * limit, and their dependants. The scope key itself is not included.
     */
    protected Set<IChangeable> getScopeChangeables(ChangeScope scope) {
        if (scope == null || !isReady()) {
            throw new IllegalArgumentException();
        }
        Set changeables = new HashSet();
        collectDependants(scope, changeables);
        return changeables;
    }

    /**
     * Counts group ancestors, plus one when the entry is itself a group. An entry inside two
     * nested groups gives 2, and a group inside one group also gives 2.
     */
    protected int countSelectionSlots(BaseSelectionEntry entry) {
        if (entry == null || !isReady()) {
            throw new IllegalArgumentException();
        } else if (entry instanceof SelectionEntryGroup) {
            return getGroupAncestors(entry).size() + 1;
        } else {
            return getGroupAncestors(entry).size();
        }
    }

    /**
     * Holds the uncategorised category and the category copies made by expandCategoryLinks.
     */
    public List<CategoryEntry> getForceCategoryEntries() {
        if (isReady()) {
            return this.forceEntry.getCategoryEntries();
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void reset() {
        // After this, buildCatalogue must run again before any query that checks readiness.
        super.reset();
        this.forceEntry = null;
        this.constraintIndex = null;
        this.dependantIndex = null;
    }

    /**
     * Linear search of the force's categories by id, returning null when none matches. It throws
     * IllegalArgumentException when not ready or when the id is null.
     */
    public CategoryEntry findForceCategoryEntry(String categoryId) {
        if (isReady() && categoryId != null) {
            for (CategoryEntry categoryEntry : getForceCategoryEntries()) {
                if (categoryId.equals(categoryEntry.getId())) {
                    return categoryEntry;
                }
            }
            return null;
        }
        throw new IllegalArgumentException();
    }
}
