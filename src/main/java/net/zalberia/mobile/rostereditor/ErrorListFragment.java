/*
 * Lists the roster's validation errors and lets a tap jump to the selection an error concerns.
 * When the roster is complete, onStart fills the list from RosterEngine.getValidationErrors. The
 * click listener installed in onViewCreated reads each ErrorEntry's context and asks the hosting
 * EditActivity to show that selection. The back menu item pops this fragment through the same
 * activity.
 */
package net.zalberia.mobile.rostereditor;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import app.catalogue.RosterEngine;
import app.roster.ErrorEntry;
import app.roster.RosterTextUtils;
import app.ui.widget.ItemRowView;

import net.zalberia.model.roster.Selection;

public class ErrorListFragment
        extends NamedListFragment
{

    public static ErrorListFragment newInstance()
    {
        return new ErrorListFragment();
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
            getEditActivity().popErrorListFragment();
            return true;
        }
        return false;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        RosterEngine rosterManager = getRosterManager();

        // With an incomplete roster, neither the title nor the items are set.
        if (!RosterTextUtils.isComplete(rosterManager))
            return;

        getZalbeRiaActivity()
                .setupActionBar("Roster Errors", false, true, false);

        setSize(ItemRowView.RowSize.MEDIUM);
        setItems(rosterManager.getValidationErrors(), false, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        setupItemClickListener();
    }

    // region Views

    private void setupItemClickListener()
    {
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Assumes every row is an ErrorEntry, since the list is filled only from
                // getValidationErrors.
                ErrorEntry error = (ErrorEntry) parent.getItemAtPosition(position);

                EditActivity a = getEditActivity();

                // Errors whose context is not a Selection still open the edit screen, with null
                // passed as the selection.
                if (error.getContext() instanceof Selection)
                {
                    a.showEditSelectionFragment((Selection) error.getContext(), true);
                }
                else
                {
                    a.showEditSelectionFragment(null, true);
                }
            }
        });
    }

    // endregion
}
