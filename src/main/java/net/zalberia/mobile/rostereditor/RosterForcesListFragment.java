/*
 * Shows the forces of a roster inside a BaseEditRosterActivity and lets the user add or remove
 * them. The forces field is the state shared with RosterForcesAdapter: refresh rebuilds it from
 * the activity and appends a null spacer entry, and clear empties it. The adapter is installed in
 * onViewCreated, which runs before onResume calls refresh. Removing a force runs the activity's
 * removal in a background loading task, then refreshes the list.
 */
package net.zalberia.mobile.rostereditor;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import net.zalberia.model.roster.Force;

import app.catalogue.RosterManager;

import app.roster.ErrorEntry;

public class RosterForcesListFragment extends ZalbeRiaListFragment {

	/**
	 * Read live by the adapter; every update builds a new list and assigns it here rather than
	 * editing the old one in place.
	 */
	List<Force> forces;

	private void setUpAdapter() {
		forces = new ArrayList<>();
		setListAdapter(new RosterForcesAdapter(this));
	}

	public static RosterForcesListFragment newInstance() {
		return new RosterForcesListFragment();
	}

	@Override
	public void clear() {
		forces = new ArrayList<>();
		super.refresh();
	}

	public BaseEditRosterActivity getEditRosterActivity() {
		return (BaseEditRosterActivity) getActivity();
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.save_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_roster_forces_list, container, false);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Saving hands control to the activity's done(); any other menu item is left
			// unhandled.
			case R.id.menu_save:
				getEditRosterActivity().done();
				return true;
		}
		return false;
	}

	@Override public void onResume() {
		super.onResume();
		ActionBar actionBar = getZalbeRiaActivity().getSupportActionBar();
		if (actionBar != null) {
			if (getZalbeRiaActivity() instanceof NewRosterActivity) {
				actionBar.setTitle("Create Roster");
			} else {
				actionBar.setTitle("Edit Roster");
			}
		}
		getEditRosterActivity().showTabStrip(BaseEditRosterActivity.Tab.FORCES_TAB);
		refresh();
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		FloatingActionButton newForceButton = (FloatingActionButton) view.findViewById(R.id.new_force_item);
		newForceButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The floating button moves the activity on to its next selection list.
				getEditRosterActivity().showNextSelectList();
			}
		});
		setUpAdapter();
	}

	/**
	 * Without a roster the list is emptied and only invalidated, with no spacer entry. Otherwise,
	 * with two forces the list becomes [force, force, null], giving three rows with the last one
	 * as the spacer under the floating button.
	 */
	@Override public void refresh() {
		if (!getEditRosterActivity().getRosterForceManager().hasRoster()) {
			forces = new ArrayList<>();
			invalidate();
			return;
		}
		forces = new ArrayList<>();
		forces.addAll(getEditRosterActivity().getAllForces());
		forces.add(null); // placeholder row for the floating action button spacer
		super.refresh();
	}

	/**
	 * Returns quietly when the fragment is detached or the activity's data source is unavailable,
	 * because the following steps need both.
	 */
	final void removeForce(final Force force) {
		if (!isAdded()) {
			return;
		}

		final BaseEditRosterActivity activity = getEditRosterActivity();
		if (!activity.isDataSourceAvailable()) {
			return;
		}

		final RosterManager rosterManager = getRosterManager();

		// Refuses to remove the roster's only top-level force. With two or more, or when the force
		// is not directly in the roster's force list, removal goes ahead.
		if (rosterManager.getRoster().getForces().contains(force) && rosterManager.getRoster().getForces().size() == 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage("Cannot remove force. Your roster must contain at least one force.").setPositiveButton("OK", null).show();
		} else {
			ZalbeRiaActivity.LoadingDialogFragment rosterLoading = ZalbeRiaActivity.LoadingDialogFragment.newInstance("Removing force...");
			rosterLoading.setTask(new ZalbeRiaActivity.LoadingTask<Void, Void, Void>(rosterLoading) {

				// After an out-of-memory error nothing else runs. Otherwise the list is refreshed
				// whether or not the removal failed, and the toast appears only on success.
				@Override protected void onTaskComplete() {
					if (handleMemoryError()) {
						return;
					}
					if (showErrorIfFailed()) {
						refresh();
					} else {
						getEditRosterActivity().showToast("Force removed!");
						refresh();
					}
				}

				// Ordinary exceptions are logged and recorded as error entries, while an
				// OutOfMemoryError is kept separately so onTaskComplete can deal with it first.
				@Override protected Void doInBackground(Void... params) {
					try {
						getEditRosterActivity().removeForce(force);
					} catch (Exception ex) {
						getZalbeRiaApplication().logError(ex);
						setFailed(true);
						getErrors().add(new ErrorEntry(ex));
					} catch (OutOfMemoryError ooer) {
						setFailed(true);
						setMemoryError(ooer);
					}
					return null;
				}
			});
			rosterLoading.show(activity.getSupportFragmentManager(), "loading-dialog");
			return;
		}
	}
}
