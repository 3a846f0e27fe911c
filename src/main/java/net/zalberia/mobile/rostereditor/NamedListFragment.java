/*
 * Shows a list of named items, one row each with the item's name, through an adapter that reads
 * this fragment's fields whenever it is asked. setItems copies the given items, sorts them by name
 * if asked, stores the accent flag and calls refresh(); clear() swaps in an empty list. Because
 * the adapter reads the items, size and accent fields on every call, swapping them needs no new
 * adapter.
 */
package net.zalberia.mobile.rostereditor;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.comparator.NameComparator;
import app.ui.widget.ItemRowView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.zalberia.model.data.INamed;

/**
 * A list of named items, one simple row per item showing its name.
 */
public abstract class NamedListFragment
        extends ZalbeRiaListFragment
{

    /**
     * Always replaced, never changed in place, so a list handed to setItems is never touched
     * afterwards.
     */
    private List<INamed>        items = new ArrayList<>();
    private ItemRowView.RowSize size = ItemRowView.RowSize.SMALL;
    private boolean             showAccent;

    @Override
    public void clear()
    {
        items = new ArrayList<>();
        refresh();
    }

    public INamed getNamedItem(int position)
    {
        // Out-of-range positions give null rather than throwing, so getItem on the adapter can
        // return null.
        if (position < 0 || position >= items.size())
            return null;
        return items.get(position);
    }

    /**
     * Shows the given items, sorted by name when asked; the list passed in is not changed.
     */
    public void setItems(List<? extends INamed> namedItems, boolean sort, boolean accent)
    {
        // The copy is what gets sorted, which leaves the caller's list in its order.
        items = new ArrayList<>(namedItems);
        if (sort)
        {
            Collections.sort(items, new NameComparator());
        }
        showAccent = accent;
        refresh();
    }

    public void setSize(ItemRowView.RowSize rowSize)
    {
        // No refresh here: the new size shows only when rows are next bound in getView.
        size = rowSize;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        setListAdapter(new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return items.size();
            }

            @Override
            public Object getItem(int position)
            {
                return getNamedItem(position);
            }

            @Override
            public long getItemId(int position)
            {
                // The position doubles as the id, so ids change whenever the list is replaced or
                // re-sorted.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                ItemRowView row;
                // A recycled row is reused only if it is an ItemRowView; anything else is replaced
                // by a new row.
                if (convertView instanceof ItemRowView)
                {
                    row = (ItemRowView) convertView;
                }
                else
                {
                    row = new ItemRowView(getActivity());
                }
                // Unlike getItem, this indexes the list directly, so it relies on position being
                // within the current items.
                row.bindSimple(size, showAccent, items.get(position).getName());
                return row;
            }
        });
    }
}
