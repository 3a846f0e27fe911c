/*
 * Keeps a roster tree of forces, categories and nested selections in step with catalogue data, and
 * checks it against the catalogue's constraints. Public mutators such as selectEntry,
 * deselectEntry, setNumSelections, selectForce, selectFavourite, duplicateSelection and
 * setCostLimits follow one pattern: return early while the loading flag is set, set it, change the
 * tree, then call refresh. refresh marks the affected elements and their ancestors as changed and
 * rebuilds costs, categories and profiles of changed elements. It then validates them, inline or
 * on a thread pool, and clears the cached values and changed flags before dropping the loading
 * flag. The changed flags are the state shared between these steps, so marking has to come before
 * refreshing and validating, and clearing has to come last. The read-only getters build flat lists
 * of forces, categories, entries, selections and Spacer markers for display.
 */
package app.catalogue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.zalberia.model.data.BaseBookData;
import net.zalberia.model.data.BaseData;
import net.zalberia.model.data.BaseEntry;
import net.zalberia.model.data.BaseInfo;
import net.zalberia.model.data.BaseModifyableData;
import net.zalberia.model.data.BaseQuery;
import net.zalberia.model.data.BaseRootEntry;
import net.zalberia.model.data.BaseSelectionEntry;
import net.zalberia.model.data.Catalogue;
import net.zalberia.model.data.CategoryEntry;
import net.zalberia.model.data.Constraint;
import net.zalberia.model.data.Cost;
import net.zalberia.model.data.CostType;
import net.zalberia.model.data.ForceEntry;
import net.zalberia.model.data.GameSystem;
import net.zalberia.model.data.IChangeable;
import net.zalberia.model.data.INamed;
import net.zalberia.model.data.IQueryScope;
import net.zalberia.model.data.InfoGroup;
import net.zalberia.model.data.Publication;
import net.zalberia.model.data.SelectionEntry;
import net.zalberia.model.data.SelectionEntryGroup;
import net.zalberia.model.roster.BaseRosterElement;
import net.zalberia.model.roster.BaseSelectable;
import net.zalberia.model.roster.BaseSelectionParent;
import net.zalberia.model.roster.Category;
import net.zalberia.model.roster.Force;
import net.zalberia.model.roster.Roster;
import net.zalberia.model.roster.Selection;
import net.zalberia.model.roster.Spacer;

import app.comparator.CategoryComparator;
import app.comparator.EntryComparator;
import app.comparator.NameComparator;
import app.comparator.SelectionComparator;
import app.comparator.SelectionTypeComparator;
import app.settings2.AppConstants.ChangeScope;
import app.settings2.AppConstants.ForceLayout;
import app.settings2.AppConstants.SelectionMode;
import app.settings2.Platform;
import app.roster.ElapsedTimer;
import app.roster.ErrorEntry;
import app.roster.PerformanceStats;
import app.roster.Printer;
import app.roster.RosterTextUtils;

/**
 * Builds on RosterManager, which supplies the tree lookups, the per-force CatalogueBuilder,
 * applyModifiers, selection counting and the roster and cost bookkeeping used throughout.
 */
public class RosterEngine extends RosterManager {
	/**
	 * Number of worker threads used by validateRoster; a value of 1 makes every validation check
	 * run inline on the calling thread.
	 */
	private final int threadCount;
	/**
	 * Guard against nested or overlapping changes: mutators that see it set return without doing
	 * anything, and refresh or setRoster set it back to false when they finish.
	 */
	private boolean loading;
	public RosterEngine(int threadCount, boolean validateData, Platform platform, Printer logger, PerformanceStats stats) {
		super(validateData, platform, logger, stats);
		// The count is clamped, so a request of 0 or less becomes 1, and the IOS platform always
		// gets 1. For example, 4 on any other platform stays 4.
		if (platform == Platform.IOS || threadCount < 1) {
			this.threadCount = 1;
		} else {
			this.threadCount = threadCount;
		}
		this.loading = false;
	}
	
	/**
	 * Collects every roster element touched by a set of changed catalogue items, starting with the
	 * selectable that triggered the change. ForceEntry items add each force built from that entry,
	 * CategoryEntry items add the matching category in every force, and selection entries or
	 * groups add all their selections found anywhere in the roster. Other changeable types add
	 * nothing. The Set drops duplicates when several changeables point at the same element.
	 */
	private Set<BaseSelectable> gatherAffected(CatalogueBuilder catMgr, BaseSelectable selectable, Set<IChangeable> changeables) {
		Set<BaseSelectable> affected = new HashSet<>();
		affected.add(selectable);
		for (IChangeable changeable : changeables) {
			if (changeable instanceof ForceEntry) {
				ForceEntry forceEntry = (ForceEntry) changeable;
				for (Force force : getAllForces()) {
					if (force.getEntryId().equals(forceEntry.getId())) {
						affected.add(force);
					}
				}
			} else if (changeable instanceof CategoryEntry) {
				CategoryEntry categoryEntry = (CategoryEntry) changeable;
				for (Force force : getAllForces()) {
					Category category = getCategoryByEntryId(force, categoryEntry.getId());
					if (category != null) {
						affected.add(category);
					}
				}
			} else if (changeable instanceof BaseSelectionEntry){
				BaseSelectionEntry entry = (BaseSelectionEntry) changeable;
				// The search starts at the whole roster rather than at the selectable, so a change
				// to an entry reaches its selections in every force.
				affected.addAll(findSelections(catMgr, getRoster(), entry, false, true, true));
			}
		}
		return affected;
	}
	
	/**
	 * Recomputes the stored costs of a selection and its whole subtree. Modifiers are evaluated in
	 * the context of the parent element, and each catalogue cost is scaled by the selection's
	 * number. For example, a cost of 15 on a selection with number 3 becomes 45. Each child is
	 * then recomputed with this selection as its parent.
	 */
	private void updateCosts(CatalogueBuilder catMgr, BaseSelectionParent curParent, Selection selection) {
		SelectionEntry entry = catMgr.findSelectionEntry(selection.getEntryId());
		SelectionEntry modifiedEntry = (SelectionEntry) applyModifiers(catMgr, curParent, entry, false);
		List<Cost> costs = new ArrayList<>();
		for (Cost cost : modifiedEntry.getCosts()) {
			// The value is written to the object returned by copy() instead of the catalogue's
			// Cost, so the entry's own figures are left as they were.
			Cost costCopy = cost.copy();
			costCopy.setValue(costCopy.getValue() * selection.getNumber());
			CostType costType = catMgr.findCostType(cost.getTypeId());
			// Hiding follows the cost type, so a hidden cost type hides this cost on every
			// selection.
			costCopy.setHidden(costType.isHidden());
			costs.add(costCopy);
		}
		selection.setCosts(costs);
		for (Selection child : selection.getSelections()) {
			updateCosts(catMgr, selection, child);
		}
	}
	
	/**
	 * Favourites hold costs from when they were stored, so they are recomputed against this force
	 * before being sorted for display.
	 */
	private List<Selection> getFavourites(Force force, CategoryEntry categoryEntry) {
		validateCall("getFavourites(Force, CategoryEntry)", categoryEntry);
		CatalogueBuilder catMgr = getCatalogueManagerForForce(force);
		List<Selection> favourites = getFavouritesInCategory(catMgr, force, categoryEntry);
		for (Selection selection : favourites) {
			updateCosts(catMgr, force, selection);
		}
		Collections.sort(favourites, new SelectionComparator());
		return favourites;
	}
	
	/**
	 * Re-attaches the category links and the profiles and rules to a detached selection tree,
	 * using the non-UI modifier pass; createSelection calls it when asked to clean a new
	 * selection.
	 */
	private void refreshSelectionEntry(CatalogueBuilder catMgr, Selection selection) {
		SelectionEntry selectionEntry = catMgr.findSelectionEntry(selection.getEntryId());
		addCategoryLinks(catMgr, selection, selectionEntry, catMgr.getGroupAncestors(selectionEntry));
		applyProfilesAndRules(catMgr, selection, selectionEntry, false);
		for (Selection child : selection.getSelections()) {
			refreshSelectionEntry(catMgr, child);
		}
	}
	
	// Largest minimum selections constraint of the entry that applies to the given parent
	private int getConstraintLimit(BaseSelectionParent curParent, BaseEntry entry) {
		// Only constraints that are not percentages, are of type MIN and count SELECTIONS are
		// considered. PARENT scope always applies; FORCE, PRIMARY_CATEGORY and ROSTER scopes apply
		// only when the parent is a Force. For example, a min 2 parent constraint and a min 3
		// force constraint give 2 under a Selection and 3 under a Force.
		double limit = 0;
		for (Constraint constraint : entry.getConstraints()) {
			if (constraint.isPercentValue()) {
				continue;
			}
			if (Constraint.Type.fromId(constraint.getType()) != Constraint.Type.MIN) {
				continue;
			}
			if (BaseQuery.Field.fromId(constraint.getField()) != BaseQuery.Field.SELECTIONS) {
				continue;
			}
			boolean applies = false;
			BaseQuery.Scope scope = BaseQuery.Scope.fromId(constraint.getScope());
			if (scope == BaseQuery.Scope.PARENT)  {
				applies = true;
			} else if (curParent instanceof Force) {
				if (scope == BaseQuery.Scope.FORCE
						|| scope == BaseQuery.Scope.PRIMARY_CATEGORY
						|| scope == BaseQuery.Scope.ROSTER) {
					applies = true;
				}
			}
			if (applies) {
				if (constraint.getValue() > limit) {
					limit = constraint.getValue();
				}
			}
		}
		// A negative minimum is raised to 0, and the cast below truncates fractions, so 2.5
		// becomes 2.
		if (limit < 0) {
			limit = 0;
		}
		return (int) limit;
	}
	
	/**
	 * Runs the collective count check now when there is no task list (single-threaded validation),
	 * or queues it for the thread pool; the arguments are final so the anonymous Callable can
	 * capture them.
	 */
	private <T extends BaseSelectionEntry> void scheduleCollectiveCheck(final CatalogueBuilder catMgr, final Selection selection,
			final List<T> entries, List<Callable<Void>> tasks) {
		if (tasks == null) {
			checkCollective(catMgr, selection, entries);
		} else {
			tasks.add(new Callable<Void>() { public Void call() {
				checkCollective(catMgr, selection, entries);
				return null;
			}});
		}
	}
	
