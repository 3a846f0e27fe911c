/*
 * Handles the positive button of the overwrite prompt by starting roster creation again on the
 * task's activity, with overwrite set and the same roster manager.
 */
package net.zalberia.mobile.rostereditor;

import android.content.DialogInterface;

class OverwriteConfirmListener implements DialogInterface.OnClickListener
    {
        final RosterCreationTask task;


        OverwriteConfirmListener( RosterCreationTask task )
        {
            this.task = task;
        }


        @Override
        public void onClick( DialogInterface dialog, int which )
        {
          task.activity.createRosterAsync(task.rosterManager, true);
        }
    }
