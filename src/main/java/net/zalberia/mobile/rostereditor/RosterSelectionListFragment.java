/*
 * Shows one level of a roster being edited as a flat list of forces, categories, selections,
 * selection entries, entry groups and spacers, and forwards taps to the hosting EditActivity,
 * which makes the actual roster changes. newInstance stores the parent (roster, force or
 * selection) as a type string and an id in the arguments. resolveCurrentParent turns them back
 * into currentParent and its cached catalogue info once the roster manager is complete. Each
 * refresh, triggered at least from onStart, replaces listItems with the manager's flattened
 * children. The adapter built in setupList then binds every item through a bind method chosen by
 * the item's type and, for entries and groups, by the selection mode the manager reports. The
 * saved scroll position, the open count dialog and the cached parent are kept across refreshes in
 * fields; setupList must run before refresh so the adapter exists.
 */
package net.zalberia.mobile.rostereditor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import app.ui.widget.ItemRowView;
import app.ui.widget.ItemRowView.ColourScheme;
import app.ui.widget.NumberStepper;

import actions.ListItemAction;

import util.AppUtils;

import app.catalogue.CatalogueBuilder;
import app.catalogue.RosterEngine;
import app.catalogue.RosterManager;

import app.datasource.DataSource;

import app.roster.RosterTextUtils;

import app.settings2.AppConstants;

import java.util.ArrayList;
import java.util.List;

import net.zalberia.model.data.BaseSelectionEntry;
import net.zalberia.model.data.Cost;
import net.zalberia.model.data.SelectionEntry;
import net.zalberia.model.data.SelectionEntryGroup;
import net.zalberia.model.roster.BaseSelectionParent;
import net.zalberia.model.roster.Category;
import net.zalberia.model.roster.Force;
import net.zalberia.model.roster.Roster;
import net.zalberia.model.roster.Selection;
import net.zalberia.model.roster.Spacer;

/**
 * List fragment whose rows are rebuilt from the roster manager on every refresh rather than edited
 * in place.
 */
public class RosterSelectionListFragment extends ZalbeRiaListFragment
{
    /**
     * The parent whose children are listed; null stands for the roster itself, and it is only
     * assigned by resolveCurrentParent.
     */
    private BaseSelectionParent currentParent;
    /**
     * Flattened children of the current parent as returned by the manager; refresh and clear
     * replace the whole list, and the adapter reads this field on every call, so a new list is
     * seen without rebuilding the adapter.
     */
    private List<Object> listItems;
    /**
     * Last count dialog opened by showNumberSpinnerDialog, kept so onPause can dismiss it.
     */
    private AlertDialog numberDialog;

    /**
     * First visible list position saved on pause and reapplied after a refresh; zero means there
     * is nothing to restore.
     */
    private int scrollPosition;
    /**
     * Catalogue info for currentParent, filled once by resolveCurrentParent; it stays null for the
     * roster parent.
     */
    private CatalogueBuilder parentInfo;
    /**
     * Set once the arguments have been turned into currentParent, so later refreshes do not look
     * the parent up again.
     */
    private boolean parentResolved;

    /**
     * Returns the catalogue info used to work out entry depth and limits. When the list has a
     * parent, the value cached when the parent was resolved is used for every entry. Otherwise it is looked up per
     * entry. It returns null while the roster manager is incomplete.
     */
    private CatalogueBuilder getSelectionInfo(BaseSelectionEntry selectionSource)
    {
        // parentInfo is set only when the parent is resolved, and only when a force or selection parent was found.
        if (parentInfo != null)
        {
            return parentInfo;
        }

        RosterEngine manager = getRosterManager();
        if (!RosterTextUtils.isComplete(manager))
            return null;

        return manager.findCatalogueManager(selectionSource);
    }

    /**
     * Maps a tapped item to the selection parent that an edit or action mode should open; the null
     * returned while detached makes both click handlers stop early.
     */
    private BaseSelectionParent getParentForListItem(Object listItem)
    {
        if (!isAdded())
            return null;

        return getEditActivity().getSelectionParentForListItem(listItem);
    }

    /**
     * Reports false while detached, so in that state the loading check alone does not stop
     * updateActionBar, the menu handler or the count dialog.
     */
    private boolean isItemLoading()
    {
        if (!isAdded())
            return false;

        return getEditActivity().isListItemLoading();
    }

    /**
     * Fills the custom action bar view with the roster name and its cost summary. It does nothing
     * while the manager is incomplete or an item is loading, so the bar keeps its previous
     * contents until a later refresh.
     */
    @SuppressLint("RestrictedApi")
    private void updateActionBar()
    {
        RosterEngine manager = getRosterManager();
        if (!RosterTextUtils.isComplete(manager) || isItemLoading())
            return;

        getZalbeRiaActivity().setupActionBar("Edit", true, false, true);

        Roster roster = manager.getRoster();
        ActionBar actionBar = getZalbeRiaActivity().getSupportActionBar();
        TextView rosterTitle = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_roster_name);

        // An empty or missing roster name is shown as "No Name" instead of a blank title.
        if (RosterTextUtils.isEmpty(roster.getName()))
            rosterTitle.setText("No Name");
        else
            rosterTitle.setText(roster.getName());