	/**
	 * Evaluates one MIN or MAX constraint of an entry against the element it is scoped to and
	 * records a readable error on curParent when the limit is broken. It returns without an error
	 * when the scope element or the constrained field cannot be resolved, or when the value or the
	 * limit is NaN.
	 */
	private void checkConstraint(final CatalogueBuilder catMgr, final BaseRosterElement curParent, BaseEntry checkedEntry,
			Constraint constraint, IQueryScope constraintScope, boolean isCollective) {
		BaseRosterElement scopeRoster = resolveScopeElement(catMgr, curParent, checkedEntry, constraintScope);
		if (scopeRoster == null) {
			return;
		}
		INamed field = catMgr.resolveField(checkedEntry, constraint);
		if (field == null) {
			return;
		}
		BaseEntry query = checkedEntry;
		// For a shared constraint on an entry that links to a shared entry or group, the count is
		// taken for the shared target, so every link to it counts toward one total.
		if (constraint.isShared() && checkedEntry instanceof BaseSelectionEntry) {
			BaseSelectionEntry selectionEntry = (BaseSelectionEntry) checkedEntry;
			if (!RosterTextUtils.isEmpty(selectionEntry.getSharedEntryId())) {
				if (selectionEntry instanceof SelectionEntry) {
					query = catMgr.findSelectionEntry(selectionEntry.getSharedEntryId());
				} else if (selectionEntry instanceof SelectionEntryGroup) {
					query = catMgr.findSelectionEntryGroup(selectionEntry.getSharedEntryId());
				} else {
					// Only the two concrete selection entry kinds are expected here; any other
					// BaseSelectionEntry subclass is rejected.
					throw new IllegalArgumentException();
				}
			}
		}
		// The error id combines parent, queried entry and constraint, so the same shared
		// constraint reached through several links maps to one id per parent.
		final String id = RosterTextUtils.joinQualifiedName(curParent.getId(), query.getId(), constraint.getId());
		if (query.isShared()) {
			// Tasks for different entries can run at once on the same parent, so the check-and-add
			// on the id list is done under the parent's lock; the first task to record the id
			// evaluates the constraint and later ones return.
			synchronized (curParent) {
				if (curParent.getValidationErrorIds().contains(id)) {
					return;
				}
				curParent.getValidationErrorIds().add(id);
			}
		}
		
		// The count comes from the queried entry (the shared target when one applies), while the
		// limit is computed from the entry that owns the constraint.
		double value = getQueryValue(catMgr, query, constraint, scopeRoster, false, true);
		if (Double.isNaN(value)) {
			return;
		}
		double limit = getQueryNumber(catMgr, checkedEntry, constraint, scopeRoster, true);
		if (Double.isNaN(limit)) {
			return;
		}
		if (isCollective) {
			// A collective constraint is judged per model, so the total is divided by the parent's
			// number. For example, 6 matching selections under a parent with number 3 give 2 each.
			value /= ((Selection) curParent).getNumber();
		}
		Constraint.Type constraintType = Constraint.Type.fromId(constraint.getType());
		// A MAX passes when value is at most limit and a MIN when value is at least limit; for
		// example a max 2 with value 3 goes on to report an error.
		if (constraintType == Constraint.Type.MAX && value <= limit) {
			return;
		}
		if (constraintType == Constraint.Type.MIN && value >= limit) {
			return;
		}
		final String of;
		// Wording depends on the entry kind: a selection entry reads "of X", anything else (a
		// group or force entry) reads "from X".
		if (checkedEntry instanceof SelectionEntry) {
			of = " of ";
		} else {
			of = " from ";
		}
		StringBuilder errorMessage = new StringBuilder();
		if (field == BaseQuery.Field.SELECTIONS) {
			if (constraintType == Constraint.Type.MAX) {
				errorMessage.append(curParent.getFullName());
				errorMessage.append(" has ");
				// The amount shown is the excess. For example, value 3 against maximum 2 reads
				// "has 1 too many selections of X (maximum 2".
				errorMessage.append(RosterTextUtils.formatNumber(value - limit));
				errorMessage.append(" too many selections");
				errorMessage.append(of);
				errorMessage.append(checkedEntry.getName());
				errorMessage.append(" (maximum ");
				errorMessage.append(RosterTextUtils.formatNumber(limit));
			} else if (constraintType == Constraint.Type.MIN) {
				errorMessage.append(curParent.getFullName());
				errorMessage.append(" must have ");
				errorMessage.append(RosterTextUtils.formatNumber(limit - value));
				errorMessage.append(" more selections");
				errorMessage.append(of);
				errorMessage.append(checkedEntry.getName());
				errorMessage.append(" (minimum ");
				errorMessage.append(RosterTextUtils.formatNumber(limit));
			}
		} else if (field instanceof CostType) { 
			CostType type = (CostType) field;
			// A limit cost type refers to another cost type, and that type is looked up so the
			// message shows the real cost name.
			if (type.isLimit()) {
				type = catMgr.findCostType(type.getCostTypeId());
			}
			if (constraintType == Constraint.Type.MAX) {
				errorMessage.append(curParent.getFullName());
				errorMessage.append(" has spent ");
				errorMessage.append(RosterTextUtils.formatNumber(value - limit));
				errorMessage.append(type.getName());
				errorMessage.append(" too much");
				errorMessage.append(of);
				errorMessage.append(checkedEntry.getName());
				errorMessage.append(" (maximum ");
				errorMessage.append(RosterTextUtils.formatNumber(limit));
				errorMessage.append(type.getName());
			} else if (constraintType == Constraint.Type.MIN) {
				errorMessage.append(curParent.getFullName());
				errorMessage.append(" must spend ");
				errorMessage.append(RosterTextUtils.formatNumber(limit - value));
				errorMessage.append(type.getName());
				errorMessage.append(" more");
				errorMessage.append(of);
				errorMessage.append(checkedEntry.getName());
				errorMessage.append(" (minimum ");
				errorMessage.append(RosterTextUtils.formatNumber(limit));
				errorMessage.append(type.getName());
			}
		} else if (field == BaseQuery.Field.FORCES) {
			if (constraintType == Constraint.Type.MAX) {
				errorMessage.append(curParent.getFullName());
				errorMessage.append(" has ");
				errorMessage.append(RosterTextUtils.formatNumber(value - limit));
				errorMessage.append(" too many forces");
				errorMessage.append(of);
				errorMessage.append(checkedEntry.getName());
				errorMessage.append(" (maximum ");
				errorMessage.append(RosterTextUtils.formatNumber(limit));
			} else if (constraintType == Constraint.Type.MIN) {
				errorMessage.append(curParent.getFullName());
				errorMessage.append(" must have ");
				errorMessage.append(RosterTextUtils.formatNumber(limit - value));
				errorMessage.append(" more forces");
				errorMessage.append(of);
				errorMessage.append(checkedEntry.getName());
				errorMessage.append(" (minimum ");
				errorMessage.append(RosterTextUtils.formatNumber(limit));
			}
		}
		// Percentage constraints add the base they were computed from, e.g. " / 25% of" followed
		// by the field's name, before the closing parenthesis.
		if (constraint.isPercentValue()) {
			errorMessage.append(" / ");
			errorMessage.append(RosterTextUtils.formatNumber(constraint.getValue()));
			errorMessage.append("% of ");
			errorMessage.append(field.getName());
		}
		if (isCollective) {
			errorMessage.append(" each");
		}
		errorMessage.append(")");
		// Errors are added under the element's lock because several validation tasks may write to
		// the same element.
		addValidationError(curParent, id, errorMessage.toString());
	}
	
	/**
	 * Builds an empty percentage cost whose type id is the original type id qualified with
	 * "percent" and whose name is "%"; calculatePercentOfRosterCost fills in the value when it
	 * can.
	 */
	private Cost createPercentCost(Cost cost) {
		Cost percentCost = new Cost();
		percentCost.setTypeId(RosterTextUtils.qualifyName(cost.getTypeId(), "percent"));
		percentCost.setName("%");
		return percentCost;
	}
	
	/**
	 * Walks a force subtree and queues or runs checks. Only a changed force has its errors cleared
	 * and its own entry constraints and hidden category checks redone, but categories, selections
	 * and sub-forces are always visited because each carries its own changed flag.
	 */
	private void validateForce(final Force force, List<Callable<Void>> tasks) {
		final CatalogueBuilder catMgr = getCatalogueManagerForForce(force);
		if (force.isChanged()) {
			force.getValidationErrors().clear();
			force.getValidationErrorIds().clear();
			scheduleSelectableCheck(catMgr, force, catMgr.getForceEntry(), tasks);
			scheduleEntryCheck(catMgr, force, catMgr.getForceCategoryEntries(), tasks);
		}
		for (Category category : force.getCategories()) {
			validateCategory(catMgr, force, category, tasks);
		}
		for (Selection selection : force.getSelections()) {
			validateSelection(catMgr, selection, tasks);
		}
		for (Force subForce : force.getForces()) {
			validateForce(subForce, tasks);
		}
	}
	
	/**
	 * Collects, for every category of the force's entry, the catalogue selection entries that
	 * belong to it; an entry in two categories appears once per category.
	 */
	private List<SelectionEntry> getDefaultEntries(CatalogueBuilder catMgr, Force force) {
		List<SelectionEntry> filteredEntries = new ArrayList<>();
		ForceEntry forceEntry = catMgr.findForceEntry(force.getEntryId());
		for (CategoryEntry categoryEntry : forceEntry.getCategoryEntries()) {
			filteredEntries.addAll(getEntriesForCategory(catMgr, force, categoryEntry));
		}
		return filteredEntries;
	}
	
	/**
	 * Uncategorised pseudo-categories have no catalogue entry to check, so they are skipped even
	 * when changed.
	 */
	private void validateCategory(final CatalogueBuilder catMgr, final Force force, Category category, List<Callable<Void>> tasks) {
		if (category.isChanged() && !DataIndex2.isUncategorisedId(category.getEntryId())) {
			category.getValidationErrors().clear();
			category.getValidationErrorIds().clear();
			final CategoryEntry categoryEntry = catMgr.findForceCategoryEntry(category.getEntryId());
			scheduleSelectableCheck(catMgr, category, categoryEntry, tasks);
			scheduleEntryCheck(catMgr, category, getEntriesForCategory(catMgr, force, categoryEntry), tasks);
		}
	}
	
	/**
	 * Returns unmodified catalogue entries whose modified form belongs to the category, so
	 * modifiers that move an entry into or out of a category are honoured. The result is empty
	 * when the force has no category for this entry.
	 */
	private List<SelectionEntry> getEntriesForCategory(CatalogueBuilder catMgr, Force force, CategoryEntry categoryEntry) {
		List<SelectionEntry> filteredEntries = new ArrayList<>();
		Category category = getCategoryByEntryId(force, categoryEntry.getId());
		if (category == null) {
			return filteredEntries;
		}
		for (SelectionEntry selectionEntry : catMgr.getAllSelectionEntries()) {
			SelectionEntry modifiedEntry = (SelectionEntry) applyModifiers(catMgr, category, selectionEntry, false);
			if (catMgr.belongsToCategory(modifiedEntry, categoryEntry, true)) {
				filteredEntries.add(selectionEntry);
			}
		}
		return filteredEntries;
	}
	
	/**
	 * Queues or directly runs the check that reports selections of entries that modifiers have
	 * hidden, following the same inline-or-task rule as the other schedule methods.
	 */
	private <T extends BaseEntry> void scheduleEntryCheck(final CatalogueBuilder catMgr, final BaseSelectable checkedElement,
			final List<T> entries, List<Callable<Void>> tasks) {
		if (tasks == null) {
			checkHiddenEntries(catMgr, checkedElement, entries);
		} else {
			tasks.add(new Callable<Void>() { public Void call() {
				checkHiddenEntries(catMgr, checkedElement, entries);
				return null;
			}});
		}
	}
	
	/**
	 * Rebuilds validation errors for the whole roster. Roster-level cost limits are checked right
	 * here, roster-scoped constraints and per-force checks are either run inline or collected as
	 * tasks, and the collected tasks then run on a fixed thread pool.
	 */
	private void validateRoster() {
		ElapsedTimer timer = new ElapsedTimer();
		final Roster roster = getRoster();
		// Reset the roster's validation errors
		roster.getValidationErrors().clear();
		roster.getValidationErrorIds().clear();
		// Check the roster's cost limits
		for (Cost costLimit : roster.getCostLimits()) {
			Cost rosterCost = getCostByType(costLimit.getTypeId());
			// A cost only over its limit gives an error. For example, a roster total of 2050
			// against a limit of 2000 reports an excess of 50 followed by the limit's name.
			if (rosterCost != null && rosterCost.getValue() > costLimit.getValue()) {
				String errorMessage = "Roster is over the " + costLimit.getName()
						+ " limit by " + RosterTextUtils.formatNumber(rosterCost.getValue() - costLimit.getValue()) + costLimit.getName();
				roster.getValidationErrors().add(new ErrorEntry(roster, errorMessage));
			}
		}
		// A null task list is the signal, passed down through every validate and schedule method,
		// to run checks immediately instead of queuing them.
		List<Callable<Void>> tasks = null;
		if (threadCount > 1) {
			tasks = new ArrayList<>();
		}
		// Roster-scoped constraints are checked once per force, since each force may use a
		// different catalogue with its own roster constraints.
		for (final Force force : getAllForces()) {
			if (tasks == null) {
				checkRosterConstraints(roster, force);
			} else {
				tasks.add(new Callable<Void>() { public Void call() {
					checkRosterConstraints(roster, force);
					return null;
				}});
			}
		}
		// Clean up and recalculate the validation errors for every force
		for (Force force : roster.getForces()) {
			validateForce(force, tasks);
		}
		// invokeAll blocks until every queued check has finished, so the errors are complete
		// before refresh goes on to clear the changed flags.
		if (tasks != null) {
			ExecutorService executor = Executors.newFixedThreadPool(threadCount);
			try {
				// executes all tasks and waits for them to finish
				executor.invokeAll(tasks);
			} catch (InterruptedException e) {
				// An interruption is only logged, so some checks may not have run and their errors
				// can be missing from this pass.
				getLogger().println("Interrupted! " + e.getMessage());
			} finally {
				// The pool is created per validation and shut down in the finally block whether or
				// not the wait was interrupted.
				executor.shutdown();
			}
		}
		getLogger().println("++ Validate roster (" + threadCount + " threads): " + timer.getElapsedTime());
	} // END validateRoster()
	
	/**
	 * Queues or runs the constraint checks that target the element's own entry; like the other
	 * schedule methods it captures final arguments for the anonymous Callable.
	 */
	private void scheduleSelectableCheck(final CatalogueBuilder catMgr, final BaseSelectable checkedElement,
			final BaseEntry entry, List<Callable<Void>> tasks) {
		if (tasks == null) {
			checkEntryConstraints(catMgr, checkedElement, entry);
		} else {
			tasks.add(new Callable<Void>() { public Void call() {
				checkEntryConstraints(catMgr, checkedElement, entry);
				return null;
			}});
		}
	}
	
	/**
	 * Changed selections get their error lists cleared and have four checks scheduled: their own
	 * entry constraints, hidden child entries, hidden child groups, and equal collective counts
	 * across sibling models. Sub-selections are always visited because they carry their own
	 * changed flags.
	 */
	private void validateSelection(final CatalogueBuilder catMgr, Selection selection, List<Callable<Void>> tasks) {
		if (selection.isChanged()) {
			selection.getValidationErrors().clear();
			selection.getValidationErrorIds().clear();
			final SelectionEntry selectionEntry = catMgr.findSelectionEntry(selection.getEntryId());
			scheduleSelectableCheck(catMgr, selection, selectionEntry, tasks);
			List<SelectionEntry> childEntries = catMgr.getAllChildSelectionEntries(selectionEntry);
			scheduleEntryCheck(catMgr, selection, childEntries, tasks);
			scheduleCollectiveCheck(catMgr, selection, childEntries, tasks);
			List<SelectionEntryGroup> childGroups = catMgr.getAllSelectionEntryGroups(selectionEntry);
			scheduleEntryCheck(catMgr, selection, childGroups, tasks);
			scheduleCollectiveCheck(catMgr, selection, childGroups, tasks);
		}
		for (Selection subSelection : selection.getSelections()) {
			validateSelection(catMgr, subSelection, tasks);
		}
	}
	
