/*
 * Shows the children of one selection entry group under a roster selection as a flat list of group
 * headings and entries. Each entry row has a button that swaps the group's current choice for that
 * entry. onCreate resolves the selection, its catalogue index and the group from the ids stored by
 * newInstance, and onViewCreated installs an adapter over the items field. onStart and refresh
 * rebuild items from the RosterEngine, and getView binds each row according to the item's type.
 * selectionIndex stays null whenever onCreate could not resolve the selection, and refresh and
 * getView then show nothing.
 */
package net.zalberia.mobile.rostereditor;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.catalogue.CatalogueBuilder;
import app.catalogue.RosterEngine;
import app.roster.RosterTextUtils;
import app.ui.widget.ItemRowView;
import app.settings2.AppConstants;

import java.util.ArrayList;
import java.util.List;

import net.zalberia.model.data.Cost;
import net.zalberia.model.data.SelectionEntry;
import net.zalberia.model.data.SelectionEntryGroup;
import net.zalberia.model.roster.Selection;

public class EntryGroupSelectionListFragment
        extends  ZalbeRiaListFragment
{

    public static EntryGroupSelectionListFragment newInstance(Selection selection,
                                                              SelectionEntryGroup entryGroup)
    {
        EntryGroupSelectionListFragment f =  new EntryGroupSelectionListFragment();
        Bundle args = new Bundle();
        args.putString("selection-id", selection.getId());
        args.putString("selection-entry-group-id", entryGroup.getId());
        f.setArguments(args);
        return f;
    }

    private Selection        selection;
    private SelectionEntryGroup  entryGroup;
    /**
     * Catalogue index for the selection, used to find the group by id and to count a heading's
     * ancestors; it is null whenever onCreate stopped early.
     */
    private CatalogueBuilder selectionIndex;
    /**
     * Mixed list read by the adapter on every call: SelectionEntry rows, SelectionEntryGroup
     * headings, and a null at index 0 for the None row when the group's mode allows it.
     */
    private List<Object>     items;

    @Override
    public void clear()
    {
        items = new ArrayList<>();
        // Calls the parent's refresh directly, so the emptied list is kept instead of being
        // rebuilt by this class's refresh.
        super.refresh();
    }

    public EditActivity getEditActivity()
    {
        return (EditActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        RosterEngine rosterManager = this.getRosterManager();

        // Without a complete roster nothing is resolved, leaving selection, selectionIndex and
        // entryGroup all null.
        if (!RosterTextUtils.isComplete(rosterManager))
            return;

        selection = rosterManager.getSelection(getArguments()
                .getString("selection-id"));

        if (selection == null)
            return;

        selectionIndex = rosterManager.getCatalogueManagerForSelectable(selection);

        String entryGroupId = getArguments().getString("selection-entry-group-id");

        // entryGroup can still be null here if the index holds no group with this id.
        entryGroup = selectionIndex.findSelectionEntryGroup(entryGroupId);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_single_back, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_back)
        {
            // While the activity reports that a list item is loading, back is ignored and false is
            // returned.
            if (this.getEditActivity().isListItemLoading())
            {
                return false;
            }
            this.getEditActivity().popEntryGroupSelectionListFragment();
            return true;
        }
        return false;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // entryGroup stays null if onCreate returned early while the roster was complete but the
        // selection was missing, so the action bar is only set up when it exists.
        if (RosterTextUtils.isComplete(this.getRosterManager()) && entryGroup != null)
        {
            this.getZalbeRiaActivity()
                    .setupActionBar(entryGroup.getName(), false, true, false);
        }
        // refresh runs on every start, so the rows reflect changes made while the fragment was
        // stopped.
        refresh();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        setupAdapter();
    }

    @Override
    public void refresh()
    {
        Log.d("BS_LOG", "Refresh EntryGroupSelection ListFragment");
        RosterEngine rosterManager = this.getRosterManager();

        if (!RosterTextUtils.isComplete(rosterManager)
                || selectionIndex == null)
        {
            items = new ArrayList<>();
            invalidate();
            return;
        }

        // Replaces the whole list; the adapter reads the field on each call, so it sees the new
        // list without being replaced.
        items = rosterManager.getGroupChildrenFlat(selection,
                entryGroup);

        // The group's existing child selections are passed to getGroupSelectType, so the mode it
        // returns can depend on what is already chosen.
        List<Selection> groupChildSelections =
                rosterManager.findSelections(selectionIndex,
                        selection, entryGroup,
                        false, false, false);

        AppConstants.SelectionMode selectType =
                rosterManager.getGroupSelectType(selectionIndex,
                        selection, entryGroup,
                        groupChildSelections);

        // Attach a null object at position 0, to represent the "none" option
        if (selectType == AppConstants.SelectionMode.SINGLE_SELECT_WITH_NONE)
        {
            // Shifts every child down one position: children [A, B] become [null, A, B], giving
            // three rows with None first.
            items.add(0, null);
        }

        super.refresh();
    }

    // region Views

    private void setupAdapter()
    {
        // Starts empty so that getCount works between onViewCreated and the first refresh from
        // onStart.
        items = new ArrayList<>(0);
        setListAdapter(new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return items.size();
            }

            @Override
            public int getViewTypeCount()
            {
                // Type 0 is the None row; type 1 covers both entries and headings, which are all
                // ItemRowView, so a recycled view of either kind can be rebound.
                return 2;
            }

            @Override
            public int getItemViewType(int position)
            {
                if (getItem(position) == null)
                    return 0;
                else
                    return 1;
            }

            @Override
            public Object getItem(int position)
            {
                // Positions past the end yield null, which getItemViewType then reports as the
                // None type.
                if (position >= items.size())
                    return null;
                return items.get(position);
            }

            @Override
            public long getItemId(int position)
            {
                // Row ids are plain positions, so they do not follow an item when the list
                // changes.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                if (!RosterTextUtils.isComplete(getRosterManager())
                        || selectionIndex == null)
                    return new View(getActivity());

                ItemRowView itemRow;
                if (convertView instanceof ItemRowView)
                {
                    itemRow = (ItemRowView)convertView;
                }
                else
                {
                    itemRow = new ItemRowView(getZalbeRiaActivity());
                }

                Object item = getItem(position);

                if (item == null)
                {
                    bindNoneEntry(itemRow);
                }
                else if (item instanceof SelectionEntry)
                {
                    bindSelectionEntry(itemRow, (SelectionEntry) item);
                }
                else if (item instanceof SelectionEntryGroup)
                {
                    bindGroupHeader(itemRow, (SelectionEntryGroup) item);
                }

                // Every bound row, whatever its type, goes through the activity's loading setup
                // after its content is set.
                getEditActivity().setupListItemLoading(itemRow);

                return itemRow;
            }
        });
    }

    private void bindNoneEntry(ItemRowView row)
    {
        // Rows are tagged with the entry or group id, or with this fixed tag for the None row.
        row.setTag("no-entry");

        String title = "None";
        String subTitle = null;
        String description = null;
        View.OnClickListener btnAction;

        // When the group has no sub-selection, None is in effect, so isRemove is true exactly then
        // and the row shows the tick icon and default colours.
        boolean isSelected = getRosterManager().hasSubSelectionGroup(
                selection, entryGroup);
        boolean isRemove = !isSelected;

        Drawable btnImage;
        if (isRemove) // Do remove...
        {
            btnImage = getEditActivity().getIcon(R.drawable.ic_70_select_tick);
            btnAction = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // getTag() here is the fragment's tag, because View.OnClickListener has no
                    // getTag of its own; both branches make the same remove call.
                    getEditActivity().remove(getTag(), entryGroup);
                }
            };
        }
        else
        {
            btnImage = getEditActivity().getIcon(R.drawable.ic_70_select_none);
            btnAction = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    getEditActivity().remove(getTag(), entryGroup);
                }
            };
        }

        row.setContent(0, true, false,
                title, subTitle, description, btnAction, btnImage);

        if (isRemove)
        {
            row.setColours(ItemRowView.ColourScheme.DEFAULT);
        }
        else
        {
            row.setColours(ItemRowView.ColourScheme.UNSELECTED);
        }
    }

    private void bindGroupHeader(ItemRowView row, SelectionEntryGroup entryGroup)
    {
        row.setTag(entryGroup.getId());

        String titleText = entryGroup.getName();
        String subTitleText = null;
        String descriptionText = null;

        // Headings indent one level less than their ancestor count, so a group with two ancestors
        // is drawn at level 1.
        int indentLevel = selectionIndex.countGroupAncestors(entryGroup) - 1;

        row.setContent(indentLevel,
                false, true,
                titleText, subTitleText, descriptionText,
                null, null);

        row.setColours(ItemRowView.ColourScheme.HEADING_2);
    }

    private void bindSelectionEntry(ItemRowView row, final SelectionEntry selectionEntry)
    {
        RosterEngine rosterManager = getRosterManager();

        row.setTag(selectionEntry.getId());

        String titleText;
        String subTitleText;
        String descriptionText;
        View.OnClickListener btnAction;
        Drawable btnImage;
        int     rowLevel = 0;

        // An entry that is already chosen shows its live selection; otherwise a temporary
        // selection is built only to supply a name and a cost.
        boolean isSelected = rosterManager.hasSubSelection(
                selection, selectionEntry);

        if (isSelected) // Do remove...
        {
            Selection currentSelection = rosterManager.getCurrentSelection(
                    selection, selectionEntry);

            // The full name and the sub-selection summary come from the existing selection, so the
            // row shows what was actually configured.
            titleText = currentSelection.getFullName();

            subTitleText = RosterTextUtils.describeSubSelections(
                    rosterManager, currentSelection);

            List<Cost> totalCosts = rosterManager.calculateCosts(currentSelection);
            descriptionText = RosterTextUtils.describeCosts(totalCosts);

            btnImage = getEditActivity().getIcon(R.drawable.ic_70_select_tick);
            btnAction = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The group's current selection is looked up when the button is tapped, not
                    // when the row was bound, so removeAndAdd replaces whatever is chosen at that
                    // moment with this entry.
                    Selection currentSelection = getRosterManager().getCurrentGroupSelection(
                            selection, entryGroup);

                    getEditActivity().removeAndAdd(getTag(), currentSelection, selectionEntry);
                }
            };
        }
        else // Do add...
        {
            // Only the name and the costs of this temporary selection are read here.
            Selection temporarySelection = rosterManager.getTemporarySelection(
                    selection, selectionEntry, false);

            titleText = temporarySelection.getName();
            subTitleText = null;

            List<Cost> totalCosts = rosterManager.calculateCosts(temporarySelection);
            descriptionText = RosterTextUtils.describeCosts(totalCosts);

            btnImage = getEditActivity().getIcon(R.drawable.ic_70_select_none);

            btnAction = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Selection currentSelection = getRosterManager().getCurrentGroupSelection(
                            selection, entryGroup);

                    getEditActivity().removeAndAdd(getTag(), currentSelection, selectionEntry);
                }
            };
        }

        row.setContent(rowLevel,
                true, false,
                titleText, subTitleText, descriptionText,
                btnAction, btnImage);

        if (isSelected)
        {
            row.setColours(ItemRowView.ColourScheme.DEFAULT);
        }
        else
        {
            row.setColours(ItemRowView.ColourScheme.UNSELECTED);
        }
    }

    // endregion
}
