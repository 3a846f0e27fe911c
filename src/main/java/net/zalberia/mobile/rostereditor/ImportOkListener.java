/*
 * Resumes the import task's pending-task chain once the user taps OK on the import success dialog.
 */
package net.zalberia.mobile.rostereditor;

import android.content.DialogInterface;

class ImportOkListener implements DialogInterface.OnClickListener {
    final ImportDataTask task;

    ImportOkListener(ImportDataTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        task.activity.dispatchTask(task.tasks);
    }
}
