/*
 * Handles the delete tap on a force row. In a NewRosterActivity the force is removed at once and
 * the list refreshed. In any other editing activity a confirmation dialog is shown first, and its
 * Yes button goes through RosterForcesRemoveConfirmListener to the fragment's removeForce.
 */
package net.zalberia.mobile.rostereditor;

import android.app.AlertDialog;
import android.view.View;

import net.zalberia.model.roster.Force;

class RosterForcesClickListener implements View.OnClickListener {

	final RosterForcesAdapter ADAPTER;
	final BaseEditRosterActivity activity;
	final Force force;

	RosterForcesClickListener(RosterForcesAdapter adapter, BaseEditRosterActivity activity, Force force) {
		this.ADAPTER = adapter;
		this.activity = activity;
		this.force = force;
	}

	@Override public void onClick(View v) {
		if (activity instanceof NewRosterActivity) {
			activity.removeForce(force);
			ADAPTER.fragment.refresh();
		} else {
			String forceName = force.getFullName();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage("Are you sure you want to remove " + forceName + "?\n\n" + "All selections chosen from this force and any child forces will be removed from your roster.").setPositiveButton("Yes", new RosterForcesRemoveConfirmListener(this)).setNegativeButton("No", null).show();
		}
	}
}