	/**
	 * Builds a detached selection for an entry under a parent without attaching it to the tree or
	 * marking anything changed, as used for temporary previews. Default children come from each
	 * child entry's minimum constraint and each group's defaults, then parent links and costs are
	 * set. When clean is true, categories, profiles and rules are attached as well.
	 */
	private Selection createSelection(CatalogueBuilder catMgr, BaseSelectionParent curParent, SelectionEntry selectionEntry, boolean clean) {
		// The entry is looked up again by id in this catalogue manager, so the selection is built
		// from that manager's version of the entry.
		SelectionEntry entryClone = catMgr.findSelectionEntry(selectionEntry.getId());
		// Create a new selection object (it is not yet attached to the tree)
		Selection selection = new Selection(entryClone, false);
		// If we're a collective selection, add the same number of additional selections as the parent
		if (curParent instanceof Selection && entryClone.isCollective() && !catMgr.hasIncompleteChildren(entryClone)) {
			// A collective child of a selection takes the parent's number, so a parent with number
			// 5 yields a child with number 5.
			Selection parentSelection = (Selection) curParent;
			selection.setNumber(parentSelection.getNumber());
		}
		// Add any default entries for this selection
		for (SelectionEntry curEntry : entryClone.getSelectionEntries()) {
			// Each child entry starts with its minimum, evaluated in the context of the parent
			// being added to.
			int num = getConstraintLimit(curParent, curEntry);
			addSelections(catMgr, selection, curEntry, num);
		}
		// Add any default groups + entries for this selection
		for (SelectionEntryGroup curGroup : entryClone.getSelectionEntryGroups()) {
			addGroupSelections(catMgr, selection, curGroup);
		}
		// Set the current selection's parent link (applies recursively from this point downwards)
		setParents(selection, curParent);
		// Recalculate the current selection costs
		updateCosts(catMgr, curParent, selection);
		// Minimally clean up any new selections
		if (clean) {
			refreshSelectionEntry(catMgr, selection);
		}
		// setParents runs after all defaults were added, because addSelections and
		// addGroupSelections build children without parent links.
		return selection;
	}
	
	/**
	 * Appends the errors of an element and its descendants to the list depth-first and returns the
	 * same list. A Force recurses into its categories, a Category into the selections reported by
	 * getSelectionsOf, and a Selection into its sub-selections.
	 */
	private List<ErrorEntry> collectErrors(BaseRosterElement element, List<ErrorEntry> errors) {
		errors.addAll(element.getValidationErrors());
		if (element instanceof Roster) {
			for (Force force : getAllForces()) {
				collectErrors(force, errors);
			}
		} else if (element instanceof Force) {
			Force subElement = (Force) element;
			for (Category subCategory : subElement.getCategories()) {
				collectErrors(subCategory, errors);
			}
		} else if (element instanceof Category) {
			Category subElement = (Category) element;
			for (Selection subSelection : getSelectionsOf(subElement, false, false, false)) {
				collectErrors(subSelection, errors);
			}
		} else if (element instanceof Selection) {
			Selection subElement = (Selection) element;
			for (Selection subSelection : subElement.getSelections()) {
				collectErrors(subSelection, errors);
			}
		}
		return errors;
	}
	
	/**
	 * Called after an existing selection's number was raised by one to add the extra collective
	 * children the new model needs. Here num is the number before the increase, and each
	 * collective child entry gets count / num more selections. For example, going from 2 to 3 with
	 * 4 existing children adds 4 / 2 = 2, leaving 6, which is 2 per model.
	 */
	private void addCollectiveSelections(CatalogueBuilder catMgr, Selection selection) {
		BaseSelectionEntry entry = catMgr.findSelectionEntry(selection.getEntryId());
		int num = selection.getNumber() - 1;
		// A number of 1 means there was no earlier model to take a per-model count from, and
		// dividing by zero has to be avoided.
		if (num == 0) {
			return;
		}
		for (SelectionEntry curEntry : catMgr.getAllChildSelectionEntries(entry)) {
			if (!curEntry.isCollective()) {
				continue;
			}
			// Entries with incomplete children are kept as separate selections instead of being
			// counted by number, so they are not topped up here.
			if (catMgr.hasIncompleteChildren(curEntry)) {
				continue;
			}
			int count = countMatchingSelections(catMgr, selection, curEntry, false, false, false);
			int targetCount = (int) Math.ceil(count / num);
			for (int i = 0; i < targetCount; i++) {
				addSelection2(catMgr, selection, curEntry);
			}
		}
		// Only the entry's direct groups are handled, and for each collective group only its
		// default entry is topped up.
		for (SelectionEntryGroup curGroup : entry.getSelectionEntryGroups()) {
			if (!curGroup.isCollective()) {
				continue;
			}
			SelectionEntry defaultEntry = catMgr.getDefaultSelectionEntry(curGroup);
			if (defaultEntry == null) {
				continue;
			}
			if (catMgr.hasIncompleteChildren(defaultEntry)) {
				continue;
			}
			int count = countMatchingSelections(catMgr, selection, defaultEntry, false, false, false);
			int targetCount = (int) Math.ceil(count / num);
			for (int i = 0; i < targetCount; i++) {
				addSelection2(catMgr, selection, defaultEntry);
			}
		}
	}
	
	/**
	 * Points the selection at its parent and each descendant at the selection directly above it.
	 */
	private void setParents(Selection selection, BaseSelectable parent) {
		selection.setParent(parent);
		for (Selection subSelection : selection.getSelections()) {
			setParents(subSelection, selection);
		}
	}
	
	/**
	 * The lock on the element serialises additions from concurrent validation tasks to the same
	 * error list.
	 */
	private void addValidationError(BaseRosterElement error, String errorId, String errorMessage) {
		synchronized (error) {
			error.getValidationErrors().add(new ErrorEntry(error, errorMessage));
		}
	}
	
	/**
	 * Sets the changed flag on the catalogue items themselves, then on every affected element and
	 * each selectable on its path to the root. That path also has its errors cleared, so refresh
	 * and validation reprocess exactly these elements.
	 */
	private void markChanged(Set<BaseSelectable> affected, Set<IChangeable> changeables) {
		// Mark all entries flattened updates as changed
		for (IChangeable changeable : changeables) {
			changeable.setChanged(true);
		}
		// Mark all entries lineage as changed, clear their validation error lists
		for (BaseSelectable changed : affected) {
			for (BaseSelectable curItem : getSelectablePathToRoot(changed)) {
				curItem.setChanged(true);
				curItem.getValidationErrors().clear();
				curItem.getValidationErrorIds().clear();
			}
		}
	}
	
	/**
	 * Adds num default selections of an entry straight into a parent's child list without change
	 * marking, recursing into each new selection's own minimum children and group defaults. A num
	 * of 0 adds nothing.
	 */
	private void addSelections(CatalogueBuilder catMgr, BaseSelectionParent add, SelectionEntry entry, int num) {
		if (num == 0) {
			return;
		}
		if (entry.isCollective() && add instanceof Selection) {
			// For a collective entry under a selection the count is per model. For example, 1
			// under a parent with number 3 becomes 3.
			num *= ((Selection) add).getNumber();
		}
		SelectionEntry entryClone = catMgr.findSelectionEntry(entry.getId());
		// Entries with incomplete children need one selection object per copy. Any other entry
		// gets a single selection whose number holds the count.
		if (catMgr.hasIncompleteChildren(entryClone)) {
			for (int i = 0; i < num; i++) {
				Selection newSelection = new Selection(entry, false);
				add.getSelections().add(newSelection);
				for (SelectionEntry curEntry : entry.getSelectionEntries()) {
					int subNum = getConstraintLimit(add, curEntry);
					addSelections(catMgr, newSelection, curEntry, subNum);
				}
				for (SelectionEntryGroup curGroup : entry.getSelectionEntryGroups()) {
					addGroupSelections(catMgr, newSelection, curGroup);
				}
			}
		} else {
			Selection newSelection = new Selection(entry, false);
			newSelection.setNumber(num);
			add.getSelections().add(newSelection);
			for (SelectionEntry curEntry : entry.getSelectionEntries()) {
				int subNum = getConstraintLimit(add, curEntry);
				addSelections(catMgr, newSelection, curEntry, subNum);
			}
			for (SelectionEntryGroup curGroup : entry.getSelectionEntryGroups()) {
				addGroupSelections(catMgr, newSelection, curGroup);
			}
		}
	}
	
	/**
	 * Marks as changed everything the entry can affect, for every force, because each force's
	 * catalogue manager reports its own changeables.
	 */
	private void markChangedFor(BaseSelectable parent, SelectionEntry selectionEntry) {
		for (Force force : getAllForces()) {
			CatalogueBuilder catMgr = getCatalogueManagerForForce(force);
			Set<IChangeable> changeables = catMgr.getChangeables(selectionEntry);
			markChanged(gatherAffected(catMgr, parent, changeables), changeables);
		}
	}

	/**
	 * Adds a group's minimum number of default selections. When the group names a default entry
	 * that is one of its direct entries, the whole minimum is given to that entry and nothing else
	 * is added. Otherwise each direct entry and subgroup supplies its own minimum.
	 */
	private void addGroupSelections(CatalogueBuilder catMgr, BaseSelectionParent add, SelectionEntryGroup group) {
		int num = getConstraintLimit(add, group);
		if (num == 0) {
			return;
		}
		// If we've set a default entry id, check if it exists as a member of group
		if (!RosterTextUtils.isEmpty(group.getDefaultSelectionEntryId())) { 
			SelectionEntry defaultSelectionEntry = null;
			for (SelectionEntry curEntry : group.getSelectionEntries()) {
				if (curEntry.getId().equals(group.getDefaultSelectionEntryId())) {
					defaultSelectionEntry = curEntry;
					break;
				}
			}
			if (defaultSelectionEntry != null) {
				if (group.isCollective() && add instanceof Selection) {
					// A collective group under a selection needs its minimum per model. For
					// example, a minimum of 1 with parent number 4 adds 4.
					num = num * ((Selection) add).getNumber();
				}
				addSelections(catMgr, add, defaultSelectionEntry, num);
				return;
			}
		}
		// Otherwise, iterate over the entries in this group
		for (SelectionEntry curEntry : group.getSelectionEntries()) {
			int subNum = getConstraintLimit(add, curEntry);
			addSelections(catMgr, add, curEntry, subNum);
		}
		// and any subgroups in this group
		for (SelectionEntryGroup curGroup : group.getSelectionEntryGroups()) {
			addGroupSelections(catMgr, add, curGroup);
		}
	}
	
	/**
	 * Marks each selection in a newly attached subtree as changed relative to its own parent, so
	 * copied subtrees get refreshed and validated.
	 */
	private void updateSelectionChanges(CatalogueBuilder catMgr, Selection selection) {
		SelectionEntry selectionEntry = catMgr.findSelectionEntry(selection.getEntryId());
		markChangedFor(selection.getParent(), selectionEntry);
		for (Selection s : selection.getSelections()) {
			updateSelectionChanges(catMgr, s);
		}
	}
	
	/**
	 * Marks roster-scoped catalogue items changed for every force, seeding the affected set with
	 * the force itself, so roster-wide modifiers and constraints are evaluated again on each
	 * refresh.
	 */
	private void markRosterChanged() {
		for (Force force : getAllForces()) {
			CatalogueBuilder catMgr = getCatalogueManagerForForce(force);
			Set<IChangeable> changeables = catMgr.getScopeChangeables(ChangeScope.ROSTER);
			markChanged(gatherAffected(catMgr, force, changeables), changeables);
		}
	}
	