        TextView rosterPoints = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_roster_points);
        // The points text compares the roster's cost limits with its current costs.
        rosterPoints.setText(RosterTextUtils.describeCostChanges(roster.getCostLimits(), roster.getCosts()));

        // Asks for the options menu to be rebuilt, so onCreateOptionsMenu runs again and the
        // errors item matches the roster's current validation state.
        actionBar.invalidateOptionsMenu();
    }

    /**
     * Encodes the parent as a type id and an object id in the arguments, so a recreated fragment
     * can find the same parent again in the current roster. A null parent is stored as the roster
     * type with the roster constant as its id. Only null, Force and Selection parents are encoded.
     */
    public static RosterSelectionListFragment newInstance(BaseSelectionParent selectionParent)
    {
        RosterSelectionListFragment fragment = new RosterSelectionListFragment();

        Bundle args = new Bundle();
        if (selectionParent == null)
        {
            args.putString("parent-type", ListItemAction.ParentType.ROSTER.getId());
            args.putString("parent-id", AppConstants.ROSTER_ID);
        }
        else if (selectionParent instanceof Force)
        {
            args.putString("parent-type", ListItemAction.ParentType.FORCE.getId());
            args.putString("parent-id", selectionParent.getId());
        }
        else if (selectionParent instanceof Selection)
        {
            args.putString("parent-type", ListItemAction.ParentType.SELECTION.getId());
            args.putString("parent-id", selectionParent.getId());
        }

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Binds a category heading row. Its depth is the force depth only under the flatten layout and
     * zero otherwise. The count and cost queries pass true as their third flag only under the
     * merge layout. The add icon opens the category's selection list.
     */
    private void bindCategory(final ItemRowView row, final Category category)
    {
        RosterManager selectionManager = getRosterManager();

        row.setTag(category.getId());

        int depth = 0;
        if (getEditActivity().getForceLayout() == AppConstants.ForceLayout.FLATTEN_FORCES)
        {
            depth = selectionManager.getForceDepth(category);
        }

        int numSelections = selectionManager.getSelectionTotal(category, false, getEditActivity().getForceLayout() == AppConstants.ForceLayout.MERGE_FORCES, false);
        // With 3 selections the title reads "3x " followed by the full name; with none it is the
        // full name alone.
        String title = numSelections > 0 ? numSelections + "x " + category.getFullName() : category.getFullName();
        List<Cost> costs = selectionManager.getCostsOf(category, false, getEditActivity().getForceLayout() == AppConstants.ForceLayout.MERGE_FORCES, false);

        OnClickListener viewListener = new OnClickListener()
        {
            public void onClick(View v)
            {
                getEditActivity().showCategorySelectionListFragment(category);
            }
        };

        Drawable viewIcon = getEditActivity().getIcon(R.drawable.ic_add_black_24dp);

        row.setContent(depth, false, true, title, null, RosterTextUtils.describeCostList(costs, false), viewListener, viewIcon);
        row.setColours(ItemRowView.ColourScheme.HEADING_2);
    }

    /**
     * Binds a force row in one of two styles. A heading style is used under the flatten layout,
     * for the force that is this list's parent, or for a root force: depth zero, HEADING_1
     * colours, white icon and not clickable. Any other force is drawn as an indented child at its
     * force depth with DEFAULT colours, a black icon and a clickable row. In both styles the icon
     * opens the customise dialog for the force.
     */
    private void bindForce(final ItemRowView row, final Force force)
    {
        RosterManager manager = getRosterManager();

        row.setTag(force.getId());

        boolean isCollapsed = false;
        String title = null;
        String subtitle = null;
        String costs = null;
        OnClickListener rowListener = null;
        Drawable clickIcon = null;
        boolean isClickable = false;
        ColourScheme colourScheme = null;
        int depth = 0;

        if (getEditActivity().getForceLayout() == AppConstants.ForceLayout.FLATTEN_FORCES || isCurrentSelectionParent(force) || manager.isRoot(force))
        {
            title = force.getForceFullName();
            subtitle = force.getCatalogueFullName();
            // Costs are requested with the third flag true for every layout except flatten.
            costs = RosterTextUtils.describeCostList(manager.getCostsOf(force, false, getEditActivity().getForceLayout() != AppConstants.ForceLayout.FLATTEN_FORCES, false), false);

            rowListener = new OnClickListener()
            {
                public void onClick(View v)
                {
                    getEditActivity().showCustomiseSelectableDialog(force);
                }
            };

            clickIcon = getEditActivity().getIcon(R.drawable.ic_customise_white_24dp);
            colourScheme = ColourScheme.HEADING_1;
        }
        else
        {
            depth = manager.getForceDepth(force);
            title = force.getForceFullName();
            subtitle = force.getCatalogueFullName();
            costs = RosterTextUtils.describeCostList(manager.getCostsOf(force, false, getEditActivity().getForceLayout() != AppConstants.ForceLayout.FLATTEN_FORCES, false), false);
            rowListener = new OnClickListener()
            {
                public void onClick(View v)
                {
                    getEditActivity().showCustomiseSelectableDialog(force);
                }
            };

            clickIcon = getEditActivity().getIcon(R.drawable.ic_customise_black_24dp);
            isClickable = true;
            // The second applyColourScheme argument is true only under the nest layout, and only
            // for child forces.
            isCollapsed = getEditActivity().getForceLayout() == AppConstants.ForceLayout.NEST_FORCES;
            colourScheme = ColourScheme.DEFAULT;
        }
        row.setContent(depth, isClickable, true, title, subtitle, costs, rowListener, clickIcon);
        row.applyColourScheme(colourScheme, isCollapsed);
    }

    /**
     * Creates the adapter and the click handlers once per view. The adapter reads listItems and
     * the manager lazily, so it works with whatever refresh last assigned.
     */
    private void setupList()
    {
        listItems = new ArrayList<>();
        BaseAdapter adapter = new BaseAdapter()
        {
            public int getCount()
            {
                return listItems.size();
            }

            public Object getItem(int pos)
            {
                // Positions past the end give null, which the view type and view code below treat
                // like a spacer or a blank view.
                if (pos >= listItems.size())
                    return null;

                return listItems.get(pos);
            }

            public long getItemId(int pos)
            {
                // Ids are just positions, so the same id can refer to a different item after a
                // refresh.
                return pos;
            }

            // Spacers and missing items share view type 0 and rows use type 1, so ListView only
            // recycles views of the same type between spacers or between rows; getViewTypeCount
            // must stay 2 to match.
            public int getItemViewType(int pos)
            {
                Object object = getItem(pos);
                if (object == null)
                    return 0;

                if ((object instanceof Spacer))
                    return 0;

                return 1;
            }

            public int getViewTypeCount()
            {
                return 2;
            }

            public View getView(int pos, View reuseView, ViewGroup group)
            {
                RosterEngine manager = getRosterManager();
                // While the roster is incomplete every position gets an empty placeholder view.
                if (!RosterTextUtils.isComplete(manager))
                    return new View(getActivity());

                Object listItem = getItem(pos);
                if (listItem == null)
                    return new View(getActivity());

                if ((listItem instanceof Spacer))
                {
                    int depth = 0;
                    // Spacers are only indented at the root with the flatten layout, using the
                    // spacer's force depth; elsewhere they sit at depth zero.
                    if (isRootSelectionParent() && getEditActivity().getForceLayout() == AppConstants.ForceLayout.FLATTEN_FORCES)
                    {
                        depth = getRosterManager().getForceDepth((Spacer) listItem);
                    }

                    // A new spacer view is created each time; reuseView is not used for spacers.
                    return AppUtils.createSpacerView(getLayoutInflater(), depth, 16);
                }

                ItemRowView row;
                // A type-1 slot may hold a placeholder View returned while the manager was
                // incomplete, so the instanceof test keeps such a view from being cast to a row.
                if ((reuseView instanceof ItemRowView))
                {
                    row = (ItemRowView) reuseView;
                }
                else
                {
                    row = new ItemRowView(getZalbeRiaActivity());
                }


                if ((listItem instanceof Force))
                {
                    bindForce(row, (Force) listItem);
                }
                else if ((listItem instanceof Category))
                {
                    bindCategory(row, (Category) listItem);
                }
                else if ((listItem instanceof Selection))
                {
                    bindSelection(row, (Selection) listItem);
                }
                else if ((listItem instanceof SelectionEntry))
                {
                    bindEntry(row, (SelectionEntry) listItem);
                }
                else if ((listItem instanceof SelectionEntryGroup))
                {
                    bindEntryGroup(row, (SelectionEntryGroup) listItem);
                }

                // Runs after binding, for every row whatever its item type.
                getEditActivity().setupListItemLoading(row);
                return row;
            }
        };

        setListAdapter(adapter);

        // A normal tap opens the edit screen for the item's parent, but only when the activity
        // reports the item as editable and a parent is found.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
                Object item = parent.getItemAtPosition(pos);

                if (!getEditActivity().isListItemEditable(item))
                    return;

                BaseSelectionParent selectionParent = getParentForListItem(item);
                if (selectionParent == null)
                    return;

                getEditActivity().showEditSelectionFragment(selectionParent, false);
            }
        });

        // Long presses are always consumed by returning true; the selection action mode starts
        // only when the item maps to a Selection and the pressed view is a real row.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id)
            {
                Object item = parent.getItemAtPosition(pos);
                BaseSelectionParent selectionParent = getParentForListItem(item);

                if (selectionParent == null)
                    return true;

                if (((selectionParent instanceof Selection)) && ((view instanceof ItemRowView)))
                {
                    getEditActivity().showSelectionActionMode((ItemRowView) view, (Selection) selectionParent);
                }
                return true;
            }
        });
    }

    /**
     * Binds an entry group by first collecting the selections already made from it under
     * currentParent, then asking the manager for the group's selection mode. Both single-select
     * modes become a radio-style row, while multi-select and NONE become a count heading. Any
     * other mode throws IllegalArgumentException, so a new mode has to be handled here before it
     * reaches the list.
     */
    private void bindEntryGroup(final ItemRowView row, SelectionEntryGroup selectionEntryGroup)
    {
        RosterEngine manager = getRosterManager();

        row.setTag(selectionEntryGroup.getId());

        // With a non-null parent this is the cached parent info; at the roster level it is looked
        // up for this group.
        CatalogueBuilder selectionInfo = getSelectionInfo(selectionEntryGroup);
        List<Selection> groupChildren = manager.findSelections(selectionInfo, currentParent, selectionEntryGroup, false, false, false);
        AppConstants.SelectionMode selectionMode = manager.getGroupSelectType(selectionInfo, currentParent, selectionEntryGroup, groupChildren);

        if ((selectionMode == AppConstants.SelectionMode.SINGLE_SELECT) ||
                (selectionMode == AppConstants.SelectionMode.SINGLE_SELECT_WITH_NONE))
        {
            bindSingleSelectGroup(selectionInfo, row, selectionEntryGroup);
        }
        else if ((selectionMode == AppConstants.SelectionMode.MULTI_SELECT) ||
                (selectionMode == AppConstants.SelectionMode.NONE))
        {
            bindMultiSelectGroup(selectionInfo, row, selectionEntryGroup, groupChildren);
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Binds a group as a plain heading with no cost, listener or icon. It sits one level deeper
     * than its group ancestor count, so a group with one ancestor is drawn at depth 2. When
     * sumSelectionNumbers gives 5 for the children, the title reads "5x " followed by the group
     * name.
     */
    private void bindMultiSelectGroup(CatalogueBuilder catalogueIndex, ItemRowView row, SelectionEntryGroup selectionEntryGroup, List<Selection> children)
    {
        RosterManager manager = getRosterManager();
        int depth = catalogueIndex.countGroupAncestors(selectionEntryGroup) + 1;
        int numSelections = manager.sumSelectionNumbers(children);
        String name = numSelections > 0 ? numSelections + "x " + selectionEntryGroup.getName() : selectionEntryGroup.getName();
        row.setContent(depth, false, true, name, null, null, null, null);
        row.setColours(ItemRowView.ColourScheme.HEADING_2);
    }

    /**
     * Binds a group where one choice is shown inline. With a current choice the title becomes
     * "Group: Choice", the subtitle lists its sub-selections and the icon is a checked radio;
     * without one it is "Group: None" with an unchecked radio and UNSELECTED colours. Either way a
     * tap opens the group's selection list. The depth here is the ancestor count without the extra
     * level the multi-select heading adds.
     */
    private void bindSingleSelectGroup(CatalogueBuilder catalogueIndex, ItemRowView row, final SelectionEntryGroup group)
    {
        RosterEngine selectionManager = getRosterManager();

        int depth = 0;
        String title = null;
        String subtitle = null;
        String cost = null;
        OnClickListener rowListener = null;
        Drawable clickIcon = null;
        ColourScheme colourScheme = null;
        boolean isClickable = false;
        boolean isEditable = false;

        if (selectionManager.hasSubSelectionGroup(currentParent, group))
        {
            Selection selection = selectionManager.getCurrentGroupSelection(currentParent, group);

            isEditable = getEditActivity().isListItemEditable(group);
            depth = catalogueIndex.countGroupAncestors(group);
            title = group.getName() + ": " + selection.getFullName();
            subtitle = RosterTextUtils.describeSubSelections(selectionManager, selection);
            cost = RosterTextUtils.describeCosts(selectionManager.calculateCosts(selection));

            clickIcon = getEditActivity().getIcon(R.drawable.ic_radio_checked_black_24dp);
            isClickable = true;
            // The chosen selection is highlighted when the activity reports it as the selected
            // one.
            colourScheme = getEditActivity().isSelectedSelection(selection) ? ItemRowView.ColourScheme.HIGHLIGHTED : ItemRowView.ColourScheme.DEFAULT;
        }
        else
        {
            depth = catalogueIndex.countGroupAncestors(group);
            title = group.getName() + ": None";
            clickIcon = getEditActivity().getIcon(R.drawable.ic_radio_unchecked_black_24dp);
            colourScheme = ItemRowView.ColourScheme.UNSELECTED;
        }

        rowListener = new OnClickListener()
        {
            public void onClick(View v)
            {
                getEditActivity().showEntryGroupSelectionListFragment(group);
            }
        };

        row.setContent(depth, true, false, title, subtitle, cost, rowListener, clickIcon);
        // Only the branch with a current choice sets isClickable, so only such rows get the scheme
        // with the editable flag; the None row gets plain colours.
        if (isClickable)
            row.applyColourScheme(colourScheme, isEditable);
        else
            row.setColours(colourScheme);
    }

    /**
     * Binds a selection entry by looking up its existing selections under currentParent and
     * dispatching on the mode the manager derives from them. EXPANDED_SELECT and NONE share the
     * expanded heading. SINGLE_SELECT, MULTI_SELECT and SINGLE_FIXED each have their own binder,
     * and any other mode throws IllegalArgumentException.
     */
    private void bindEntry(final ItemRowView row, final SelectionEntry selectionEntry)
    {
        RosterEngine selectionManager = getRosterManager();

        row.setTag(selectionEntry.getId());

        CatalogueBuilder catalogueIndex = getSelectionInfo(selectionEntry);
        // Despite its name, this holds the list of matching selections, which later feeds the
        // count and mode calculations.
        List<Selection> numSelections = selectionManager.findSelections(catalogueIndex, currentParent, selectionEntry, false, false, false);
        AppConstants.SelectionMode selectionMode = selectionManager.getSelectType(catalogueIndex, currentParent, selectionEntry, numSelections);

        if (selectionMode == AppConstants.SelectionMode.SINGLE_SELECT)
        {
            bindSingleSelectEntry(catalogueIndex, row, selectionEntry);
        }
        else if ((selectionMode == AppConstants.SelectionMode.EXPANDED_SELECT) ||
                (selectionMode == AppConstants.SelectionMode.NONE))
        {
            bindExpandedEntry(catalogueIndex, row, selectionEntry, numSelections);
        }
        else if (selectionMode == AppConstants.SelectionMode.MULTI_SELECT)
        {
            bindMultiSelectEntry(catalogueIndex, row, selectionEntry, numSelections);
        }
        else if (selectionMode == AppConstants.SelectionMode.SINGLE_FIXED)
        {
            bindSingleFixedEntry(catalogueIndex, row, selectionEntry);
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Binds an entry as a heading that can be added to repeatedly. The name and cost come from a
     * temporary selection that the manager builds for the entry, and the count comes from
     * getAdjustedNumSelections. With 2 selections the title reads "2x " followed by the name, and
     * with 0 it is the name alone.
     */
    private void bindExpandedEntry(CatalogueBuilder catalogueIndex, final ItemRowView row, final SelectionEntry selectionEntry, List<Selection> numSelections)
    {
        RosterEngine manager = getRosterManager();
        Selection temporarySelection = manager.getTemporarySelection(currentParent, selectionEntry, false);

        String title = null;
        String costs = null;

        int depth = catalogueIndex.countGroupAncestors(selectionEntry);
        int selections = manager.getAdjustedNumSelections(currentParent, selectionEntry, numSelections);
        title = selections > 0 ? selections + "x " + temporarySelection.getName() : temporarySelection.getName();
        costs = RosterTextUtils.describeCosts(manager.calculateCosts(temporarySelection));

        OnClickListener rowListener = new OnClickListener()
        {
            public void onClick(View v)
            {
                // Inside this listener getTag() is the fragment's tag, not the row's, because
                // OnClickListener has no getTag of its own.
                getEditActivity().add(getTag(), selectionEntry);
            }
        };

        Drawable clickIcon = getEditActivity().getIcon(R.drawable.ic_add_black_24dp);

        row.setContent(depth, false, true, title, null, costs, rowListener, clickIcon);
        row.setColours(ItemRowView.ColourScheme.HEADING_3);
    }

    /**
     * Binds an entry whose selection cannot be toggled from this row. When a selection exists, the
     * options icon opens its popup menu. Otherwise a preview built from a temporary selection is
     * shown with no listener or icon and in UNSELECTED colours.
     */
    private void bindSingleFixedEntry(CatalogueBuilder catalogueIndex, final ItemRowView row, SelectionEntry selectionEntry)
    {
        RosterEngine manager = getRosterManager();

        int depth = 0;
        String title = null;
        String subtitle = null;
        String cost = null;
        OnClickListener rowListener = null;
        Drawable clickIcon = null;
        ColourScheme colourScheme = null;
        boolean isEditable = false;
        boolean isClickable = false;

        if (manager.hasSubSelection(currentParent, selectionEntry))
        {
            final Selection selection = manager.getCurrentSelection(currentParent, selectionEntry);
            isEditable = getEditActivity().isListItemEditable(selectionEntry);
            isClickable = true;
            depth = catalogueIndex.countGroupAncestors(selectionEntry);
            title = selection.getFullName();
            subtitle = RosterTextUtils.describeSubSelections(manager, selection);
            cost = RosterTextUtils.describeCosts(manager.calculateCosts(selection));

            rowListener = new OnClickListener()
            {
                public void onClick(View v)
                {
                    getEditActivity().showSelectionPopupMenu(row.getActionButton(), selection, false);
                }
            };

            clickIcon = getEditActivity().getIcon(R.drawable.ic_options_black_24dp);
            colourScheme = getEditActivity().isSelectedSelection(selection) ? ItemRowView.ColourScheme.HIGHLIGHTED : ItemRowView.ColourScheme.DEFAULT;
        }
        else
        {
            Selection temporarySelection = manager.getTemporarySelection(currentParent, selectionEntry, false);
            depth = catalogueIndex.countGroupAncestors(selectionEntry);
            title = temporarySelection.getName();
            cost = RosterTextUtils.describeCosts(manager.calculateCosts(temporarySelection));
            colourScheme = ItemRowView.ColourScheme.UNSELECTED;
        }
        row.setContent(depth, true, false, title, subtitle, cost, rowListener, clickIcon);
        if (isClickable)
            row.applyColourScheme(colourScheme, isEditable);
        else
            row.setColours(colourScheme);
    }

    /**
     * Binds an entry chosen by count. An existing selection is shown with its sub-selections and
     * cost, otherwise a preview from a temporary selection is shown. Both cases get the count
     * icon, which opens the number dialog.
     */
    private void bindMultiSelectEntry(CatalogueBuilder catalogueIndex, final ItemRowView row, final SelectionEntry selectionEntry, final List<Selection> numSelections)
    {
        RosterEngine manager = getRosterManager();
        int depth = 0;
        boolean isEditable = false;
        boolean isClickable = false;
        ItemRowView.ColourScheme colourScheme = null;

        String title = null;
        String subtitle = null;
        String cost = null;

        if (manager.hasSubSelection(currentParent, selectionEntry))
        {
            Selection selection = manager.getCurrentSelection(currentParent, selectionEntry);

            isEditable = getEditActivity().isListItemEditable(selectionEntry);
            isClickable = true;
            depth = catalogueIndex.countGroupAncestors(selectionEntry);
            title = selection.getFullName();
            subtitle = RosterTextUtils.describeSubSelections(manager, selection);
            cost = RosterTextUtils.describeCosts(manager.calculateCosts(selection));
            colourScheme = getEditActivity().isSelectedSelection(selection) ? ColourScheme.HIGHLIGHTED : ColourScheme.DEFAULT;
        }
        else
        {
            Selection temporarySelection = manager.getTemporarySelection(currentParent, selectionEntry, false);
            depth = catalogueIndex.countGroupAncestors(selectionEntry);
            title = temporarySelection.getName();
            cost = RosterTextUtils.describeCosts(manager.calculateCosts(temporarySelection));
            colourScheme = ColourScheme.UNSELECTED;
        }

        OnClickListener rowListener = new OnClickListener()
        {
            public void onClick(View v)
            {
                RosterEngine selectionManager = getRosterManager();
                // The count is worked out at tap time, but from the selection list captured when
                // the row was bound.
                int numbers = selectionManager.getAdjustedNumSelections(currentParent, selectionEntry, numSelections);
                showNumberSpinnerDialog(catalogueIndex, selectionEntry, numbers);
            }
        };

        Drawable clickIcon = getEditActivity().getIcon(R.drawable.ic_count_black_24dp);

        row.setContent(depth, true, false, title, subtitle, cost, rowListener, clickIcon);
        if (isClickable)
            row.applyColourScheme(colourScheme, isEditable);
        else
            row.setColours(colourScheme);
    }

    /**
     * Binds an entry as a checkbox. When the entry has a selection the checked icon removes it;
     * when it has none the outline icon adds one. Both calls go through EditActivity, keyed by the
     * fragment's tag.
     */
    private void bindSingleSelectEntry(CatalogueBuilder catalogueIndex, final ItemRowView row, SelectionEntry selectionEntry)
    {
        RosterEngine manager = getRosterManager();

        int depth = 0;
        String title = null;
        String subtitle = null;
        String cost = null;
        OnClickListener rowListener = null;
        Drawable clickIcon = null;
        ColourScheme colourScheme = null;
        boolean isEditable = false;
        boolean isClickable = false;

        if (manager.hasSubSelection(currentParent, selectionEntry))
        {
            final Selection selection = manager.getCurrentSelection(currentParent, selectionEntry);
            isEditable = getEditActivity().isListItemEditable(selectionEntry);
            isClickable = true;

            depth = catalogueIndex.countGroupAncestors(selectionEntry);
            title = selection.getFullName();
            subtitle = RosterTextUtils.describeSubSelections(manager, selection);
            cost = RosterTextUtils.describeCosts(manager.calculateCosts(selection));

            rowListener = new OnClickListener()
            {
                public void onClick(View v)
                {
                    getEditActivity().remove(getTag(), selectionEntry);
                }
            };

            clickIcon = getEditActivity().getIcon(R.drawable.ic_check_box_black_24dp);
            colourScheme = getEditActivity().isSelectedSelection(selection) ? ColourScheme.HIGHLIGHTED : ColourScheme.DEFAULT;
        }
        else
        {
            Selection temporarySelection = manager.getTemporarySelection(currentParent, selectionEntry, false);
            depth = catalogueIndex.countGroupAncestors(selectionEntry);
            title = temporarySelection.getName();
            cost = RosterTextUtils.describeCosts(manager.calculateCosts(temporarySelection));

            rowListener = new OnClickListener()
            {
                public void onClick(View v)
                {
                    getEditActivity().add(getTag(), selectionEntry);
                }
            };

            clickIcon = getEditActivity().getIcon(R.drawable.ic_check_box_outline_black_24dp);
            colourScheme = ItemRowView.ColourScheme.UNSELECTED;
        }
        row.setContent(depth, true, false, title, subtitle, cost, rowListener, clickIcon);
        if (isClickable)
            row.applyColourScheme(colourScheme, isEditable);
        else
            row.setColours(colourScheme);
    }

    /**
     * Binds a selection row in one of three ways. The list's own parent selection becomes a
     * HEADING_1 row with an options menu. A child inside a non-root, non-force parent is indented
     * by its entry's group ancestors and given a remove icon. A selection at the root or directly
     * under a force is drawn at its force depth under the flatten layout and gets the options
     * menu. The first setContent flag is true for every case, and the second comes from
     * isClickable.
     */
    private void bindSelection(final ItemRowView row, final Selection selection)
    {
        RosterEngine manager = getRosterManager();

        row.setTag(selection.getId());


        OnClickListener rowListener = null;
        Drawable clickIcon = null;
        boolean isClickable = false;
        boolean isEditable = false;
        int depth = 0;
        String title = null;
        String subtitle = null;
        String cost = null;
        ColourScheme colourScheme = null;

        // Matched by id, so a different object with the same id as the parent counts as the
        // parent.
        boolean isCurrentSelectionParent = isCurrentSelectionParent(selection);
        if (isCurrentSelectionParent)
        {
            // The selection being edited is shown as the heading of its own list
            title = selection.getFullName();
            cost = RosterTextUtils.describeCosts(manager.calculateCosts(selection));
            rowListener = new OnClickListener()
            {
                public void onClick(View v)
                {
                    getEditActivity().showSelectionPopupMenu(row.getActionButton(), selection, false);
                }
            };
            clickIcon = getEditActivity().getIcon(R.drawable.ic_options_white_24dp);
            colourScheme = ItemRowView.ColourScheme.HEADING_1;
            isClickable = true;
            isEditable = false;
        }
        else if (!isRootSelectionParent() && !(currentParent instanceof Force))
        {
            // This branch runs only under a non-root selection parent, so the catalogue info
            // cached with the parent is returned and the null argument is never looked up.
            CatalogueBuilder catalogueIndex = getSelectionInfo(null);
            // Depth comes from the group ancestors of the catalogue entry found through the
            // selection's entry id.
            depth = catalogueIndex.countGroupAncestors(catalogueIndex.findSelectionEntry(selection.getEntryId()));
            title = selection.getFullName();
            subtitle = RosterTextUtils.describeSubSelections(manager, selection);
            cost = RosterTextUtils.describeCosts(manager.calculateCosts(selection));
            rowListener = new OnClickListener()
            {
                public void onClick(View v)
                {
                    getEditActivity().remove(getTag(), selection);
                }
            };

            clickIcon = getEditActivity().getIcon(R.drawable.ic_remove_black_24dp);
            // Unlike the other two cases, this one passes false as the clickable flag to
            // setContent.
            isClickable = false;
            isEditable = getEditActivity().isListItemEditable(selection);
            colourScheme = getEditActivity().isSelectedSelection(selection) ? ItemRowView.ColourScheme.HIGHLIGHTED : ItemRowView.ColourScheme.DEFAULT;
        }
        else
        {
            // Outside the flatten layout these selections stay at depth zero.
            if (getEditActivity().getForceLayout() == AppConstants.ForceLayout.FLATTEN_FORCES)
                depth = manager.getForceDepth(selection);

            title = selection.getFullName();
            subtitle = RosterTextUtils.describeSubSelections(manager, selection);
            cost = RosterTextUtils.describeCosts(manager.calculateCosts(selection));
            rowListener = new OnClickListener()
            {
                public void onClick(View v)
                {
                    // This uses the two-argument popup call, while the other selection rows pass
                    // an extra false.
                    getEditActivity().showSelectionPopupMenu(row.getActionButton(), selection);
                }
            };

            clickIcon = getEditActivity().getIcon(R.drawable.ic_options_black_24dp);
            isClickable = true;
            isEditable = getEditActivity().isListItemEditable(selection);
            colourScheme = getEditActivity().isSelectedSelection(selection) ? ItemRowView.ColourScheme.HIGHLIGHTED : ItemRowView.ColourScheme.DEFAULT;
        }

        row.setContent(depth, true, isClickable, title, subtitle, cost, rowListener, clickIcon);
        row.applyColourScheme(colourScheme, isEditable);
    }

    /**
     * Empties the list and calls the base refresh directly, skipping this class's refresh, which
     * would rebuild the items from the manager.
     */
    public void clear()
    {
        listItems = new ArrayList<>();
        super.refresh();
    }

    public EditActivity getEditActivity()
    {
        return (EditActivity) getActivity();
    }

    /**
     * False for the roster parent; otherwise it compares ids, so other must not be null.
     */
    public boolean isCurrentSelectionParent(BaseSelectionParent other)
    {
        if (currentParent == null)
            return false;
        return currentParent.getId().equals(other.getId());
    }

    /**
     * True for the roster parent, false while detached, and otherwise the activity decides whether
     * the parent counts as flat. The answer chooses which manager call fills the list and whether
     * spacers can be indented.
     */
    public boolean isRootSelectionParent()
    {
        if (currentParent == null)
            return true;

        if (!isAdded())
            return false;

        return getEditActivity().isFlatParent(currentParent);
    }

    /**
     * Resolves the parent from the arguments. If the roster is not loaded yet, the parent is
     * resolved on the first refresh after it loads.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);

        resolveCurrentParent();
    }

    /**
     * Returns early without setting the flag while the manager is incomplete, so each later
     * refresh retries until the roster is ready.
     */
    private void resolveCurrentParent()
    {
        if (parentResolved)
            return;

        RosterEngine manager = getRosterManager();
        if (!RosterTextUtils.isComplete(manager))
            return;

        // Set before the lookups, so a parent that cannot be found by id is not looked up again;
        // currentParent then keeps whatever the lookup returned.
        parentResolved = true;

        // Reads the two keys written by newInstance; each type is compared to its enum constant.
        ListItemAction.ParentType type = ListItemAction.ParentType.fromId(getArguments().getString("parent-type"));
        String id = getArguments().getString("parent-id");

        if (type == ListItemAction.ParentType.ROSTER)
        {
            currentParent = null;
        }

        else if (type == ListItemAction.ParentType.FORCE)
        {
            currentParent = manager.getForceById(id);
        }

        else if (type == ListItemAction.ParentType.SELECTION)
        {
            currentParent = manager.getSelection(id);
        }

        // parentInfo stays null for the roster parent, which makes getSelectionInfo look up
        // catalogue info per entry instead.
        if (currentParent != null)
            parentInfo = manager.getCatalogueManagerForSelectable(currentParent);
    }

    /**
     * Builds the menu only once the roster is complete. The errors item is shown only when the
     * manager reports validation errors, and the submit and save-as items only for a Dropbox data
     * source. The item for the current force layout is checked.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        RosterEngine manager = getRosterManager();
        if (!RosterTextUtils.isComplete(manager))
            return;

        inflater.inflate(R.menu.edit_roster, menu);

        MenuItem showErrorsItem = menu.findItem(R.id.menu_errors);
        if (manager.hasValidationErrors())
            showErrorsItem.setVisible(true);
        else
            showErrorsItem.setVisible(false);

        MenuItem submitUpdatesItem = menu.findItem(R.id.menu_submit_updates);
        MenuItem saveAsItem = menu.findItem(R.id.menu_dropbox_save_as);

        // The activity is checked for null before the data source type is read.
        if ((getZalbeRiaActivity() != null) && (getDataSource().getType() == DataSource.DataSourceType.DROPBOX))
        {
            submitUpdatesItem.setVisible(true);
            saveAsItem.setVisible(true);
        }
        else
        {
            submitUpdatesItem.setVisible(false);
            saveAsItem.setVisible(false);
        }

        AppConstants.ForceLayout layout = getEditActivity().getForceLayout();
        if (layout == AppConstants.ForceLayout.MERGE_FORCES)
            menu.findItem(R.id.menu_layout_merge).setChecked(true);
        else if (layout == AppConstants.ForceLayout.NEST_FORCES)
            menu.findItem(R.id.menu_layout_nest).setChecked(true);
        else if (layout == AppConstants.ForceLayout.FLATTEN_FORCES)
            menu.findItem(R.id.menu_layout_flatten).setChecked(true);

        super.onCreateOptionsMenu(menu, inflater);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_selection_list, container, false);
    }

    /**
     * Ignores every item while a list item is loading. Navigation items return true straight away.
     * The three layout items store the new layout and pop back to the roster, so every list is
     * rebuilt from the root; they then return whatever the base class returns.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        if (isItemLoading())
            return false;

        int id = menuItem.getItemId();
        final EditActivity editActivity = getEditActivity();

        if (id == R.id.menu_errors)
        {
            editActivity.showErrorListFragment();
            return true;
        }
        if (id == R.id.menu_print)
        {
            getEditActivity().openViewRoster(ListItemAction.ListItemMode.PRINT);
            return true;
        }
        if (id == R.id.menu_view_roster)
        {
            editActivity.openViewRoster(ListItemAction.ListItemMode.VIEW);
            return true;
        }
        if (id == R.id.menu_back_to_roster)
        {
            editActivity.popToRoster();
            return true;
        }

        if (id == R.id.menu_roster_details)
        {
            editActivity.startEditRosterActivity();
            return true;
        }
        if (id == R.id.menu_duplicate_roster)
        {
            editActivity.showDuplicateRosterDialog();
            return true;
        }
        if (id == R.id.menu_layout_merge)
        {
            // The checked state is flipped locally; the next menu rebuild sets it again from the
            // stored layout.
            menuItem.setChecked(!menuItem.isChecked());
            getEditActivity().setForceLayout(AppConstants.ForceLayout.MERGE_FORCES);
            getEditActivity().popToRoster();
        }
        else if (id == R.id.menu_layout_nest)
        {
            menuItem.setChecked(!menuItem.isChecked());
            getEditActivity().setForceLayout(AppConstants.ForceLayout.NEST_FORCES);
            getEditActivity().popToRoster();
        }
        else if (id == R.id.menu_layout_flatten)
        {
            menuItem.setChecked(!menuItem.isChecked());
            getEditActivity().setForceLayout(AppConstants.ForceLayout.FLATTEN_FORCES);
            getEditActivity().popToRoster();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll position before the list is left and dismisses any open count dialog.
     */
    public void onPause()
    {
        super.onPause();

        saveListScrollPosition();

        if (numberDialog != null)
            numberDialog.dismiss();
    }

    /**
     * Rebuilds the list every time the fragment starts, so changes made on other screens show up
     * on return.
     */
    public void onStart()
    {
        super.onStart();

        refresh();
    }

    /**
     * The adapter and click handlers need the ListView, so they are set up here, before onStart
     * calls refresh.
     */
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        setupList();
    }

    /**
     * Rebuilds the rows from the manager. While the roster is incomplete it shows an empty list
     * and returns before resolving the parent. Otherwise it resolves the parent, fills listItems
     * from the roster or the parent according to isRootSelectionParent, and refreshes the base
     * list. Scroll restore and the action bar update come afterwards, so they see the new row
     * count.
     */
    public void refresh()
    {
        Log.d("BS_LOG", "Refresh RosterSelection ListFragment");
        RosterEngine manager = getRosterManager();
        if (!RosterTextUtils.isComplete(manager))
        {
            listItems = new ArrayList<>();
            invalidate();
            return;
        }

        resolveCurrentParent();

        if (isRootSelectionParent())
        {
            listItems = manager.getRosterChildrenFlat(getEditActivity().getForceLayout());
        }
        else
        {
            listItems = manager.getChildrenFlat(currentParent, getEditActivity().getForceLayout());
        }

        super.refresh();

        restoreListScrollPosition();
        updateActionBar();
    }

    /**
     * Reapplies the saved first visible position, clamped to the new list. For example, a saved
     * position of 12 with 8 rows becomes 7, and the clamped value is written back to the field.
     */
    public void restoreListScrollPosition()
    {
        if (scrollPosition == 0)
            return;

        int maxIndex = getListView().getAdapter().getCount() - 1;
        if (scrollPosition > maxIndex)
            scrollPosition = maxIndex;

        // Skips setSelection when the list is already showing that position first.
        if (getListView().getFirstVisiblePosition() == scrollPosition)
            return;

        getListView().setSelection(scrollPosition);
    }

    public void saveListScrollPosition()
    {
        scrollPosition = getListView().getFirstVisiblePosition();
    }

    /**
     * Shows a count stepper for a multi-select entry, unless an item is loading. Any action mode
     * is cancelled first. The title shows the entry name with the cost of one temporary selection,
     * and the bounds come from the catalogue for the current count. For example, a current count
     * of 2 with min 0 and max 5 starts the stepper at 2 within 0 to 5. OK passes the chosen number
     * to EditActivity, and Cancel does nothing.
     */
    public void showNumberSpinnerDialog(CatalogueBuilder catalogueIndex, final SelectionEntry selectionEntry, int numSelections)
    {
        if (isItemLoading())
            return;

        getEditActivity().cancelActionMode();

        RosterEngine manager = getRosterManager();

        Selection selection = manager.getTemporarySelection(currentParent, selectionEntry, false);
        String cost = RosterTextUtils.describeCosts(manager.calculateCosts(selection));
        int minNumber = catalogueIndex.getMinSelections(selectionEntry, numSelections);
        int maxNumber = catalogueIndex.getMaxSelections(selectionEntry, numSelections);

        final NumberStepper stepper = new NumberStepper(getEditActivity());
        stepper.setTitle(selection.getName() + " (" + cost + ")");
        // Top padding of 16dp, converted to pixels for the device.
        stepper.setPadding(0, AppUtils.dpToPx(16), 0, 0);

        stepper.setRange(numSelections, minNumber, maxNumber);

        AlertDialog.Builder builder = new AlertDialog.Builder(getEditActivity());

        builder.setView(stepper).setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // The dialog can outlive the fragment's attachment, so the OK button does nothing
                // once the fragment is detached.
                if (!isAdded())
                    return;

                getEditActivity().setNumSelections(getTag(), selectionEntry, stepper.getNumber());
            }
        });
        builder.setNegativeButton("Cancel", null);

        // Kept in the field so onPause can dismiss it.
        numberDialog = builder.create();
        numberDialog.show();
    }
}
