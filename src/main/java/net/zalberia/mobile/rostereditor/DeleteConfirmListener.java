/*
 * Confirms a delete from the roster popup menu by asking the activity to delete the roster held by
 * the menu listener that built the dialog.
 */
package net.zalberia.mobile.rostereditor;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final RosterMenuListener menuListener;

    DeleteConfirmListener(RosterMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        menuListener.activity.deleteRoster(menuListener.roster);
    }
}