	/**
	 * Checks a force against its catalogue, removing it when its force entry no longer exists and
	 * otherwise refreshing its catalogue name, revision, name, publications and categories. It
	 * then does the same for its sub-forces and selections. The parent must be a Force or the
	 * Roster; any other type throws.
	 */
	private void checkForce(BaseRosterElement roster, Force force, List<ErrorEntry> errors) {
		CatalogueBuilder catMgr = getCatalogueManagerForForce(force);
		// Find the force entry within the catalogue
		BaseData forceEntry = catMgr.findForceEntry(force.getEntryId());
		if (forceEntry == null) {
			// Couldn't find anything, report the error and clean up
			if (roster instanceof Force) {
				unregisterForceFrom((Force) roster, force);
			} else if (roster instanceof Roster) {
				removeRootForce(force);
			} else {
				throw new IllegalArgumentException("checkForce: parent is " + roster.getClass().getSimpleName());
			}
			// The removal message is attached to the parent, since the force itself has left the
			// tree.
			errors.add(new ErrorEntry(roster, "Some selections have been removed from your roster because they no longer exist in the data file(s)."));
			return;
		}
		// Set the catalogue name, revision and force entry name
		BaseRootEntry rootEntry = catMgr.getRoot();
		force.setCatalogueName(rootEntry.getName());
		force.setCatalogueRevision(rootEntry.getRevision());
		force.setName(forceEntry.getName());
		// Reapply all publications
		List<Publication> publications = new ArrayList<>();
		for (Publication publication : catMgr.getPublications()) {
			// Publications are stored as copies made by copy(true, false) instead of the
			// catalogue's own objects.
			Publication publicationCopy = publication.copy(true, false);
			publications.add(publicationCopy);
		}
		force.setPublications(publications);
		// Rebuild the available categories
		List<Category> categories = new ArrayList<Category>();
		// Categories are rebuilt from the catalogue's current category entries, replacing the
		// force's earlier Category objects.
		for (CategoryEntry categoryEntry : catMgr.getForceCategoryEntries()) {
			Category category = new Category(categoryEntry, true);
			categories.add(category);
			category.setParent(force);
		}
		force.setCategories(categories);
		// Check any subforces
		for (Force subForce : new ArrayList<>(force.getForces())) {
			checkForce(force, subForce, errors);
		}
		// Purge any selections that can't be verified
		for (Selection selection : new ArrayList<>(force.getSelections())) {
			checkSelection(catMgr, force, selection, errors);
		}
	}
	
