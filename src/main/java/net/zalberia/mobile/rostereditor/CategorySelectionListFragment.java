/*
 * Builds the list of things that can be added to one roster category and passes taps on it to
 * EditActivity. newInstance stores only ids. onCreate turns them back into the category, and only
 * when the roster is complete. onViewCreated installs an adapter that reads the items field on
 * every call. onStart sets the title and calls refresh, which refills items from
 * getCategoryChildren using the activity's force layout. The adapter draws each Spacer as a gap
 * and every other item as an ItemRowView, and row buttons, taps and long presses all go back
 * through select or the activity.
 */
package net.zalberia.mobile.rostereditor;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import app.catalogue.RosterEngine;
import app.roster.RosterTextUtils;
import app.ui.widget.ItemRowView;

import java.util.ArrayList;
import java.util.List;

import net.zalberia.model.data.SelectionEntry;
import net.zalberia.model.roster.Category;
import net.zalberia.model.roster.Force;
import net.zalberia.model.roster.Selection;
import net.zalberia.model.roster.Spacer;

import util.AppUtils;

/**
 * Lists what can be added to one category: the saved favourites first, then the entries. Tapping
 * a row or its button adds it; a long press on a favourite removes it from the favourites.
 */
public class CategorySelectionListFragment
        extends ZalbeRiaListFragment
{

    /**
     * Only the force id and the category entry id go into the arguments. onCreate looks the
     * category up again in the current roster engine.
     */
    public static CategorySelectionListFragment newInstance(Category category)
    {
        CategorySelectionListFragment f = new CategorySelectionListFragment();
        Bundle args = new Bundle();
        // getParent must return the owning force, because onCreate finds the force again by this
        // id before it looks up the category entry.
        args.putString("force-id", category.getParent().getId());
        args.putString("category-entry-id", category.getEntryId());
        f.setArguments(args);
        return f;
    }

    /**
     * Stays null if the roster is incomplete or the force lookup fails, so onStart and refresh
     * check it before using it.
     */
    private Category     category;
    /**
     * Holds Spacer, Selection (favourite) and SelectionEntry objects. The adapter reads this field
     * live, so replacing it and then refreshing or invalidating is enough to change what is shown.
     */
    private List<Object> items;

    @Override
    public void clear()
    {
        // Set to an empty list rather than null so that getCount and getItem stay valid while
        // nothing is shown.
        items = new ArrayList<>();
        super.refresh();
    }

    public EditActivity getEditActivity()
    {
        // The fragment must be hosted by EditActivity, otherwise this cast throws
        // ClassCastException.
        return (EditActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        RosterEngine rosterManager = getRosterManager();
        // Returning here leaves category null, and refresh then shows an empty list.
        if (!RosterTextUtils.isComplete(rosterManager))
            return;

        Force force = rosterManager.getForceById(getArguments().getString("force-id"));
        if (force == null)
            return;

        category = rosterManager.getCategoryByEntryId(force, getArguments().getString("category-entry-id"));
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
            // Back is ignored while the activity reports a list item loading; returning false lets
            // normal menu handling continue.
            if (getEditActivity().isListItemLoading())
            {
                return false;
            }
            getEditActivity().popCategorySelectionListFragment();
            return true;
        }
        return false;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (RosterTextUtils.isComplete(getRosterManager()) && category != null)
        {
            getZalbeRiaActivity()
                    .setupActionBar(category.getFullName(), false, true, false);
        }
        // Runs on every start, so the list reflects changes made while another screen was on top.
        refresh();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Must run after the view exists because it uses getListView. It also sets items to an
        // empty list, so the adapter is safe before the first refresh in onStart.
        setupAdapter();
    }

    @Override
    public void refresh()
    {
        RosterEngine rosterManager = getRosterManager();
        if (!RosterTextUtils.isComplete(rosterManager) || category == null)
        {
            // An empty list stands in for a missing roster or category, so the adapter never reads
            // a null category.
            items = new ArrayList<>();
            invalidate();
            return;
        }

        // The contents depend on the activity's current force layout, so they are fetched again on
        // each refresh rather than cached.
        items = rosterManager.getCategoryChildren(category, getEditActivity().getForceLayout(), true);

        super.refresh();
    }

    // region Views

    private void select(Object item)
    {
        // Favourites (Selection) go to selectFavourite and entries (SelectionEntry) go to add.
        // Spacers and nulls fall through and do nothing. getTag tells the activity which fragment
        // the request came from.
        if (item instanceof Selection)
        {
            getEditActivity().selectFavourite(getTag(), (Selection) item);
        }
        else if (item instanceof SelectionEntry)
        {
            getEditActivity().add(getTag(), (SelectionEntry) item);
        }
    }

    private void setupAdapter()
    {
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
                // Two types keep spacer views and ItemRowViews in separate recycle pools, so
                // getView never receives one in place of the other.
                return 2;
            }

            @Override
            public int getItemViewType(int position)
            {
                return getItem(position) instanceof Spacer ? 0 : 1;
            }

            @Override
            public Object getItem(int position)
            {
                // A position past the end gives null, which getView renders as an empty
                // placeholder view.
                if (position >= items.size())
                    return null;
                return items.get(position);
            }

            @Override
            public long getItemId(int position)
            {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                final Object item = getItem(position);
                // An empty View is returned so the list still has a view for this position when
                // there is nothing to draw.
                if (!RosterTextUtils.isComplete(getRosterManager()) || item == null)
                    return new View(getActivity());

                if (item instanceof Spacer)
                    return AppUtils.createSpacerView(getLayoutInflater(), 0, 16);

                ItemRowView row;
                // A recycled ItemRowView is reused; otherwise a new row is made.
                if (convertView instanceof ItemRowView)
                {
                    row = (ItemRowView) convertView;
                }
                else
                {
                    row = new ItemRowView(getZalbeRiaActivity());
                }

                RosterEngine rosterManager = getRosterManager();
                Selection selection;
                String subTitle = null;
                // Only favourites get a subtitle, built from their sub-selections; entries keep
                // subTitle null.
                if (item instanceof Selection)
                {
                    selection = (Selection) item;
                    row.setTag(selection.getId());
                    subTitle = RosterTextUtils.describeSubSelections(rosterManager, selection);
                }
                else
                {
                    SelectionEntry entry = (SelectionEntry) item;
                    row.setTag(entry.getId());
                    // An entry has no Selection of its own, so one is built from it in the force
                    // that holds its data. Name and costs can then be taken the same way as for
                    // favourites.
                    selection = rosterManager.getTemporarySelection(rosterManager.findForceByData(entry), entry, false);
                }

                // The row's add button and a tap on the row both end in select with the same item.
                row.setContent(0, true, false,
                        selection.getFullName(), subTitle,
                        RosterTextUtils.describeCosts(rosterManager.calculateCosts(selection)),
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                select(item);
                            }
                        },
                        getEditActivity().getIcon(R.drawable.ic_add_black_24dp));
                row.setColours(ItemRowView.ColourScheme.DEFAULT);

                getEditActivity().setupListItemLoading(row);

                return row;
            }
        });

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                select(parent.getItemAtPosition(position));
            }
        });

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                Object item = parent.getItemAtPosition(position);
                // Only favourites react to a long press. True is still returned for other rows,
                // which consumes the long click so no tap follows it.
                if (item instanceof Selection)
                {
                    getEditActivity().removeFavouriteAsync(getTag(), (Selection) item);
                }
                return true;
            }
        });
    }

    // endregion
}
