/*
 * Handles the per-roster popup menu: open always reloads the roster as new, view passes it to the
 * activity's file viewer, and delete first asks for confirmation, with DeleteConfirmListener
 * carrying out the delete.
 */
package net.zalberia.mobile.rostereditor;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.widget.PopupMenu;

import net.zalberia.model.roster.Roster;

class RosterMenuListener implements PopupMenu.OnMenuItemClickListener {
    final OpenRosterActivity activity;
    final Roster roster;

    RosterMenuListener(OpenRosterActivity activity, Roster roster) {
        this.activity = activity;
        this.roster = roster;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_roster_open) {
            activity.openRoster(roster, true);
        } else if (id == R.id.action_roster_view_xml) {
            activity.viewRosterFileAsync(roster);
        } else if (id == R.id.action_roster_delete) {
            new AlertDialog.Builder(activity)
                    .setMessage("Are you sure you want to delete roster "
                            + roster.getFullName() + "?")
                    .setPositiveButton("Yes", new DeleteConfirmListener(this))
                    .setNegativeButton("No", null)
                    .show();
        }

        // Returns true for every item, including ids it does not handle, so each click counts as
        // consumed.
        return true;
    }
}