	/**
	 * A selection needs refreshing when it is flagged itself or when any of its category entries
	 * was flagged by a catalogue change.
	 */
	private boolean hasChanges(CatalogueBuilder catMgr, Selection selection) {
		if (selection.isChanged()) {
			return true;
		}
		for (Category category : selection.getCategories()) {
			BaseEntry categoryEntry = catMgr.findCategoryEntry(category.getEntryId());
			if (categoryEntry != null && categoryEntry.isChanged()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Brings the loaded roster in line with the current game system. A cost limit whose type id no
	 * catalogue knows is removed, and its value is kept under the limit's name. A cost type that
	 * has no limit but matches a kept name gets a new limit with that value. For example, a
	 * removed limit named Points of 1000 is re-added as 1000 for a known type named Points.
	 */
	private void checkRoster(GameSystem gameSystem, List<ErrorEntry> errors) {
		ElapsedTimer timer = new ElapsedTimer();
		Roster roster = getRoster();
		// Update the game system name and revision
		roster.setGameSystemName(gameSystem.getName());
		roster.setGameSystemRevision(gameSystem.getRevision());
		// Look for any roster cost limits that may not exist in the sent catalogues
		Map<String, Double> preservedCostLimits = new HashMap<>();
		List<Cost> deprecatedCostLimits = new ArrayList<>();
		for (Cost costLimit : roster.getCostLimits()) {
			CostType type;
			try {
				// getAnyCostType throws rather than returning null when no catalogue has the id;
				// the catch turns that into null.
				type = getAnyCostType(costLimit.getTypeId());
			} catch (IllegalArgumentException e) {
				// No catalogue knows this cost type any more
				type = null;
			}
			if (type == null) {
				preservedCostLimits.put(costLimit.getName(), costLimit.getValue());
				deprecatedCostLimits.add(costLimit);
			}
		}
		// Delete the deprecated cost limits
		for (Cost deprecatedCostLimit : deprecatedCostLimits) {
			removeCostLimit(deprecatedCostLimit);
		}
		// Look for any cost types that don't have a corresponding limit but had a
		// preserved limit under the same name
		for (CostType type : getUniqueCostTypes()) {
			Cost limit = getCostLimitByType(type.getId());
			if (limit == null && preservedCostLimits.containsKey(type.getName())) {
				Cost costLimit = addNewCostLimit(type);
				costLimit.setValue(preservedCostLimits.get(type.getName()));
			}
		}
		// Recursively check all forces
		for (Force force : new ArrayList<>(roster.getForces())) {
			checkForce(roster, force, errors);
		}
		getLogger().println("++ Check roster: " + timer.getElapsedTime());
	}
	
	/**
	 * Existing selections are never reported hidden, so a chosen entry stays visible even after a
	 * modifier hides it. Only with no selections is the modified entry's hidden flag used.
	 */
	private boolean isHiddenSelection(CatalogueBuilder catMgr, BaseSelectable curParent, BaseEntry entry, int num) {
		if (num > 0) {
			return false;
		}
		BaseModifyableData modifiedEntry = applyModifiers(catMgr, curParent, entry, false);
		return modifiedEntry.isHidden();
	}
	
	/**
	 * Removes a selection whose entry, or whose recorded group, is missing from the catalogue, and
	 * records an error on its parent for each removal. Otherwise it checks sub-selections over a
	 * copy of the child list.
	 */
	private void checkSelection(CatalogueBuilder catMgr, BaseSelectionParent selectionParent, Selection selection, List<ErrorEntry> errors) {
		boolean removeSelection = false;
		// Find the entry in the catMgr
		SelectionEntry selectionEntry = catMgr.findSelectionEntry(selection.getEntryId());
		// Check to see if the selection was made from a group
		SelectionEntryGroup selectionGroup = null;
		if (!RosterTextUtils.isEmpty(selection.getEntryGroupId())) {
			selectionGroup =  catMgr.findSelectionEntryGroup(selection.getEntryGroupId());
		}
		// Didn't find the entry, or had an id but didn't find the group
		if (selectionEntry == null
				|| (!RosterTextUtils.isEmpty(selection.getEntryGroupId()) && selectionGroup == null)) {
			removeSelection = true;
		} else {
			for (Selection subSelection : new ArrayList<>(selection.getSelections())) {
				checkSelection(catMgr, selection, subSelection, errors);
			}
		}
		if (removeSelection) {
			removeSubSelection(selectionParent, selection);
			errors.add(new ErrorEntry(selectionParent, "Some selections have been removed from your roster because they no longer exist in the data file(s)."));
		}
	}
	
	/**
	 * Clears the changed flags on every force subtree once refresh or setRoster has consumed them.
	 */
	private void clearChanged() {
		// Clear the changed status of all the elements in the roster
		ElapsedTimer timer = new ElapsedTimer();
		for (Force force : getRoster().getForces()) {
			clearForceChanged(force);
		}
		getLogger().println("++ Clear changed: " + timer.getElapsedTime());
	}
	
	/**
	 * Runs one full update after a mutator has changed the tree. The order matters: changes are
	 * marked, changed elements are refreshed, everything changed is validated, then the value
	 * cache and changed flags are cleared and loading is released. Clearing the flags before
	 * validating would leave stale errors. It is synchronized so two refreshes on this engine
	 * never interleave.
	 */
	private synchronized void refresh() {
		getLogger().println("\n+++++++++++++++");
		getLogger().println("+++ Refresh +++");
		ElapsedTimer timer = new ElapsedTimer();
		markRosterChanged();
		// Only changed elements are refreshed, and roster costs are updated incrementally rather
		// than cleared.
		refreshElements(false, true);
		validateRoster();
		clearValueCache();
		clearChanged();
		setLoading(false);
		getLogger().println("++ Refresh Total: " + timer.getElapsedTime());
		getLogger().println("+++++++++++++++\n");
		getOptions().printReport(getLogger());
		getOptions().reset();
	}
	
	private void clearCategoryChanged(Category category) {
		category.setChanged(false);
	}
	
	/**
	 * Refreshes a changed category, or every category when refreshAll is set. Name, publication
	 * and page come from the modified entry, and profiles and rules are collected item by item
	 * from the unmodified entry. Profiles and rules are skipped entirely when the engine only
	 * validates data.
	 */
	private void refreshCategory(CatalogueBuilder catMgr, Category category, boolean refreshAll, boolean forUI) {
		if (category.isChanged() || refreshAll) {
			CategoryEntry categoryEntry = catMgr.findForceCategoryEntry(category.getEntryId());
			CategoryEntry modifiedEntry = (CategoryEntry) applyModifiers(catMgr, category, categoryEntry, true);
			applyBookData(category, modifiedEntry);
			if (!isValidateData()) {
				applyProfilesAndRules(catMgr, category, categoryEntry, forUI);
			}
		}
	}
	
	/**
	 * Resets the change flags of the force's catalogue manager along with those on the force, all
	 * of its selections, its categories and each sub-force.
	 */
	private void clearForceChanged(Force force) {
		CatalogueBuilder catMgr = getCatalogueManagerForForce(force);
		// All changes have been consumed
		catMgr.resetChangedFlags();
		// Clean up the force's changed status
		force.setChanged(false);
		// Recurse through all selections + subselections
		for (Selection selection : force.getSelections()) {
			clearSelectionChanged(selection);
		}
		// Clear the categories' changed status
		for (Category category : force.getCategories()) {
			clearCategoryChanged(category);
		}
		// Recurse through all subforces
		for (Force subForce : force.getForces()) {
			clearForceChanged(subForce);
		}
	}
	
	/**
	 * Refreshes a force subtree in a fixed order: selections, then categories, then sub-forces,
	 * then the force itself. With refreshAll, every element is processed whatever its changed flag
	 * says.
	 */
	private void refreshForce(Force force, boolean refreshAll, boolean forUI) {
		CatalogueBuilder catMgr = getCatalogueManagerForForce(force);
		// Clean up the selections first
		for (Selection selection : force.getSelections()) {
			refreshSelectionTree(catMgr, selection, refreshAll, forUI);
		}
		// Then the categories
		for (Category category : force.getCategories()) {
			refreshCategory(catMgr, category, refreshAll, forUI);
		}
		// Then the subforces + their selections & subselections
		for (Force subForce : force.getForces()) {
			refreshForce(subForce, refreshAll, forUI);
		}
		// Finally process changes to the force if needed
		if (force.isChanged() || refreshAll) {
			ForceEntry forceEntry = catMgr.getForceEntry();
			ForceEntry modifiedEntry = (ForceEntry) applyModifiers(catMgr, force, forceEntry, true);
			applyBookData(force, modifiedEntry);
			if (!isValidateData()) {
				applyProfilesAndRules(catMgr, force, forceEntry, forUI);
			}
		}
	}
	
	private void clearSelectionChanged(Selection selection) {
		selection.setChanged(false);
		for (Selection subSelection : selection.getSelections()) {
			clearSelectionChanged(subSelection);
		}
	}
	
	/**
	 * Adds the visible profiles and rules of each info group, recursing into nested groups. A
	 * group hidden by modifiers is skipped together with all of its nested groups.
	 */
	private void addInfoGroups(CatalogueBuilder catMgr, BaseSelectable selectable, List<InfoGroup> infoGroups, boolean newSelections) {
		for (InfoGroup infoGroup : infoGroups) {
			InfoGroup modifiedInfoGroup = (InfoGroup) applyModifiers(catMgr, selectable, infoGroup, newSelections);
			if (modifiedInfoGroup.isHidden()) {
				continue;
			}
			selectable.getProfiles().addAll(collectInfo(catMgr, selectable, infoGroup.getProfiles(), newSelections));
			selectable.getRules().addAll(collectInfo(catMgr, selectable, infoGroup.getRules(), newSelections));
			addInfoGroups(catMgr, selectable, infoGroup.getInfoGroups(), newSelections);
		}
	}
	
	/**
	 * Mirror of addCollectiveSelections, called before the number is lowered: num is the current
	 * number, and count / num copies of the first matching collective child are removed. For
	 * example, number 3 with 6 children removes 2, leaving 4 for the remaining 2 models.
	 */
	private void removeCollectiveSelections(CatalogueBuilder catMgr, Selection selection) {
		BaseSelectionEntry entry = catMgr.findSelectionEntry(selection.getEntryId());
		int num = selection.getNumber();
		if (num == 0) {
			return;
		}
		for (SelectionEntry curEntry : catMgr.getAllChildSelectionEntries(entry)) {
			if (!curEntry.isCollective()) {
				continue;
			}
			if (catMgr.hasIncompleteChildren(curEntry)) {
				continue;
			}
			List<Selection> targetSelections = findSelections(catMgr, selection, curEntry, false, false, false);
			if (targetSelections.isEmpty()) {
				continue;
			}
			Selection targetSelection = targetSelections.get(0);
			int count = countMatchingSelections(catMgr, selection, curEntry, false, false, false);
			int targetCount = (int) Math.ceil(count / num);
			for (int i = 0; i < targetCount; i++) {
				// Each call removes the target outright or reduces its number by one, depending on
				// deselectSelection.
				deselectSelection(catMgr, selection, targetSelection);
			}
		}
		for (SelectionEntryGroup curGroup : entry.getSelectionEntryGroups()) {
			if (!curGroup.isCollective()) {
				continue;
			}
			SelectionEntry defaultEntry = catMgr.getDefaultSelectionEntry(curGroup);
			if (defaultEntry == null) {
				continue;
			}
			if (catMgr.hasIncompleteChildren(defaultEntry)) {
				continue;
			}
			List<Selection> targetSelections = findSelections(catMgr, selection, defaultEntry, false, false, false);
			if (targetSelections.isEmpty()) {
				continue;
			}
			Selection targetSelection = targetSelections.get(0);
			int count = countMatchingSelections(catMgr, selection, defaultEntry, false, false, false);
			int targetCount = (int) Math.ceil(count / num);
			for (int i = 0; i < targetCount; i++) {
				deselectSelection(catMgr, selection, targetSelection);
			}
		}
	}
	
	/**
	 * With deletePreviousCosts, roster totals are cleared and every element is refreshed, so costs
	 * are summed from zero. Otherwise only changed elements are refreshed and totals are adjusted.
	 */
	private void refreshElements(boolean deletePreviousCosts, boolean forUI) {
		ElapsedTimer timer = new ElapsedTimer();
		if (deletePreviousCosts) {
			getRoster().getCosts().clear();
		}
		for (Force force : getRoster().getForces()) {
			refreshForce(force, deletePreviousCosts, forUI);
		}
		getLogger().println("++ Refresh elements: " + timer.getElapsedTime());
	}
	
	/**
	 * Removes num copies of a selection and returns the selection objects that were removed
	 * entirely; copies taken off by lowering a number are not listed.
	 */
	private List<Selection> deselectEntries(Selection selection, int num) {
		getLogger().println("\n++++++++++++++");
		getLogger().println("+++ Deselect (" + num + ") +++");
		ElapsedTimer timer = new ElapsedTimer();
		CatalogueBuilder catMgr = getCatalogueManagerForSelectable(selection);
		SelectionEntry selectionEntry = catMgr.findSelectionEntry(selection.getEntryId());
		BaseSelectable selectionParent = selection.getParent();
		List<Selection> removed = new ArrayList<>();
		for (int i = 0; i < num; i++) {
			// Are we a collective selection?
			if (selectionEntry.isCollective() && !catMgr.hasIncompleteChildren(selectionEntry)
					&& selectionParent instanceof Selection) {
				// For a collective entry under a selection, one copy is removed from every sibling
				// selection of the parent, once per model. This keeps the per-model counts equal.
				// For example, siblings with numbers 2 and 1 lose 3 copies per iteration.
				for (Selection curSelection : getSiblingSelectionsOfEntry(catMgr, (Selection) selectionParent)) {
					for (int j = 0; j < curSelection.getNumber(); j++) {
						List<Selection> targetSelections = findSelections(catMgr, curSelection, selectionEntry, false, false, false);
						if (targetSelections.isEmpty()) {
							continue;
						}
						Selection targetSelection = targetSelections.get(0);
						boolean valid = deselectSelection(catMgr, curSelection, targetSelection);
						if (valid) {
							removed.add(targetSelection);
						}
					}
				}
			} else {
				// Removed a single selection (or an entire unique/parent collection)
				if (selectionParent instanceof BaseSelectionParent) {
					boolean valid = deselectSelection(catMgr, (BaseSelectionParent) selectionParent, selection);
					if (valid) {
						removed.add(selection);
					}
				}
			}
		}
		getLogger().println("++ Deselect (" + num + "): " + timer.getElapsedTime());
		getLogger().println("++++++++++++++\n");
		return removed;
	}
	
	/**
	 * Copies name, publication and page from a modified entry onto the element.
	 */
	private void applyBookData(BaseSelectable baseSelectable, BaseBookData bookData) {
		baseSelectable.setName(bookData.getName());
		baseSelectable.setPublicationId(bookData.getPublicationId());
		baseSelectable.setPage(bookData.getPage());
	}
	
	/**
	 * Rebuilds an element's profiles and rules from scratch. A selection receives those of its
	 * categories first, then the entry's own, then those of visible info groups. Items hidden by
	 * modifiers are left out.
	 */
	private void applyProfilesAndRules(
			CatalogueBuilder catMgr, BaseSelectable baseSelectable, BaseEntry baseEntry, boolean forUI) {
		// Wipe the old profiles
		baseSelectable.getProfiles().clear();
		baseSelectable.getRules().clear();
		if (baseSelectable instanceof Selection) {
			// Add in the categories' profiles and rules
			for (Category category : ((Selection) baseSelectable).getCategories()) {
				BaseEntry categoryEntry = catMgr.findCategoryEntry(category.getEntryId());
				if (categoryEntry == null) {
					continue;
				}
				baseSelectable.getProfiles().addAll(collectInfo(catMgr, baseSelectable, categoryEntry.getProfiles(), forUI));
				baseSelectable.getRules().addAll(collectInfo(catMgr, baseSelectable, categoryEntry.getRules(), forUI));
				addInfoGroups(catMgr, baseSelectable, categoryEntry.getInfoGroups(), forUI);
			}
		}
		// Add in the entry's profiles and rules
		baseSelectable.getProfiles().addAll(collectInfo(catMgr, baseSelectable, baseEntry.getProfiles(), forUI));
		baseSelectable.getRules().addAll(collectInfo(catMgr, baseSelectable, baseEntry.getRules(), forUI));
		// Add in any applicable infogroups' profiles and rules
		addInfoGroups(catMgr, baseSelectable, baseEntry.getInfoGroups(), forUI);
	}
	
	private void refreshSelectionTree(CatalogueBuilder catMgr, Selection selection, boolean refreshAll, boolean forUI) {
		// Recursively refresh the subselections first
		for (Selection subSelection : selection.getSelections()) {
			// Children are refreshed before their parent, in post-order.
			refreshSelectionTree(catMgr, subSelection, refreshAll, forUI);
		}
		// Then refresh the current selection if it or their children is updated
		if (hasChanges(catMgr, selection) || refreshAll) {
			// Clean up the costs for a specific selection
			SelectionEntry selectionEntry = catMgr.findSelectionEntry(selection.getEntryId());
			SelectionEntry modifiedEntry = (SelectionEntry) applyModifiers(catMgr, selection, selectionEntry, true);
			List<Cost> rosterCosts = getRoster().getCosts();
			// Costs are updated incrementally: the old cost is subtracted, the cost is recomputed,
			// and the new one is added. For example, total 100, old 20, new 25 gives 105. With
			// refreshAll the totals were already cleared, so nothing is subtracted.
			if (!refreshAll && !selection.getCosts().isEmpty()) {
				rosterCosts = RosterTextUtils.subtractCosts(rosterCosts, selection.getCosts());
			}
			copyCosts(catMgr, selection, modifiedEntry);
			rosterCosts = RosterTextUtils.sumCosts(rosterCosts, selection.getCosts());
			getRoster().setCosts(rosterCosts);
			
			List<SelectionEntryGroup> groups = new ArrayList<>();
			// Ancestor groups are modified in the selection's context so the category links they
			// add reflect the current modifiers.
			for (SelectionEntryGroup group : catMgr.getGroupAncestors(selectionEntry)) {
				groups.add((SelectionEntryGroup) applyModifiers(catMgr, selection, group, true));
			}
			// Add in new categories
			addCategoryLinks(catMgr, selection, modifiedEntry, groups);
			
			selection.setType(modifiedEntry.getType());
			applyBookData(selection, modifiedEntry);
			if (!isValidateData()) {
				applyProfilesAndRules(catMgr, selection, selectionEntry, forUI);
			}
		}
	}
	
	/**
	 * Removes one copy of a selection and reports true when the whole selection left the tree.
	 * With number 1, or any number under a Force, the selection and its subtree are removed and
	 * their costs subtracted. Otherwise the collective children are trimmed first, the number is
	 * lowered by one, and false is returned.
	 */
	private boolean deselectSelection(CatalogueBuilder catMgr, BaseSelectionParent selectionParent, Selection selection) {
		// Mark everything affected by the selection entry as changed
		SelectionEntry selectionEntry = catMgr.findSelectionEntry(selection.getEntryId());
		markChangedFor(selectionParent, selectionEntry);
		if (selection.getNumber() == 1 || selectionParent instanceof Force) {
			// Allow the recursive calculation to clean up the cost types
			for (Selection subSelection : new ArrayList<>(selection.getSelections())) {
				// Each sub-selection is deselected until it is gone entirely. A child with number
				// 3 goes 3 to 2 and 2 to 1, both returning false, and is removed on the third
				// call.
				while (true) {
					boolean valid = deselectSelection(catMgr, selection, subSelection);
					if (valid) break;
				}
			}
			// Recursively remove it from the roster tree
			removeSubSelection(selectionParent, selection);
			// Remove the selection costs from the roster totals
			subtractCosts(selection);
			return true;
		} else {
			// More than one of selection exists, this is a special case
			// which needs to be handled separately.
			// Remove the collective children first
			removeCollectiveSelections(catMgr, selection);
			// Then reduce the number count
			selection.setNumber(selection.getNumber() - 1);
			return false;
		}
	}
	
	/**
	 * Subtracts the costs of each listed selection and of every selection below it from the roster
	 * totals.
	 */
	private void removeSelectionCosts(List<Selection> selections) {
		for (Selection selection : selections) {
			subtractCostsRecursive(selection);
		}
	}
	
	/**
	 * Adds one copy of an entry and returns the new selection, or null when an existing
	 * selection's number was raised instead. Under a Force, or for entries with incomplete
	 * children, a new selection is always created. Elsewhere a matching selection is reused and
	 * its collective children are topped up.
	 */
	private Selection addSelection2(CatalogueBuilder catMgr, BaseSelectionParent selectionParent, SelectionEntry selectionEntry) {
		boolean added = false;
		Selection selection = null;
		if (selectionParent instanceof Force || catMgr.hasIncompleteChildren(selectionEntry)) {
			// Nonunique force selection, add regardless
			selection = addSelection(catMgr, selectionParent, selectionEntry);
			added = true;
		} else {
			// Might be unique force selection, have to check
			List<Selection> selections = findSelections(catMgr, selectionParent, selectionEntry, false, false, false);
			if (selections.isEmpty()) {
				// Unique force selection
				selection = addSelection(catMgr, selectionParent, selectionEntry);
				added = true;
			} else {
				selection = selections.get(0);
				// Another selection of the same type already exists
				selection.setNumber(selection.getNumber() + 1);
			}
		}
		// Marking happens before defaults are added, and the nested addSelection2 calls mark their
		// own entries.
		markChangedFor(selectionParent, selectionEntry);
		if (added) {
			// Defaults: Add in missing subselections
			selectDefaults(catMgr, selection);
			// A new selection copies the per-model collective child counts already present on its
			// first sibling.
			adjustCollective(catMgr, selection);
			return selection;
		}
		// Otherwise, we're attempting to add a new selection for an existing selection which may be collective
		addCollectiveSelections(catMgr, selection);
		return null;
	}
	
	/**
	 * Subtracts the selection's own cost list from the roster totals, without touching its
	 * children.
	 */
	private void subtractCosts(Selection selection) {
		List<Cost> updatedCosts = RosterTextUtils.subtractCosts(getRoster().getCosts(), selection.getCosts());
		getRoster().setCosts(updatedCosts);
	}
	
	/**
	 * Reports when a collective child entry is spread unevenly across sibling models. The check
	 * fails if any sibling's match count differs from the checked selection's, or if the counted
	 * total does not divide evenly by the siblings' combined number. For example, counts of 4 and
	 * 4 over numbers 2 and 1 give 8 % 3 = 2, which reports an error.
	 */
	private <T extends BaseSelectionEntry> void checkCollective(CatalogueBuilder catMgr, Selection checked, List<T> entries) {
		for (T entry : entries) {
			if (!entry.isCollective()) {
				continue;
			}
			int base = countMatchingSelections(catMgr, checked, entry, false, false, false);
			List<Selection> siblings = getSiblingSelectionsOfEntry(catMgr, checked);
			int sum = 0;
			boolean same = true;
			for (Selection sibling : siblings) {
				int n = countMatchingSelections(catMgr, sibling, entry, false, false, false);
				sum += n;
				if (base != n) {
					same = false;
					break;
				}
			}
			if (sum % sumSelectionNumbers(siblings) != 0 || !same) {
				String errorMsg = "All " + checked.getName() + "s must have the same number of selections from " + entry.getName();
				String id = RosterTextUtils.joinQualifiedName(checked.getId(), entry.getId(), "collective");
				addValidationError(checked, id, errorMsg);
			}
		}
	}
	
	/**
	 * Subtracts costs of the selection and then each descendant, one cost list at a time.
	 */
	private void subtractCostsRecursive(Selection selection) {
		subtractCosts(selection);
		for (Selection subSelection : selection.getSelections()) {
			subtractCostsRecursive(subSelection);
		}
	}
	
	/**
	 * Flags entries that modifiers hide on this element but that still have selections, since a
	 * hidden entry must have none.
	 */
	private <T extends BaseEntry> void checkHiddenEntries(CatalogueBuilder catMgr, BaseSelectable selectable, List<T> entries) {
		for (BaseEntry entry : entries) {
			if (!applyModifiers(catMgr, selectable, entry, true).isHidden()) {
				continue;
			}
			int count = countMatchingSelections(catMgr, selectable, entry, false, false, false);
			if (count == 0) {
				continue;
			}
			String errorMsg = selectable.getFullName() + " cannot have any selections of " + entry.getName() + " (hidden)";
			String id = RosterTextUtils.joinQualifiedName(selectable.getId(), entry.getId(), "collective");
			addValidationError(selectable, id, errorMsg);
		}
	}
	
	/**
	 * Gives a newly added selection the same number of each collective child as the first sibling
	 * selection of the same entry. For example, if that sibling has 2 of X and the new one has
	 * none, 2 are added.
	 */
	private void adjustCollective(CatalogueBuilder catMgr, Selection checked) {
		List<Selection> siblings = getSiblingSelectionsOfEntry(catMgr, checked);
		if (siblings.size() == 1) {
			// Only one entry, no further adjustments need to be made
			return;
		}
		// A child entry visited more than once through repeated selections adds nothing the second
		// time, because the count already matches.
		Selection compareWith = siblings.get(0);
		for (Selection selection : compareWith.getSelections()) {
			SelectionEntry entry = catMgr.findSelectionEntry(selection.getEntryId());
			if (!entry.isCollective()) {
				continue;
			}
			int base = countMatchingSelections(catMgr, compareWith, entry, false, false, false);
			int count = countMatchingSelections(catMgr, checked, entry, false, false, false);
			while (count < base) {
				addSelection2(catMgr, checked, entry);
				count++;
			}
		}
	}
	
	/**
	 * Runs every constraint from the catalogue whose scope resolves to the checked element's
	 * entry. Entries hidden by modifiers are skipped when they are selection entries, and other
	 * hidden entries are skipped only when the force found for them has no sub-forces.
	 */
	private void checkEntryConstraints(CatalogueBuilder catMgr, BaseSelectable curParent, BaseEntry checkedEntry) {
		List<BaseEntry> constraintEntries = new ArrayList<>(catMgr.getConstrainedEntries(checkedEntry));
		for (BaseEntry current : constraintEntries) {
			BaseModifyableData modifiedEntry = applyModifiers(catMgr, curParent, current, true);
			if (modifiedEntry.isHidden()) {
				if (current instanceof SelectionEntry) {
					continue;
				} else {
					if (findForceByData(current).getForces().isEmpty()) {
						continue;
					}
				}
			}
			for (Constraint constraint : ((BaseEntry) modifiedEntry).getConstraints()) {
				Constraint.Type constraintType = Constraint.Type.fromId(constraint.getType());
				// A MIN of 0 and a MAX of -1 can never be broken, so they are skipped before any
				// scope work.
				if (constraintType == Constraint.Type.MIN && constraint.getValue() == 0) {
					continue;
				}
				if (constraintType == Constraint.Type.MAX && constraint.getValue() == -1) {
					continue;
				}
				// Ignore entries without scoping information
				IQueryScope constraintScope = catMgr.resolveScope(current, constraint);
				if (constraintScope == null) {
					continue;
				}
				// Only constraints whose scope resolves to the checked entry apply
				IQueryScope queryScope = catMgr.resolveScope(current, constraintScope);
				// The scope is resolved to an entry, and only constraints whose entry is the one
				// being checked apply here; other scopes are handled when their own element is
				// validated.
				if (queryScope == null || !queryScope.getId().equals(checkedEntry.getId())) {
					continue;
				}
				boolean isCollective = false;
				if (current instanceof SelectionEntry) {
					SelectionEntry selectionEntry = (SelectionEntry) current;
					// A parent-scoped constraint on a collective entry under a selection is judged
					// per model; for groups, isCollectiveGroup decides instead of the entry's own
					// flag.
					isCollective = selectionEntry.isCollective() && constraintScope == BaseQuery.Scope.PARENT
							&& curParent instanceof Selection;
				} else if (current instanceof SelectionEntryGroup) {
					SelectionEntryGroup selectionGroup = (SelectionEntryGroup) current;
					isCollective = constraintScope == BaseQuery.Scope.PARENT && curParent instanceof Selection
							&& catMgr.isCollectiveGroup(selectionGroup);
				}
				checkConstraint(catMgr, curParent, current, constraint, constraintScope, isCollective);
			}
		}
	}
	
	/**
	 * Adds the minimum of each child entry, then the minimums and default entries of each child
	 * group. addSelection2 calls this for every newly created selection.
	 */
	private void selectDefaults(CatalogueBuilder catMgr, Selection selection) {
		SelectionEntry catMgrEntry = catMgr.findSelectionEntry(selection.getEntryId());
		// Add the minimum required default selections
		for (SelectionEntry childEntry : catMgrEntry.getSelectionEntries()) {
			selectMinimum(catMgr, selection, childEntry);
		}
		// Add any selection groups
		for (SelectionEntryGroup childGroup : catMgrEntry.getSelectionEntryGroups()) {
			selectGroupMinimum(catMgr, selection, childGroup);
			selectGroupDefaults(catMgr, childGroup, selection);
		}
	}
	
	/**
	 * Checks roster-scoped constraints from this force's catalogue against the roster as a whole,
	 * with modifiers evaluated in the force's context.
	 */
	private void checkRosterConstraints(final Roster roster, Force force) {
		CatalogueBuilder catMgr = getCatalogueManagerForForce(force);
		for (BaseEntry entry : catMgr.getConstrainedEntries(BaseQuery.Scope.ROSTER)) {
			for (Constraint constraint : applyModifiersWith(catMgr, force, entry, true, false).getConstraints()) {
				Constraint.Type constraintType = Constraint.Type.fromId(constraint.getType());
				if (constraintType == Constraint.Type.MIN && constraint.getValue() == 0) {
					continue;
				}
				if (constraintType == Constraint.Type.MAX && constraint.getValue() == -1) {
					continue;
				}
				BaseQuery.Scope scope = BaseQuery.Scope.fromId(constraint.getScope());
				if (scope != BaseQuery.Scope.ROSTER) {
					continue;
				}
				checkConstraint(catMgr, roster, entry, constraint, scope, false);
			}
		}
	}
	
	/**
	 * Adds the minimum selections of every entry available to each force's categories when a
	 * roster is loaded with defaults.
	 */
	private void selectDefaultRootEntries() {
		ElapsedTimer timer = new ElapsedTimer();
		for (Force force : getAllForces()) {
			CatalogueBuilder catMgr = getCatalogueManagerForForce(force);
			for (SelectionEntry entry : getDefaultEntries(catMgr, force)) {
				selectMinimum(catMgr, force, entry);
			}
		}
		getLogger().println("++ Select default root entries: " + timer.getElapsedTime());
	}
	
	/**
	 * Adds num copies of an entry and returns the new selection objects; copies that only raised
	 * an existing number are not listed. Without a catalogue manager for the parent, nothing is
	 * added.
	 */
	private List<Selection> selectEntries(BaseSelectionParent parent, SelectionEntry entry, int num) {
		getLogger().println("\n++++++++++++++");
		getLogger().println("+++ Select (" + num + ") +++");
		ElapsedTimer timer = new ElapsedTimer();
		CatalogueBuilder catMgr = getCatalogueManagerForSelectable(parent);
		List<Selection> added = new ArrayList<>();
		if (catMgr == null) {
			return added;
		}
		for (int i = 0; i < num; i++) {
			// Are we a collective/secondary selection?
			if (entry.isCollective() && parent instanceof Selection && !isRootSelection((Selection) parent)) {
				// For a collective entry under a non-root selection, one copy goes to every
				// sibling of the parent per model, so all models keep the same children.
				for (Selection sibling : getSiblingSelectionsOfEntry(catMgr, (Selection) parent)) {
					for (int j = 0; j < sibling.getNumber(); j++) {
						Selection target = addSelection2(catMgr, sibling, entry);
						if (target != null) {
							added.add(target);
						}
					}
				}
			} else {
				// Ensure we don't add more than one of an existing selection
				Selection target = addSelection2(catMgr, parent, entry);
				if (target != null) {
					added.add(target);
				}
			}
		}
		getLogger().println("++ Select (" + num + "): " + timer.getElapsedTime());
		getLogger().println("++++++++++++++\n");
		return added;
	}
	
	/**
	 * Returns the modified versions of the info items that are not hidden, keeping their original
	 * order.
	 */
	private <T extends BaseInfo> List<T> collectInfo(
			CatalogueBuilder catMgr, BaseSelectable thisParent, List<T> baseInfo, boolean forUI) {
		List<T> selectedInfo = new ArrayList<>();
		for (T result : baseInfo) {
			// The cast relies on applyModifiers returning the same type it was given for info
			// items.
			@SuppressWarnings("unchecked")
			T modifiedResult = (T) applyModifiers(catMgr, thisParent, result, forUI);
			if (modifiedResult.isHidden()) {
				continue;
			}
			selectedInfo.add(modifiedResult);
		}
		return selectedInfo;
	}
	
	/**
	 * Adds a group's default entry until the group minimum is met, after handling subgroups first.
	 * The shortfall is multiplied by the parent's number for collective groups. For example, a
	 * minimum of 1 with no selections and parent number 3 adds 3, while a group already at or
	 * above its minimum adds none.
	 */
	private void selectGroupDefaults(CatalogueBuilder catMgr, SelectionEntryGroup entryGroup, Selection curParent) {
		for (SelectionEntryGroup child : entryGroup.getSelectionEntryGroups()) {
			selectGroupDefaults(catMgr, child, curParent);
		}
		SelectionEntry childEntry = catMgr.getDefaultSelectionEntry(entryGroup);
		if (childEntry == null) {
			return;
		}
		int limit = getConstraintLimit(curParent, entryGroup) - countMatchingSelections(catMgr,
				curParent, entryGroup, false, false, false);
		if (entryGroup.isCollective()) {
			limit *= curParent.getNumber();
		}
		for (int i = 0; i < limit; i++) {
			addSelection2(catMgr, curParent, childEntry);
		}
	}
	
	/**
	 * Adds the entry's minimum number of copies without subtracting any selections that already
	 * exist.
	 */
	private void selectMinimum(CatalogueBuilder catMgr, BaseSelectionParent add, SelectionEntry entry) {
		int num = getConstraintLimit(add, entry);
		for (int i = 0; i < num; i++) {
			addSelection2(catMgr, add, entry);
		}
	}
	
	/**
	 * Applies selectMinimum to every entry in the group and, recursively, in its subgroups.
	 */
	private void selectGroupMinimum(CatalogueBuilder catMgr, BaseSelectionParent add, SelectionEntryGroup group) {
		for (SelectionEntry curEntry : group.getSelectionEntries()) {
			selectMinimum(catMgr, add, curEntry);
		} 
		for (SelectionEntryGroup curGroup : group.getSelectionEntryGroups()) {
			selectGroupMinimum(catMgr, add, curGroup);
		}
	}
	
	/**
	 * Lays out one force for display: the force header or headers, then for each non-empty
	 * category a Spacer, the category and its sorted selections. MERGE_FORCES pulls in all
	 * descendant forces and their categories, NEST_FORCES adds direct sub-forces after the force,
	 * and any other layout shows only the force.
	 */
	private List<Object> getForceChildrenFlat(Force force, ForceLayout forceLayout) {
		validateCall("getChildrenFlat", force);
		List<Object> flatOutput = new ArrayList<>();
		CatalogueBuilder catMgr = getCatalogueManagerForForce(force);
		if (forceLayout == ForceLayout.MERGE_FORCES) {
			flatOutput.addAll(getDescendantForces(force));
		} else if (forceLayout == ForceLayout.NEST_FORCES) {
			flatOutput.add(force);
			flatOutput.addAll(force.getForces());
		} else {
			flatOutput.add(force);
		}
		List<Category> categories = null;
		if (forceLayout == ForceLayout.MERGE_FORCES) {
			categories = getCategoriesFlat(force);
		} else {
			// Without MERGE_FORCES, the force's own category list is what gets sorted, so the sort
			// order stays on the force.
			categories = force.getCategories();
		}
		Collections.sort(categories, new CategoryComparator(catMgr));
		for (Category category : categories) {
			CategoryEntry entry = catMgr.findForceCategoryEntry(category.getEntryId());
			if (entry == null) {
				continue;
			}
			List<Object> children = getCategoryChildren(category, forceLayout, false);
			boolean mergeForces = forceLayout == ForceLayout.MERGE_FORCES;
			List<Selection> selections = getSelectionsOf(category, false, mergeForces, false);
			if (!children.isEmpty() || !selections.isEmpty()) {
				int num = sumSelectionNumbers(selections);
				// A category appears when it has selections, or when it has available entries and
				// is not hidden. Because isHiddenSelection never hides a category that has
				// selections, chosen units stay visible.
				if (!isHiddenSelection(catMgr, force, entry, num)) {
					flatOutput.add(new Spacer(category));
					flatOutput.add(category);
					Collections.sort(selections, new SelectionComparator());
					flatOutput.addAll(selections);
				}
			}
		}
		return flatOutput;
	}
	
	/**
	 * Lists a selection's screen: the selection, a Spacer, then its child entries and groups with
	 * their existing selections included.
	 */
	private List<Object> getSelectionChildrenFlat(Selection selection) {
		validateCall("getChildrenFlat", selection);
		List<Object> children = new ArrayList<>();
		children.add(selection);
		children.add(new Spacer(selection));
		CatalogueBuilder catMgr = getCatalogueManagerForSelectable(selection);
		BaseSelectionEntry selectionEntry = catMgr.findSelectionEntry(selection.getEntryId());
		children.addAll(buildChildren(catMgr, selection, selectionEntry.getSelectionEntries(), selectionEntry.getSelectionEntryGroups(), true));
		return children;
	}
	
	/**
	 * Builds the child list for a parent from its entries and groups. Entries and groups shown
	 * with single-choice controls are gathered into one list, sorted by control type and placed
	 * first. The rest follow with Spacers, group headers and, when showAll is set, their existing
	 * selections. Entries and groups whose select type is NONE are dropped.
	 */
	private List<Object> buildChildren(CatalogueBuilder catAccess, BaseSelectionParent selectionParent, List<SelectionEntry> entries,
			List<SelectionEntryGroup> groups, boolean showAll) {
		List<Object> singleChildSelection = new ArrayList<>();
		List<Object> allChildren = new ArrayList<>();
		Collections.sort(entries, new EntryComparator(this, true));
		for (SelectionEntry entry : entries) {
			List<Selection> selections = findSelections(catAccess, selectionParent, entry, false, false, false);
			SelectionMode type = getSelectType(catAccess, selectionParent, entry, selections);
			if (type == SelectionMode.NONE) {
				continue;
			}
			if (type == SelectionMode.SINGLE_FIXED || type == SelectionMode.SINGLE_SELECT || type == SelectionMode.MULTI_SELECT) {
				singleChildSelection.add(entry);
			} else {
				// Ungrouped entries get a Spacer before them; entries inside a group sit directly
				// under the group header.
				if (!catAccess.isInGroup(entry)) {
					allChildren.add(new Spacer(selectionParent));
				}
				allChildren.add(entry);
				if (showAll) {
					List<Selection> children = findSelections(catAccess, selectionParent, entry, false, false, false);
					Collections.sort(children, new SelectionComparator());
					allChildren.addAll(children);
				}
			}
		}
		Collections.sort(groups, new NameComparator());
		for (SelectionEntryGroup group : groups) {
			List<Selection> selections = findSelections(catAccess, selectionParent, group, false, false, false);
			SelectionMode type = getGroupSelectType(catAccess, selectionParent, group, selections);
			if (type == SelectionMode.NONE) {
				continue;
			}
			if (type == SelectionMode.SINGLE_SELECT || type == SelectionMode.SINGLE_SELECT_WITH_NONE) {
				singleChildSelection.add(group);
			} else {
				if (catAccess.countSelectionSlots(group) == 1) {
					allChildren.add(new Spacer(selectionParent));
				}
				List<Object> subChildren = buildChildren(catAccess, selectionParent, group.getSelectionEntries(),
						group.getSelectionEntryGroups(), showAll);
				// A group header is added only when at least one of its entries or subgroups is
				// visible.
				if (!subChildren.isEmpty()) {
					allChildren.add(group);
					allChildren.addAll(subChildren);
				}
			}
		}
		Collections.sort(singleChildSelection, new SelectionTypeComparator());
		List<Object> allList = new ArrayList<Object>();
		allList.addAll(singleChildSelection);
		allList.addAll(allChildren);
		return allList;
	}
	
	/**
	 * Logs every change of the flag before storing it.
	 */
	private void setLoading(boolean loading) {
		getLogger().println("++ Set Loading = " + loading);
		this.loading = loading;
	}
	
	/**
	 * Returns how many copies must be added (positive) or removed (negative) to move the entry
	 * toward num, after clamping num into the entry's minimum and maximum. A negative request, or
	 * an entry with incomplete children, gives 0. For example, with 2 existing, min 1 and max 3, a
	 * request of 5 gives +1 and a request of 0 gives -1.
	 */
	public int getNumChanges(BaseSelectionParent selectionParent, SelectionEntry selectionEntry, int num) {
		validateCall("getNumChanges", selectionParent, selectionEntry);
		if (num < 0) {
			return 0;
		}
		CatalogueBuilder catMgr = getCatalogueManagerForSelectable(selectionParent);
		if (catMgr.hasIncompleteChildren(selectionEntry)) {
			return 0;
		}
		int count = countMatchingSelections(catMgr, selectionParent, selectionEntry, false, false, false);
		int min = catMgr.getMinSelections(selectionEntry, count);
		if (num < min) {
			num = min;
		}
		int max = catMgr.getMaxSelections(selectionEntry, count);
		// A maximum of -1 means no upper bound.
		if (max != -1) {
			if (num > max) {
				num = max;
			}
		}
		if (selectionParent instanceof Selection) {
			// Under a selection, effectiveCount converts the raw count before the difference is
			// taken.
			count = RosterTextUtils.effectiveCount((Selection) selectionParent, selectionEntry, count);
		}
		return num - count;
	}
	
	/**
	 * Chooses the control for an entry, taking the rules in this order. More than one selection
	 * expands the list, an entry hidden with zero selections is NONE, and a Category parent always
	 * expands. A max of 0 is NONE, 0..1 is SINGLE_SELECT and 1..1 is SINGLE_FIXED. Incomplete
	 * children expand, any other min below max is MULTI_SELECT, and equal bounds such as 3..3 are
	 * SINGLE_FIXED.
	 */
	public SelectionMode getSelectType(CatalogueBuilder catMgr,
			BaseSelectable selectionParent, SelectionEntry selectionEntry, List<Selection> selections) {
		validateCall("getSelectType(BaseSelectable, SelectionEntry, List<Selection>)",
				selectionParent, selectionEntry, selections);
		if (selections.size() > 1) {
			return SelectionMode.EXPANDED_SELECT;
		}
		int count = getAdjustedNumSelections(selectionParent, selectionEntry, selections);
		if (isHiddenSelection(catMgr, selectionParent, selectionEntry, count)) {
			return SelectionMode.NONE;
		}
		if (selectionParent instanceof Category) {
			return SelectionMode.EXPANDED_SELECT;
		}
		int min = catMgr.getMinSelections(selectionEntry, count);
		int max = catMgr.getMaxSelections(selectionEntry, count);
		if (max == 0) {
			return SelectionMode.NONE;
		}
		if (min == 0 && max == 1) {
			return SelectionMode.SINGLE_SELECT;
		}
		if (min == 1 && max == 1) {
			return SelectionMode.SINGLE_FIXED;
		}
		boolean hasIncompleteChildren = catMgr.hasIncompleteChildren(selectionEntry);
		if (hasIncompleteChildren || min != max) {
			if (hasIncompleteChildren) {
				return SelectionMode.EXPANDED_SELECT;
			} else {
				return SelectionMode.MULTI_SELECT;
			}
		}
		return SelectionMode.SINGLE_FIXED;
	}
	
	/**
	 * Chooses the control for a group. A group hidden with no selections, or one with a max of 0,
	 * is NONE. A non-collective group with a max of 1 is MULTI_SELECT when it has subgroups.
	 * Otherwise it is SINGLE_SELECT_WITH_NONE for min 0 and SINGLE_SELECT for min 1. Any other
	 * group is MULTI_SELECT.
	 */
	public SelectionMode getGroupSelectType(CatalogueBuilder catMgr, BaseSelectable selectable, SelectionEntryGroup group, List<Selection> selections) {
		validateCall("getSelectType(BaseSelectable, SelectionEntryGroup, List<Selection>))", selectable, group, selections);
		int count = sumSelectionNumbers(selections);
		if (isHiddenSelection(catMgr, selectable, group, count)) {
			return SelectionMode.NONE;
		}
		int min = catMgr.getMinSelections(group, count);
		int max = catMgr.getMaxSelections(group, count);
		if (max == 0) {
			return SelectionMode.NONE;
		}
		if (max == 1 && !group.isCollective()) {
			if (!group.getSelectionEntryGroups().isEmpty()) {
				return SelectionMode.MULTI_SELECT;
			}
			return (min == 0 || !group.getSelectionEntryGroups().isEmpty())
					? SelectionMode.SINGLE_SELECT_WITH_NONE : SelectionMode.SINGLE_SELECT;
		}
		return SelectionMode.MULTI_SELECT;
	}
	
	/**
	 * The parent force is found from the catalogue data the entry belongs to.
	 */
	public Selection getTemporaryRootSelection(SelectionEntry entry, boolean recursive) {
		validateCall("getTemporaryRootSelection", entry);
		return getTemporarySelection(findForceByData(entry), entry, recursive);
	}
	
	/**
	 * Builds a preview selection that is never attached to the roster, and recursive decides
	 * whether categories and profiles are filled in.
	 */
	public Selection getTemporarySelection(BaseSelectionParent selectionParent, SelectionEntry selectionEntry, boolean recursive) {
		validateCall("getTemporarySelection", selectionParent, selectionEntry);
		CatalogueBuilder catMgr = getCatalogueManagerForSelectable(selectionParent);
		return createSelection(catMgr, selectionParent, selectionEntry, recursive);
	}
	
	/**
	 * Merges cost types across all catalogue managers by id, keeping the first one met for each
	 * id. The result comes from HashMap values, so its order is not defined.
	 */
	public List<CostType> getUniqueCostTypes() {
		ensureLoaded("getUniqueCostTypes");
		Map<String, CostType> costTypes = new HashMap<>();
		for (CatalogueBuilder catMgr : getCatalogueManagers()) {
			for (CostType type : catMgr.getCostTypes()) {
				if (costTypes.containsKey(type.getId())) {
					continue;
				}
				costTypes.put(type.getId(), type);
			}
		}
		return new ArrayList<CostType>(costTypes.values());
	}
	
	/**
	 * Roster-level errors come first, then each force's errors with those of its categories and
	 * their selections.
	 */
	public List<ErrorEntry> getValidationErrors() {
		ensureLoaded("getValidationErrors");
		List<ErrorEntry> errors = new ArrayList<>();
		errors.addAll(getRoster().getValidationErrors());
		for (Force force : getAllForces()) {
			collectErrors(force, errors);
		}
		return errors;
	}
	
	/**
	 * Stops at the first element with an error, checking the roster, then every force, category
	 * and selection in the flat lookups.
	 */
	public boolean hasValidationErrors() {
		ensureLoaded("hasValidationErrors");
		if (!getRoster().getValidationErrors().isEmpty()) {
			return true;
		}
		for (Force force : getAllForces()) {
			if (!force.getValidationErrors().isEmpty()) {
				return true;
			}
		}
		for (Category category : getAllCategories()) {
			if (!category.getValidationErrors().isEmpty()) {
				return true;
			}
		}
		for (Selection selection : getAllSelectionsById()) {
			if (!selection.getValidationErrors().isEmpty()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns a "%" cost whose value is set only when the roster has a total for that cost type
	 * and percentOf gives a number; otherwise the value is left as it was built.
	 */
	public Cost calculatePercentOfRosterCost(Cost constraintCost) {
		validateCall("calculatePercentOfRosterCost", constraintCost);
		Cost percentCost = createPercentCost(constraintCost);
		Cost rosterCost = getCostByType(constraintCost.getTypeId());
		if (rosterCost == null) {
			return percentCost;
		}
		double value = RosterTextUtils.percentOf(constraintCost.getValue(), rosterCost.getValue());
		if (Double.isNaN(value)) {
			return percentCost;
		}
		percentCost.setValue(value);
		return percentCost;
	}
	
	public boolean isLoading() {
		return loading;
	}
	
	/**
	 * Removes one copy of a selection and refreshes, returning what was removed entirely. While
	 * another change is running it returns an empty list and does nothing.
	 */
	public List<Selection> deselectEntry(Selection selection) {
		validateCall("deselectEntry", selection);
		if (isLoading()) {
			return new ArrayList<>();
		}
		setLoading(true);
		List<Selection> removed = deselectEntries(selection, 1);
		refresh();
		return removed;
	}
	
	/**
	 * Removes a force, subtracts the costs of its selections from the roster and refreshes. The
	 * selections are gathered before the force is unregistered, while they can still be reached
	 * from it. The return value reports whether the force was removed from its parent or the
	 * roster.
	 */
	public boolean deselectForce(Force force) {
		validateCall("deselectForce", force);
		if (isLoading()) {
			return false;
		}
		setLoading(true);
		List<Selection> selections = getSelectionsOf(force, false, true, false);
		BaseSelectable parent = getParentSelectable(force);
		boolean valid = false;
		if (parent instanceof Force) {
			valid = unregisterForceFrom((Force) parent, force);
		} else {
			valid = removeRootForce(force);
		}
		removeSelectionCosts(selections);
		markRosterChanged();
		refresh();
		return valid;
	}
	
	public Selection duplicateSelection(Selection selection) {
		validateCall("duplicateSelection", selection);
		if (isLoading()) {
			return null;
		}
		setLoading(true);
		CatalogueBuilder catMgr = getCatalogueManagerForSelectable(selection);
		SelectionEntry selectionEntry = catMgr.findSelectionEntry(selection.getEntryId());
		// Only entries with incomplete children keep one selection object per copy, so any other
		// entry cannot be duplicated and the loading flag is released straight away.
		if (!catMgr.hasIncompleteChildren(selectionEntry)) {
			setLoading(false);
			return null;
		}
		BaseSelectionParent parent = selection.getParent();
		if (!(parent instanceof BaseSelectionParent)) {
			setLoading(false);
			return null;
		}
		// The copy is attached to the same parent and its subtree marked changed, so refresh
		// computes its costs, categories and errors.
		Selection copy = selection.copy();
		addSubSelection(parent, copy);
		updateSelectionChanges(catMgr, copy);
		refresh();
		return copy;
	}
	
	/**
	 * Sums the numbers of the given selections and, under a selection, converts the total with
	 * effectiveCount.
	 */
	public int getAdjustedNumSelections(BaseSelectable selectable, SelectionEntry selectionEntry, List<Selection> selections) {
		validateCall("getAdjustedNumSelections", selectable, selectionEntry, selections);
		int count = sumSelectionNumbers(selections);
		if (selectable instanceof Selection) {
			count = RosterTextUtils.effectiveCount((Selection) selectable, selectionEntry, count);
		}
		return count;
	}
	
	/**
	 * Adds one copy of an entry and refreshes, returning the new selection objects. While another
	 * change is running it returns an empty list.
	 */
	public List<Selection> selectEntry(BaseSelectionParent selectionParent, SelectionEntry selectionEntry) {
		validateCall("selectEntry", selectionParent, selectionEntry);
		if (isLoading()) {
			return new ArrayList<>();
		}
		setLoading(true);
		List<Selection> added = selectEntries(selectionParent, selectionEntry, 1);
		refresh();
		return added;
	}
	
	/**
	 * Returns the first catalogue manager's definition of the id and throws when none has it;
	 * checkRoster depends on that exception.
	 */
	public CostType getAnyCostType(String typeId) {
		validateCall("getAnyCostType", typeId);
		for (CatalogueBuilder catMgr : getCatalogueManagers()) {
			CostType type = catMgr.findCostType(typeId);
			if (type != null) {
				return type;
			}
		}
		throw new IllegalArgumentException("getAnyCostType: no cost type found");
	}
	
	/**
	 * Adds a copy of a stored favourite to the favourite's force, marks the copy's subtree changed
	 * and refreshes; the favourite itself is not attached.
	 */
	public Selection selectFavourite(Selection favourite) {
		validateCall("selectFavourite", favourite);
		if (isLoading()) {
			return null;
		}
		setLoading(true);
		Force parent = getForceOf(favourite);
		Selection copy = favourite.copy();
		addSubSelection(parent, copy);
		CatalogueBuilder catMgr = getCatalogueManagerForForce(parent);
		updateSelectionChanges(catMgr, copy);
		refresh();
		return copy;
	}

	public Force selectForce(
			Force parentForce, GameSystem gameSystem, Catalogue primaryCatalogue,
			Map<String, Catalogue> catalogues, ForceEntry forceEntry, List<Selection> favourites, List<ErrorEntry> errors) {
		validateCall("selectForce",
				parentForce, gameSystem, primaryCatalogue, catalogues, forceEntry, favourites, errors);
		if (isLoading()) {
			return null;
		}
		setLoading(true);
		Force childForce = createChildForce(
				parentForce, gameSystem, primaryCatalogue, catalogues, forceEntry, favourites, errors);
		// checkForce fills in the new force's catalogue details and categories and drops anything
		// its catalogue no longer has before refresh runs.
		checkForce(parentForce, childForce, errors);
		refresh();
		return childForce;
	}
	
	/**
	 * Lists a group's entries and subgroups for display without including existing selections.
	 */
	public List<Object> getGroupChildrenFlat(BaseSelectionParent selectionParent, SelectionEntryGroup group) {
		validateCall("getChildrenFlat", selectionParent, group); 
		CatalogueBuilder catMgr = getCatalogueManagerForSelectable(selectionParent);
		return buildChildren(catMgr, selectionParent, group.getSelectionEntries(), group.getSelectionEntryGroups(), false);
	}
	
	/**
	 * Only selections and forces have child lists here; any other parent type throws.
	 */
	public List<Object> getChildrenFlat(BaseSelectionParent selectable, ForceLayout forceLayout) {
		validateCall("getChildrenFlat", selectable);
		if (selectable instanceof Selection) {
			return getSelectionChildrenFlat((Selection) selectable);
		} else if (selectable instanceof Force) {
			return getForceChildrenFlat((Force) selectable, forceLayout);
		}
		throw new IllegalArgumentException();
	}
	
	/**
	 * Lists a category's available entries, and optionally favourites, once per force: only the
	 * owning force normally, or all of its descendants under MERGE_FORCES. Each force's part ends
	 * with a Spacer when it added anything. Forces whose catalogue lacks the category are skipped.
	 */
	public List<Object> getCategoryChildren(Category category, ForceLayout forceLayout, boolean allFavourites) {
		validateCall("getChildrenFlat", category);
		Force parentForce = getForceOf(category);
		List<Force> affectedForces = null;
		if (forceLayout == ForceLayout.MERGE_FORCES) {
			affectedForces = getDescendantForces(parentForce);
		} else {
			affectedForces = Collections.singletonList(parentForce);
		}
		ArrayList<Object> children = new ArrayList<>();
		for (Force tempForce : affectedForces) {
			CatalogueBuilder catMgr = getCatalogueManagerForForce(tempForce);
			CategoryEntry categoryEntry = catMgr.findForceCategoryEntry(category.getEntryId());
			if (categoryEntry == null) {
				continue;
			}
			Category tempCategory = getCategoryByEntryId(tempForce, categoryEntry.getId());
			if (tempCategory == null) {
				continue;
			}
			if (allFavourites) {
				List<Selection> favourites = getFavourites(tempForce, categoryEntry);
				if (!favourites.isEmpty()) {
					children.addAll(favourites);
					children.add(new Spacer(category));
				}
			}
			List<SelectionEntry> entries = new ArrayList<>();
			for (SelectionEntry entry : getEntriesForCategory(catMgr, tempForce, categoryEntry)) {
				List<Selection> selections = findSelections(catMgr, tempCategory, entry, false, false, false);
				// Only entries whose select type is not NONE are offered, which leaves out hidden
				// entries with no selections.
				if (getSelectType(catMgr, tempCategory, entry, selections) != SelectionMode.NONE) {
					entries.add(entry);
				}
			}
			Collections.sort(entries, new NameComparator());
			children.addAll(entries);
			if (!entries.isEmpty()) {
				children.add(new Spacer(category));
			}
		}
		return children;
	}
	
	/**
	 * Adds one copy of an entry to the force found for it, with the same loading guard and refresh
	 * as selectEntry.
	 */
	public List<Selection> selectRootEntry(SelectionEntry selectionEntry) {
		validateCall("selectRootEntry", selectionEntry);
		BaseSelectionParent parent = findForceByData(selectionEntry);
		return selectEntry(parent, selectionEntry);
	}
	
	/**
	 * Creates a top-level force, checks it against its catalogue and refreshes; returns null while
	 * another change is running.
	 */
	public Force selectRootForce(
			GameSystem gameSystem, Catalogue primaryCatalogue,
			Map<String, Catalogue> catalogues, ForceEntry forceEntry, List<Selection> favourites, List<ErrorEntry> errors) {
		validateCall("selectRootForce",
				gameSystem, primaryCatalogue, catalogues, forceEntry, favourites, errors);
		if (isLoading()) {
			return null;
		}
		setLoading(true);
		Force force = createRootForce(gameSystem, primaryCatalogue, catalogues, forceEntry, favourites, errors);
		checkForce(getRoster(), force, errors);
		refresh();
		return force;
	}
	
	/**
	 * Lays out the whole roster for display. Root forces are sorted by name, FLATTEN_FORCES
	 * replaces each with all its descendant forces, and a roster Spacer follows each force's
	 * block.
	 */
	public List<Object> getRosterChildrenFlat(ForceLayout forceLayout) {
		ensureLoaded("getChildrenFlat");
		List<Force> forces = new ArrayList<>(getRoster().getForces());
		Collections.sort(forces, new NameComparator());
		if (forceLayout == ForceLayout.FLATTEN_FORCES) {
			List<Force> allForces = new ArrayList<>();
			for (Force force : forces) {
				allForces.addAll(getDescendantForces(force));
			}
			forces = allForces;
		}
		List<Object> forceChildren = new ArrayList<>();
		for (Force force : forces) {
			forceChildren.addAll(getForceChildrenFlat(force, forceLayout));
			forceChildren.add(new Spacer(getRoster()));
		}
		return forceChildren;
	}
	
	/**
	 * Applies the requested limits, where a negative value means no limit. A missing limit with a
	 * value of 0 or more is added, an existing one with a negative value is removed, and an
	 * existing one otherwise takes the new value. For example, no limit with -1 changes nothing.
	 */
	public void setCostLimits(Map<CostType, Double> costLimits) {
		validateCall("setCostLimits", costLimits);
		if (isLoading()) {
			return;
		}
		setLoading(true);
		for (CostType type : costLimits.keySet()) {
			double limit = costLimits.get(type);
			Cost costLimit = getCostLimitByType(type.getId());
			if (costLimit == null && limit >= 0) {
				costLimit = addNewCostLimit(type);
				costLimit.setValue(limit);
			} else if (costLimit != null && limit < 0) {
				removeCostLimit(costLimit);
			} else if (costLimit != null) {
				costLimit.setValue(limit);
			}
		}
		refresh();
	}
	
	/**
	 * Drops all engine state through clearState and releases the loading flag.
	 */
	public void reset() {
		clearState();
		this.loading = false;
	}
	
	/**
	 * Returns the selection only when exactly one matches the entry under the parent; none or
	 * several give null.
	 */
	public Selection getCurrentSelection(BaseSelectionParent selectionParent, SelectionEntry selectionEntry) {
		validateCall("getCurrentSelection(Selection, SelectionEntry)", selectionParent, selectionEntry);
		CatalogueBuilder catMgr = getCatalogueManagerForSelectable(selectionParent);
		List<Selection> selections = findSelections(catMgr, selectionParent, selectionEntry, false, false, false);
		if (selections.size() == 1) {
			return selections.get(0);
		}
		return null;
	}
	
	/**
	 * Moves the number of copies toward num, clamped by getNumChanges, adding or removing the
	 * difference. For example, a difference of -2 deselects 2. A difference of 0 returns before
	 * the loading flag is touched or a refresh runs.
	 */
	public void setNumSelections(BaseSelectionParent selectionParent, SelectionEntry entry, int num) {
		validateCall("setNumSelections", selectionParent, entry);
		if (isLoading()) {
			return;
		}
		int diff = getNumChanges(selectionParent, entry, num);
		if (diff == 0) {
			return;
		}
		setLoading(true);
		if (diff > 0) {
			selectEntries(selectionParent, entry, diff);
		} else if (diff < 0) {
			Selection selection = getCurrentSelection(selectionParent, entry);
			deselectEntries(selection, diff * -1);
		}
		refresh();
	}

	/**
	 * Returns the selection only when exactly one selection matches the group under the parent;
	 * otherwise null.
	 */
	public Selection getCurrentGroupSelection(BaseSelectionParent selectionParent, SelectionEntryGroup group) {
		validateCall("getCurrentSelection(Selection, SelectionEntryGroup)", selectionParent, group);
		CatalogueBuilder catMgr = getCatalogueManagerForSelectable(selectionParent);
		List<Selection> selections = findSelections(catMgr, selectionParent, group, false, false, false);
		if (selections.size() == 1) {
			return selections.get(0);
		}
		return null;
	}
	
	/**
	 * Loads a roster and its catalogues into the engine, drops what the catalogues no longer
	 * support, optionally adds default selections, then rebuilds and validates everything from
	 * scratch. It returns the load and removal errors. Unlike the other mutators it throws when a
	 * change is already in progress.
	 */
	public List<ErrorEntry> setRoster(
			final Roster roster, final GameSystem gameSystem, 
			final Map<Force, Catalogue> baseCatalogues, final Map<Force, Map<String, Catalogue>> catalogues, 
			final Map<Force, List<Selection>> favourites, final boolean selectDefaults) {
		validateArguments("setRoster",
				Boolean.TRUE, roster, gameSystem, baseCatalogues, catalogues, favourites);
		// Set the loading flag
		if (isLoading()) {
			throw new IllegalStateException();
		}
		setLoading(true);
		getLogger().println("\n++++++++++++++++++");
		getLogger().println("+++ Set Roster +++");
		ElapsedTimer timer = new ElapsedTimer();
		// State from any earlier roster is cleared before the new one is loaded.
		reset();
		// Load the roster into the engine
		List<ErrorEntry> errors = new ArrayList<ErrorEntry>();
		loadRoster(roster, gameSystem, baseCatalogues, catalogues, favourites, errors);
		// The roster is checked right after loading, so elements whose entries no longer exist are
		// gone before defaults are added or costs computed.
		checkRoster(gameSystem, errors);
		if (selectDefaults) {
			selectDefaultRootEntries();
		}
		// A full refresh with cleared totals is used instead of the incremental one, since nothing
		// from a loaded roster has been computed yet.
		refreshElements(true, true);
		validateRoster();
		clearValueCache();
		clearChanged();
		setLoading(false);
		getLogger().println("++ Set Roster Total: " + timer.getElapsedTime());
		getLogger().println("++++++++++++++++++\n");
		getOptions().printReport(getLogger());
		getOptions().reset();
		return errors;
	}
}
