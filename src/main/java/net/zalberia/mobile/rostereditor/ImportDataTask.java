/*
 * Background import started from the roster list when an incoming intent names a data file.
 * doInBackground either loads a roster from a local file or imports from a URL through the
 * activity's DataSource, then refreshes the PendingTasks result flags. onTaskComplete, back on the
 * UI thread, opens the imported roster, or records today's date and confirms a data import. Errors
 * are logged and collected on the task for the base class to show.
 */
package net.zalberia.mobile.rostereditor;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.zalberia.model.roster.Roster;

import app.datasource.DataSource;
import app.roster.ErrorEntry;
import app.roster.RosterException;
import app.roster.RosterTextUtils;

class ImportDataTask extends ZalbeRiaActivity.LoadingTask<Void, Void, Void> {
    /**
     * Set only by doInBackground; null after a successful run sends onTaskComplete down the
     * data-import branch.
     */
    private Roster importedRoster;
    final OpenRosterActivity activity;
    final Uri uri;
    /**
     * The normalized form of uri's string; the scheme check reads uri, but loading reads url.
     */
    final String url;
    final OpenRosterActivity.PendingTasks tasks;

    ImportDataTask(OpenRosterActivity activity, ZalbeRiaActivity.LoadingDialogFragment context, Uri uri, String url, OpenRosterActivity.PendingTasks tasks) {
        super(context);
        this.activity = activity;
        this.uri = uri;
        this.url = url;
        this.tasks = tasks;
    }

    @Override
    protected void onTaskComplete() {
        // On failure the errors are shown and the pending-task chain is not resumed from here.
        if (showErrorIfFailed()) {
            return;
        }

        if (importedRoster != null) {
            activity.loadRosterAsync(importedRoster);
        } else {
            // This yyyy-MM-dd format must match the one showNotifications parses last-data-update
            // with.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            activity.getSharedPreferences("zalberia-shared-preferences", Context.MODE_PRIVATE)
                    .edit()
                    .putString("last-data-update", format.format(new Date()))
                    .commit();

            new AlertDialog.Builder(activity)
                    .setMessage("Successfully Imported Data!")
                    .setPositiveButton("OK", new ImportOkListener(this))
                    .show();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            DataSource dataSource = activity.getDataSource();
            // A file URI becomes a java.io.File through java.net.URI; a malformed one throws
            // URISyntaxException, which the generic catch below collects.
            if (uri.getScheme().equalsIgnoreCase("file")) {
                importedRoster = dataSource.loadRoster(new File(new URI(url)));
            } else {
                importedRoster = dataSource.importUrl(url);
            }

            // These flags are read later in the chain by showNotifications.
            tasks.setDataAvailable(dataSource.hasDataFiles());
            tasks.setReviewPending(dataSource.hasRosters());
        } catch (RosterException e) {
            activity.getZalbeRiaApplication().logError(e);
            setFailed(true);
            getErrors().addAll(e.getEntries());
        } catch (IOException e) {
            activity.getZalbeRiaApplication().logError(e);
            setFailed(true);
            getErrors().add(new ErrorEntry(RosterTextUtils.describeDownloadError(url, e)));
        } catch (Exception e) {
            activity.getZalbeRiaApplication().logError(e);
            setFailed(true);
            getErrors().add(new ErrorEntry(e));
        }

        return null;
    }
}
