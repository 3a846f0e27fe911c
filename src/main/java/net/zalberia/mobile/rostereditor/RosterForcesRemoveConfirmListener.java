/*
 * Handles the Yes button of the remove-force dialog by asking the list fragment to remove the
 * force held by the originating row listener.
 */
package net.zalberia.mobile.rostereditor;

import android.content.DialogInterface;

class RosterForcesRemoveConfirmListener implements DialogInterface.OnClickListener {

	final RosterForcesClickListener outer;

	RosterForcesRemoveConfirmListener(RosterForcesClickListener outer) {
		this.outer = outer;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		outer.ADAPTER.fragment.removeForce(outer.force);
	}
}
