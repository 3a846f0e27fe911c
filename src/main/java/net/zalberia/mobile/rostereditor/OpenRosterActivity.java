/*
 * Start screen that lists saved rosters and runs a one-shot chain of startup steps. A PendingTasks
 * object holds one flag per step; dispatchTask starts the first step still flagged, clearing its
 * flag first, and each step calls dispatchTask again when done, often from a LoadingTask's
 * onTaskComplete after background work behind a loading dialog. The steps are housekeeping,
 * sign-in, data preparation, intent import, state restore, roster loading, ad consent and a final
 * notification dialog. The roster list and the search suggestions both read the rosters,
 * rosterNames and filter fields, which loadRosters and the search box update.
 */
package net.zalberia.mobile.rostereditor;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.zalberia.model.account.SupporterPass;
import net.zalberia.model.roster.Roster;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import app.catalogue.RosterEngine;
import app.settings2.AppConstants;
import app.datafile.DataFileIo;
import app.datafile.FileNames;
import app.datasource.DataSource;
import app.roster.ElapsedTimer;
import app.roster.ErrorEntry;
import app.roster.RosterException;
import app.roster.RosterManager;
import app.roster.RosterTextUtils;
import app.comparator.NameComparator;
import app.ui.widget.ItemRowView;
import util.AppUtils;

public class OpenRosterActivity extends ZalbeRiaActivity {
    /**
     * Bundle from onCreate; non-null means the activity was recreated, which makes
     * handleIntentTask skip the incoming intent.
     */
    private Bundle savedState;
    /**
     * Set by onCreate and onNewIntent so the next onResumeFragments runs the full startup chain
     * instead of only reloading rosters.
     */
    private boolean tasksPending = false;

    /**
     * Sorted by name with a null appended last; the list adapter renders that null entry as a
     * loading row.
     */
    private List<Roster> rosters;
    /**
     * Current search text; null or empty shows every roster.
     */
    private String filter;
    private List<String> rosterNames;

    /**
     * State for one run of the startup chain. Each flag named for a step stays true until
     * dispatchTask starts that step, while dataAvailable, dataUpdatePending and reviewPending
     * carry results from prepareData or ImportDataTask to showNotifications. Every flag starts
     * true, so a result whose background work fails before setting it stays true.
     */
    class PendingTasks {
        private boolean housekeepingPending = true;
        private boolean signInPending = true;
        private boolean pendingStartupCheck = true;
        private boolean intentPending = true;
        private boolean restorePending = true;
        private boolean prepareDataPending = true;
        private boolean rostersPending = true;
        private boolean consentPending = true;
        private boolean notificationsPending = true;
        private boolean pendingExtraCheck = true;
        private boolean dataAvailable = true;
        private boolean reviewPending = true;
        private boolean dataUpdatePending = true;
        /**
         * Saved state of the activity at the time the chain began, read by handleIntentTask.
         */
        private Bundle savedState;

        public PendingTasks(Bundle savedState) {
            this.savedState = savedState;
        }

        public Bundle getSavedState() {
            return savedState;
        }

        public boolean getDataAvailable() {
            return dataAvailable;
        }

        public boolean getDataUpdatePending() {
            return dataUpdatePending;
        }

        public boolean getRostersPending() {
            return rostersPending;
        }

        public boolean getIntentPending() {
            return intentPending;
        }

        public boolean getHousekeepingPending() {
            return housekeepingPending;
        }

        public boolean getPrepareDataPending() {
            return prepareDataPending;
        }

        public boolean getSignInPending() {
            return signInPending;
        }

        public boolean getRestorePending() {
            return restorePending;
        }

        public boolean getConsentPending() {
            return consentPending;
        }

        public boolean getNotificationsPending() {
            return notificationsPending;
        }

        public boolean getReviewPending() {
            return reviewPending;
        }

        public void setDataAvailable(boolean dataAvailable) {
            this.dataAvailable = dataAvailable;
        }

        public void setDataUpdatePending(boolean pendingDataUpdate) {
            this.dataUpdatePending = pendingDataUpdate;
        }

        public void setRostersPending(boolean rostersPending) {
            this.rostersPending = rostersPending;
        }

        public void setIntentPending(boolean pendingIntent) {
            this.intentPending = pendingIntent;
        }

        public void setHousekeepingPending(boolean housekeepingPending) {
            this.housekeepingPending = housekeepingPending;
        }

        public void setPrepareDataPending(boolean prepareDataPending) {
            this.prepareDataPending = prepareDataPending;
        }

        public void setSignInPending(boolean signInPending) {
            this.signInPending = signInPending;
        }

        public void setRestorePending(boolean restorePending) {
            this.restorePending = restorePending;
        }

        public void setConsentPending(boolean consentPending) {
            this.consentPending = consentPending;
        }

        public void setNotificationsPending(boolean notificationsPending) {
            this.notificationsPending = notificationsPending;
        }

        public void setReviewPending(boolean reviewPending) {
            this.reviewPending = reviewPending;
        }
    }

    /**
     * Each early exit moves straight on to the next step; only a recognised data file with an
     * available data source starts ImportDataTask, which resumes the chain itself after its
     * success dialog.
     */
    private void handleIntentTask(PendingTasks pendingTasks) {
        if (pendingTasks.getSavedState() != null) {
            dispatchTask(pendingTasks);
            return;
        }

        Uri uri = getRosterUriFromIntent(getIntent());
        if (uri == null) {
            dispatchTask(pendingTasks);
            return;
        }

        final Uri finalUri = uri;
        // For a content intent this is the temporary copy's path, whose extension was chosen in
        // getRosterUriFromIntent so that isKnownDataFile below can recognise it.
        final String fileName = FileNames.normalizeUrl(uri.toString());
        if (RosterTextUtils.isEmpty(fileName) || !FileNames.isKnownDataFile(fileName)) {
            dispatchTask(pendingTasks);
            return;
        }

        if (!isDataSourceAvailable()) {
            dispatchTask(pendingTasks);
            return;
        }

        // The task is handed to the loading dialog before the dialog is shown, the same pattern
        // every background step in this class uses.
        LoadingDialogFragment loadingDialogFragment = LoadingDialogFragment.newInstance("Importing data...");
        loadingDialogFragment.setTask(
                new ImportDataTask(this, loadingDialogFragment, finalUri, fileName, pendingTasks)
        );
        loadingDialogFragment.show(getSupportFragmentManager(), "loading-dialog");
    }

    private void runHousekeeping(PendingTasks pendingTasks) {
        SharedPreferences sharedPreferences = getApplication().getSharedPreferences("zalberia-shared-preferences", Context.MODE_PRIVATE);

        String lastVersion = sharedPreferences.getString("last-version", null);
        // Only upgrades from a stored last-version at or below this one get the flattened force
        // layout, and only when no layout was chosen; an empty last-version means a fresh install
        // and is skipped.
        if (!RosterTextUtils.isEmpty(lastVersion) && lastVersion.compareTo("2.01.14.265") <= 0) {
            String forceLayout = sharedPreferences.getString("force-layout", null);
            if (RosterTextUtils.isEmpty(forceLayout)) {
                sharedPreferences.edit()
                        .putString("force-layout", AppConstants.ForceLayout.FLATTEN_FORCES.getId())
                        .commit();
            }
        }

        String lowMemoryMode = sharedPreferences.getString("low-memory-mode-reset", null);
        // A missing marker counts as older, so fresh installs also start with low memory mode off.
        if (lowMemoryMode == null || lowMemoryMode.compareTo("2.03.06.313") < 0) {
            getZalbeRiaApplication().setLowMemoryMode(false);
            sharedPreferences.edit()
                    .putString("low-memory-mode-reset", AppUtils.getVersionString(true))
                    .commit();
        }

        String adConsent = sharedPreferences.getString("ad-consent-reset", null);
        // Setting the status to UNKNOWN lets showConsentDialog, later in this same chain, pass its
        // existing-status check and ask again.
        if (adConsent == null || adConsent.compareTo("2.03.09.317") < 0) {
            ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.UNKNOWN);
            sharedPreferences.edit()
                    .putString("ad-consent-reset", AppUtils.getVersionString(true))
                    .commit();
        }

        dispatchTask(pendingTasks);
    }

    /**
     * True only when the application's roster engine holds a complete roster whose id equals this
     * roster's id; matching is by id, so a separately loaded copy of the same roster still counts.
     */
    private boolean isCurrentRoster(Roster roster) {
        if (roster == null) {
            return false;
        }

        RosterEngine rosterEngine = getRosterManager();
        if (!RosterTextUtils.isComplete(rosterEngine)) {
            return false;
        }

        return rosterEngine.getRoster().getId().equals(roster.getId());
    }

    /**
     * When asNew is false and the roster is already loaded, the existing EditActivity is brought
     * forward with CLEAR_TOP and keeps its state; anything else loads the roster again. List taps
     * pass false, while the popup's open item passes true and so always reloads.
     */
    final void openRoster(Roster roster, boolean asNew) {
        if (roster == null) {
            return;
        }

        if (isCurrentRoster(roster) && !asNew) {
            Intent intent = new Intent(this, EditActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            loadRosterAsync(roster);
        }
    }

    /**
     * Checks the data files in the background and records three results on pendingTasks: whether
     * updates are pending, whether any data files exist and whether any rosters exist.
     */
    private void prepareData(final PendingTasks pendingTasks) {
        LoadingDialogFragment loadingDialogFragment = LoadingDialogFragment.newInstance("Preparing data...");

        LoadingTask<Void, Void, Void> task = new LoadingTask<Void, Void, Void>(loadingDialogFragment) {
            @Override
            protected Void doInBackground(Void... params) {
                ElapsedTimer timer = new ElapsedTimer();
                try {
                    DataSource dataSource = getDataSource();
                    dataSource.checkFiles(null, false, false, false);

                    // These three results are read only by showNotifications; if checkFiles throws
                    // they keep their initial value of true.
                    pendingTasks.setDataUpdatePending(!dataSource.getFileStatus().getPendingUpdates().isEmpty());
                    pendingTasks.setDataAvailable(dataSource.hasDataFiles());
                    pendingTasks.setReviewPending(dataSource.hasRosters());

                } catch (Exception e) {
                    getZalbeRiaApplication().logError(e);
                    setFailed(true);
                    getErrors().add(new ErrorEntry(e));
                } catch (OutOfMemoryError e) {
                    setFailed(true);
                    setMemoryError(e);
                }

                Log.d("BS_TIME", "++ Prepare data: " + timer.getElapsedTime());
                return null;
            }

            @Override
            protected void onTaskComplete() {
                // When handleMemoryError takes over, the chain is not resumed from here; other
                // failures show their errors and still continue.
                if (handleMemoryError()) {
                    return;
                }

                showErrorIfFailed();
                dispatchTask(pendingTasks);
            }
        };

        loadingDialogFragment.setTask(task);
        loadingDialogFragment.show(getSupportFragmentManager(), "loading-dialog");
    }

    /**
     * Skipped when offline or when requires-account-refresh is false; a missing preference counts
     * as true, so a first launch signs in.
     */
    private void signInAccount(final PendingTasks pendingTasks) {
        if (!AppUtils.isNetworkAvailable(this)) {
            dispatchTask(pendingTasks);
            return;
        }

        SharedPreferences sharedPreferences = getSharedPreferences("zalberia-shared-preferences", Context.MODE_PRIVATE);
        boolean refreshAccount = sharedPreferences.getBoolean("requires-account-refresh", true);
        if (!refreshAccount) {
            dispatchTask(pendingTasks);
            return;
        }

        LoadingDialogFragment loadingDialogFragment = LoadingDialogFragment.newInstance("Signing in...");
        LoadingTask<Void, Void, Void> task = new LoadingTask<Void, Void, Void>(loadingDialogFragment) {
            @Override
            protected Void doInBackground(Void... params) {
                ElapsedTimer timer = new ElapsedTimer();
                try {
                    refreshUserAccount(false);
                } catch (RosterException e) {
                    getZalbeRiaApplication().logError(e);
                    setFailed(true);
                    getErrors().addAll(e.getEntries());
                }

                Log.d("BS_TIME", "++ Signing in: " + timer.getElapsedTime());
                return null;
            }

            @Override
            protected void onTaskComplete() {
                // A failed sign-in only shows its errors; the chain continues either way.
                showErrorIfFailed();
                dispatchTask(pendingTasks);
            }
        };

        loadingDialogFragment.setTask(task);
        loadingDialogFragment.show(getSupportFragmentManager(), "loading-dialog");
    }

    /**
     * The list adapter reads getFilteredRosters on every call, so notifying it is enough; the
     * completion adapter is rebuilt because it holds the names list that existed when it was
     * built, and loadRosters may since have replaced rosterNames.
     */
    private void refreshRostersList() {
        Log.d("BS_NAV", "++ Refresh Rosters List");

        ListView listView = (ListView) findViewById(R.id.rosters_list);
        BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
        adapter.notifyDataSetChanged();

        AutoCompleteTextView searchView = (AutoCompleteTextView) findViewById(R.id.rosters_search);
        ArrayAdapter<String> completionAdapter = new ArrayAdapter<>(this
                , android.R.layout.simple_list_item_1
                , getFilteredRosterNames());
        searchView.setAdapter(completionAdapter);
    }

    /**
     * Nothing is restored here; the step only moves the chain on.
     */
    private void restoreState(PendingTasks pendingTasks) {
        dispatchTask(pendingTasks);
    }

    /**
     * Starts the first step whose flag is still set, in the fixed order below, clearing the flag
     * before the step so the step's own call back into dispatchTask moves on. A null object, a
     * running loading task or a pending permission request drops the call, and the chain waits
     * until something dispatches the same object again. Once the notifications step has started no
     * step flag is left, so further calls do nothing.
     */
    final void dispatchTask(PendingTasks pendingTasks) {
        if (pendingTasks == null || isLoading() || isHandlingPermission()) {
            return;
        }

        if (pendingTasks.getHousekeepingPending()) {
            Log.d("BS_LOG", "++ Async task: Housekeeping");

            pendingTasks.setHousekeepingPending(false);
            runHousekeeping(pendingTasks);
        } else if (pendingTasks.getSignInPending()) {
            Log.d("BS_LOG", "++ Async task: Sign in");

            pendingTasks.setSignInPending(false);
            signInAccount(pendingTasks);
        } else if (pendingTasks.getPrepareDataPending()) {
            Log.d("BS_LOG", "++ Async task: Prepare data");

            pendingTasks.setPrepareDataPending(false);
            prepareData(pendingTasks);
        } else if (pendingTasks.getIntentPending()) {
            Log.d("BS_LOG", "++ Async task: Handle intent");

            pendingTasks.setIntentPending(false);
            handleIntentTask(pendingTasks);
        } else if (pendingTasks.getRestorePending()) {
            Log.d("BS_LOG", "++ Async task: Restore state");

            pendingTasks.setRestorePending(false);
            restoreState(pendingTasks);
        } else if (pendingTasks.getRostersPending()) {
            Log.d("BS_LOG", "++ Async task: Get rosters");

            pendingTasks.setRostersPending(false);
            loadRosters(pendingTasks);
        } else if (pendingTasks.getConsentPending()) {
            Log.d("BS_LOG", "++ Async task: Show ad consent dialog");

            pendingTasks.setConsentPending(false);
            showConsentDialog(pendingTasks, false);
        } else if (pendingTasks.getNotificationsPending()) {
            Log.d("BS_LOG", "++ Async task: Show notifications");

            pendingTasks.setNotificationsPending(false);
            showNotifications(pendingTasks);
        }
    }

    /**
     * Every filter change redraws the list and rebuilds the suggestions straight away.
     */
    private void setFilter(String filter) {
        this.filter = filter;
        refreshRostersList();
    }

    /**
     * Kept in a field so the load listener can show this same form and a second request can see it
     * is already on screen.
     */
    ConsentForm consentForm = null;

    /**
     * force comes from the consent menu item and bypasses the region and existing-status checks,
     * but a valid supporter pass still skips the form. From the menu pendingTasks is null, so the
     * dispatchTask calls after the form closes do nothing.
     */
    private void showConsentDialog(final PendingTasks pendingTasks, boolean force) {
        final ConsentInformation consentInfo = ConsentInformation.getInstance(this);
        if (hasValidSupporterPass()
                || (!force && !consentInfo.isRequestLocationInEeaOrUnknown())
                || (!force && consentInfo.getConsentStatus() != ConsentStatus.UNKNOWN)) {
            dispatchTask(pendingTasks);
            return;
        }

        // The earlier form's listener continues its own chain, so this call returns without
        // dispatching.
        if (consentForm != null && consentForm.isShowing()) {
            return;
        }

        String[] publisherIds = {"pub-0000000000000000"};
        // Both update callbacks are empty, so the form below is built without waiting for the
        // refreshed status.
        consentInfo.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
            }
        });

        // If the privacy address fails to parse, the error is logged and the builder receives
        // null.
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://roster-app.example?tab=privacy");
        } catch (MalformedURLException e) {
            getZalbeRiaApplication().logError(e);
        }

        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        if (isFinishing()) {
                            return;
                        }

                        // The form is shown only once it has loaded, and not while the activity is
                        // finishing.
                        consentForm.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // consent form was opened
                    }

                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Choosing ad-free opens sign-in and leaves the chain stopped here; the
                        // other choices go on to the next step.
                        if (userPrefersAdFree) {
                            showSignInActivity();
                        } else {
                            dispatchTask(pendingTasks);
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // After a form error the status is set back to UNKNOWN, so a later chain
                        // asks again.
                        ConsentInformation.getInstance(OpenRosterActivity.this).setConsentStatus(ConsentStatus.UNKNOWN);
                        dispatchTask(pendingTasks);
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();

        consentForm.load();
    }

    /**
     * Last step of the chain: walks through candidate notices in priority order and shows at most
     * one, returning as soon as one is shown, so each launch gives a single dialog and later
     * launches reach the notices further down. It never calls dispatchTask.
     */
    private void showNotifications(PendingTasks pendingTasks) {
        Log.d("BS_LOG", "++++++++++++++++++++++++++");
        Log.d("BS_LOG", "+++ Show Notifications +++");

        if (isFinishing()) {
            return;
        }

        SharedPreferences sharedPreferences = getApplication().getSharedPreferences(
                "zalberia-shared-preferences", MODE_PRIVATE);

        // Read before the version block below stores the current version, so on a first install it
        // is still empty here and both checks treat the run as fresh.
        String lastVersion = sharedPreferences.getString("last-version", null);
        boolean externalFileImportEnabled = sharedPreferences.getBoolean("import-data-from-external-storage", true);
        if (RosterTextUtils.isEmpty(lastVersion)) {
            // Do not import files from external storage on first clean install
            sharedPreferences.edit()
                    .putBoolean("import-data-from-external-storage", false)
                    .commit();
        } else if (externalFileImportEnabled) {
            // While the external import preference is on, and it defaults to true, an upgraded
            // install opens the legacy import screen and shows nothing else this launch.
            showImportDataFromLegacyDocumentsActivity();
            return;
        }

        // dataAvailable is set true before the prompt, so it shows once per chain object.
        if (!pendingTasks.getDataAvailable()) {
            Log.d("BS_LOG", "++ Show no data exists");

            pendingTasks.setDataAvailable(true);
            new AlertDialog.Builder(this)
                    .setMessage("You do not have any data files. " +
                            "You will need to download some data files before you can create a roster." +
                            "\n\nDo you want to download some data files now?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showManageDataActivity();
                        }
                    })
                    .setNegativeButton("Later", null)
                    .show();
            return;
        }

        // The warning preference is cleared before the dialog, so a low-memory device sees this
        // once only.
        Boolean showLowRamRecommend = sharedPreferences.getBoolean("show-low-memory-warning", true);
        if (showLowRamRecommend && getZalbeRiaApplication().isLowMemory()) {
            Log.d("BS_LOG", "++ Show low memory");

            sharedPreferences.edit().putBoolean("show-low-memory-warning", false).commit();
            showLowRamDialog("Low RAM Device", "Older or slower devices with a low amount of RAM may " +
                    "not be able to create or load large or complex rosters." +
                    "\n\n" + "It is recommended that you turn Low RAM Mode on.", true, false, false);
            return;
        }

        // On a fresh install the current version is simply stored; a version higher than the
        // stored one in string order counts as an upgrade and shows a what's-new notice.
        String currentVersion = AppUtils.getVersionString(AppUtils.isBeta() || AppUtils.isAlpha());
        if (RosterTextUtils.isEmpty(lastVersion)) {
            sharedPreferences.edit().putString("last-version", currentVersion).commit();
        } else if (currentVersion.compareTo(lastVersion) > 0) {
            Log.d("BS_LOG", "++ Show app version increased");

            // Removing last-data-update means the data-update check on a later launch finds no
            // date and passes null to isOlderThanDays.
            sharedPreferences.edit().remove("last-data-update").commit();
            sharedPreferences.edit().putString("last-version", currentVersion).commit();

            if (lastVersion.equals("2.03.26")) {
                showAboutActivity(AboutActivity.AboutTab.WHATS_NEW);
            } else if (AppUtils.isBeta() || AppUtils.isAlpha()) {
                showAboutActivity(AboutActivity.AboutTab.WHATS_NEW);
            } else {
                new AlertDialog.Builder(this)
                        .setMessage("ZalbeRia has been updated to version " + AppUtils.getVersionName() + "!")
                        .setPositiveButton("OK", null)
                        .setNeutralButton("What's New?", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showAboutActivity(AboutActivity.AboutTab.WHATS_NEW);
                            }
                        })
                        .show();
            }

            return;
        }

        // A missing or unparsable date leaves lastUpdate null; the parse exception is ignored.
        String lastDataUpdate = sharedPreferences.getString("last-data-update", null);
        DateFormat dataUpdateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date lastUpdate = null;
        if (!RosterTextUtils.isEmpty(lastDataUpdate)) {
            try {
                lastUpdate = dataUpdateFormat.parse(lastDataUpdate);
            } catch (Exception e) {
                // Fall through
            }
        }

        boolean pendingDataUpdate = pendingTasks.getDataUpdatePending();
        // Reminds only when prepareData found pending updates and AppUtils judges the last update
        // or postponement older than seven days. Later stores today's date in the same yyyy-MM-dd
        // format, so the next reminder waits another seven days by the same rule.
        if (pendingDataUpdate && AppUtils.isOlderThanDays(7, lastUpdate)) {
            new AlertDialog.Builder(this)
                    .setMessage("You haven't updated your data in a while. " +
                            "You should update your data regularly from Manage Data to get the latest data files." +
                            "\n\nIf the data changes significantly, you may need to update your rosters to match." +
                            "\n\nWould you like to update your data now?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateDataFiles(false);
                        }
                    })
                    .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                            getApplication().getSharedPreferences("zalberia-shared-preferences", Context.MODE_PRIVATE)
                                    .edit()
                                    .putString("last-data-update", format.format(new Date()))
                                    .commit();
                        }
                    })
                    .show();
            return;
        }

        // Expiry notices use three preference flags so each stage shows once: past the end date,
        // within 7 days, within 30 days. Each stage also sets the flags of the earlier stages; for
        // example a pass that ended yesterday with no flags set shows the expired notice and sets
        // all three, so neither the 7 nor the 30 day notice appears afterwards.
        SupporterPass latestSupporterPass = getLatestSupporterPass();
        if (latestSupporterPass != null) {
            boolean expiry30 = sharedPreferences.getBoolean("supporter-pass-expiry-30-shown", false);
            boolean expiry7 = sharedPreferences.getBoolean("supporter-pass-expiry-7-shown", false);
            boolean expiryDay = sharedPreferences.getBoolean("supporter-pass-expired-shown", false);

            boolean showMessage = false;
            Date now = new Date();

            Date supporterEndDate = latestSupporterPass.getEndDate();
            if (!expiryDay && now.after(supporterEndDate)) {
                showMessage = true;
                sharedPreferences.edit()
                        .putBoolean("supporter-pass-expiry-30-shown", true)
                        .putBoolean("supporter-pass-expiry-7-shown", true)
                        .putBoolean("supporter-pass-expired-shown", true)
                        .commit();
            } else if (!expiry7 && AppUtils.isWithinDays(7, supporterEndDate)) {
                showMessage = true;
                // Do not keep showing this to the user
                sharedPreferences.edit()
                        .putBoolean("supporter-pass-expiry-30-shown", true)
                        .putBoolean("supporter-pass-expiry-7-shown", true)
                        .commit();
            } else if (!expiry30 && AppUtils.isWithinDays(30, supporterEndDate)) {
                showMessage = true;
                // Do not keep showing this to the user
                sharedPreferences.edit()
                        .putBoolean("supporter-pass-expiry-30-shown", true)
                        .commit();
            } else {
                // Has supporter pass been renewed?
                if (now.before(supporterEndDate)) {
                    // While the pass is still running and no stage fired, all three flags are
                    // cleared.
                    sharedPreferences.edit()
                            .putBoolean("supporter-pass-expiry-30-shown", false)
                            .putBoolean("supporter-pass-expiry-7-shown", false)
                            .putBoolean("supporter-pass-expired-shown", false)
                            .commit();
                }
            }

            if (showMessage) {
                // The message is built as HTML and passed through AppUtils.formatHtml so the
                // expiry date shows in bold.
                DateFormat expiryFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
                StringBuilder message = new StringBuilder();
                message.append("<html>");
                if (latestSupporterPass.getEndDate().before(now)) {
                    message.append("Your supporter pass expired on <b>");
                } else {
                    message.append("Your supporter pass will expire on <b>");
                }

                message.append(expiryFormat.format(latestSupporterPass.getEndDate()))
                        .append("</b>")
                        .append("<br><br>")
                        .append("Go to the Supporter screen if you would like to renew your pass for another year.")
                        .append("<br><br><b>Thank you for your support!</b>")
                        .append("</html>");

                new AlertDialog.Builder(this)
                        .setMessage(AppUtils.formatHtml(message.toString()))
                        .setPositiveButton("Supporter", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showAboutActivity(AboutActivity.AboutTab.SUPPORTER, true);
                            }
                        })
                        .setNeutralButton("Not Now", null)
                        .show();
                return;
            }
        }

        // The reverse of the earlier low RAM warning: the mode is on but the application does not
        // report a low-memory device. No shown-once flag is set here, so this repeats on each
        // launch while the condition holds.
        if (!getZalbeRiaApplication().isLowMemory() && getZalbeRiaApplication().lowMemoryMode()) {
            showLowRamDialog("Low RAM Mode", "You have Low RAM Mode turned on, but your device does not " +
                    "appear to need it.\n\n" + "It is recommended that you turn Low RAM Mode off.",
                    false, false, false);
            return;
        }

        // Review prompt: needs rosters on the device (reviewPending from prepareData), an install
        // older than 30 days, a high-memory device and the show-review-dialog flag, which is
        // cleared before showing so the prompt appears once.
        try {
            PackageInfo packageInfo = getPackageManager()
                    .getPackageInfo("net.zalberia.mobile.rostereditor", 0);

            Date firstInstallTime = new Date(packageInfo.firstInstallTime);
            if (pendingTasks.getReviewPending()) {
                if (AppUtils.isOlderThanDays(30, firstInstallTime)) {
                    if (getZalbeRiaApplication().isHighMemory()) {
                        boolean showDialog = sharedPreferences.getBoolean("show-review-dialog", true);
                        if (showDialog) {
                            sharedPreferences.edit().putBoolean("show-review-dialog", false).commit();

                            new AlertDialog.Builder(this)
                                    .setMessage(AppUtils.formatHtml("<html>" +
                                            "It looks like you've been using ZalbeRia for " +
                                            "a little while now, and I really hope you like it!" +
                                            "<br><br>" +
                                            "It would mean a lot if you could take a moment to rate " +
                                            "the app and let me know what you think." +
                                            "<br><br>" +
                                            "Thanks for your support!" +
                                            "<br><br>" +
                                            "<small>P.S. Don't worry, you won't see this message again!</small>" +
                                            "</html>"))
                                    .setPositiveButton("Sure!", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                            String appId = "net.zalberia.mobile.rostereditor";
                                            openUrl("https://play.google.com/store/apps/details?id=" + appId);
                                        }
                                    })
                                    .setNeutralButton("Maybe Later", null)
                                    .setCancelable(false)
                                    .show();
                            return;
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The package looked up has the same name as this class's package; if it can't be
            // found the error is logged and no review prompt is considered.
            getZalbeRiaApplication().logError(e);
            return;
        }

        Log.d("BS_LOG", "++++++++++++++++++++++++++");
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing NewRosterActivity in the task instead of
     * stacking a new one.
     */
    private void openNewRoster() {
        Intent intent = new Intent(this, NewRosterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Ignored while another loading task runs. In the background it first clears the application's
     * loaded roster if that is the one being deleted, then deletes the file and removes the roster
     * from the shared list; on an IOException the roster stays in the list and the error is shown
     * before the list refreshes.
     */
    final void deleteRoster(final Roster rosterToDelete) {
        if (isLoading()) {
            return;
        }

        LoadingDialogFragment loadingDialogFragment = LoadingDialogFragment.newInstance("Deleting roster...");
        LoadingTask<Void, Void, Void> task = new LoadingTask<Void, Void, Void>(loadingDialogFragment) {
            @Override
            protected Void doInBackground(Void... params) {
                ElapsedTimer timer = new ElapsedTimer();

                if (isCurrentRoster(rosterToDelete)) {
                    getZalbeRiaApplication().clearRoster();
                }

                try {
                    getDataSource().deleteFile(rosterToDelete.getFilePath());
                    rosters.remove(rosterToDelete);
                } catch (IOException e) {
                    getZalbeRiaApplication().logError(e);
                    setFailed(true);
                    getErrors().add(new ErrorEntry(e));
                    return null;
                }

                Log.d("BS_TIME", "++ Delete roster: " + timer.getElapsedTime());
                return null;
            }

            @Override
            protected void onTaskComplete() {
                showErrorIfFailed();
                refreshRostersList();
            }
        };

        loadingDialogFragment.setTask(task);
        loadingDialogFragment.show(getSupportFragmentManager(), "loading-dialog");
    }

    /**
     * Applies the query as the filter and closes the keyboard and suggestions; used both for the
     * keyboard action and for a picked suggestion.
     */
    private void submitSearch(String query) {
        setFilter(query);
        hideKeyboard();

        AutoCompleteTextView searchView = (AutoCompleteTextView) findViewById(R.id.rosters_search);
        searchView.dismissDropDown();
        searchView.clearFocus();
    }

    /**
     * Accepts three intent shapes: shared plain text holding a URL, a content URI with a
     * recognised MIME type, which is copied to a temporary file and returned as a file URI, and a
     * file, http or https data URI. Returning a URI marks the intent as handled, so the same
     * intent delivered again is ignored; a failed content copy returns null and leaves it
     * unmarked.
     */
    private Uri getRosterUriFromIntent(Intent intent) {
        if (intent == null || AppUtils.isIntentHandled(intent)) {
            return null;
        }

        Uri uri = null;
        if (Intent.ACTION_SEND.equals(intent.getAction())
                && "text/plain".equals(intent.getType())) {
            String importUrl = intent.getExtras().getString(Intent.EXTRA_TEXT);
            // The shared text is normalized first; an empty result leaves uri null.
            importUrl = FileNames.normalizeUrl(importUrl);
            if (!RosterTextUtils.isEmpty(importUrl)) {
                uri = Uri.parse(importUrl);
            }
        } else if ("content".equals(intent.getScheme())
                && FileNames.isZalbeRiaMimeType(intent.getType())) {
            Uri dataUri = intent.getData();
            String fileName = null;

            // A known extension for the MIME type gives the name temp plus that extension;
            // otherwise the provider's columns are searched for a recognised data file name, and
            // finding none abandons the import.
            String extension = FileNames.extensionForMimeType(intent.getType());
            if (extension != null) {
                fileName = "temp" + extension;
            } else {
                fileName = getDisplayNameFromUri(dataUri);
            }

            if (RosterTextUtils.isEmpty(fileName)) {
                return null;
            }

            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                File outputFile = AppUtils.createTempFile(this, fileName);
                inputStream = getContentResolver().openInputStream(dataUri);
                outputStream = FileUtils.openOutputStream(outputFile);
                // Both streams are closed in finally either way; the returned URI points at the
                // local copy, not the provider.
                DataFileIo.copyStream(inputStream, outputStream, false, true);

                uri = Uri.fromFile(outputFile);
            } catch (IOException e) {
                getZalbeRiaApplication().logError(e);
                return null;
            } finally {
                IOUtils.closeQuietly(inputStream);
                IOUtils.closeQuietly(outputStream);
            }
        } else if (!RosterTextUtils.isEmpty(intent.getScheme()) &&
                (intent.getScheme().equalsIgnoreCase("file")
                        || intent.getScheme().equalsIgnoreCase("http")
                        || intent.getScheme().equalsIgnoreCase("https"))) {
            uri = intent.getData();
        }

        if (uri != null) {
            AppUtils.markIntentHandled(intent);
        }

        return uri;
    }

    /**
     * Queries the provider with no projection and returns the first column value in the first row
     * that FileNames recognises as a data file; a column that throws when read as a string is
     * skipped, and no match returns null.
     */
    private String getDisplayNameFromUri(Uri uri) {
        ContentResolver resolver = getContentResolver();
        if (resolver == null) {
            return null;
        }

        Cursor c = resolver.query(uri, null, null, null, null);
        if (c == null) {
            return null;
        }

        c.moveToFirst();
        for (int i = 0; i < c.getColumnCount() - 1; i++) {
            try {
                String value = c.getString(i);
                if (FileNames.isKnownDataFile(value)) {
                    return value;
                }
            } catch (Throwable error) {
            }
        }

        return null;
    }

    /**
     * With no filter the shared list itself is returned, trailing null included; otherwise
     * RosterTextUtils builds the filtered list, also told whether a supporter pass is valid.
     */
    private List<Roster> getFilteredRosters() {
        if (RosterTextUtils.isEmpty(filter)) {
            return rosters;
        }

        return RosterTextUtils.filterRosters(rosters, filter, hasValidSupporterPass());
    }

    /**
     * Also called from onResumeFragments with null, in which case the final dispatchTask does
     * nothing and only the list refreshes. Without a data source the step is skipped.
     */
    private void loadRosters(final PendingTasks pendingTasks) {
        if (!isDataSourceAvailable()) {
            dispatchTask(pendingTasks);
            return;
        }

        Log.d("BS_NAV", "++ Show GetRosters LoadingDialog");
        LoadingDialogFragment loadingDialogFragment = LoadingDialogFragment.newInstance("Getting rosters...");
        LoadingTask<Void, Void, Void> task = new LoadingTask<Void, Void, Void>(loadingDialogFragment) {
            @Override
            protected Void doInBackground(Void... params) {
                // Blocks the background thread until the application's pending save finishes, so
                // files are read after that save.
                getZalbeRiaApplication().waitForSaveToFinish();

                ElapsedTimer timer = new ElapsedTimer();

                DataSource dataSource = getDataSource();
                try {
                    rosters = dataSource.loadAllRosters(true);

                    // The null entry is added after sorting so it always ends the list and never
                    // reaches the comparator.
                    Collections.sort(rosters, new NameComparator());
                    rosters.add(null);
                    rosterNames = RosterTextUtils.collectTagNames(rosters, hasValidSupporterPass());
                } catch (RosterException e) {
                    // When loadAllRosters throws, rosters and rosterNames keep their previous
                    // contents.
                    getZalbeRiaApplication().logError(e);
                    setFailed(true);
                    getErrors().addAll(e.getEntries());
                } catch (OutOfMemoryError e) {
                    setFailed(true);
                    setMemoryError(e);
                }

                Log.d("BS_TIME", "++ Read rosters flat: " + timer.getElapsedTime());
                return null;
            }

            @Override
            protected void onTaskComplete() {
                if (handleMemoryError()) {
                    return;
                }

                showErrorIfFailed();
                refreshRostersList();
                dispatchTask(pendingTasks);
            }
        };

        loadingDialogFragment.setTask(task);
        loadingDialogFragment.show(getSupportFragmentManager(), "loading-dialog");
    }

    /**
     * Same pattern for the suggestion strings: an empty filter returns the shared list, otherwise
     * the result of filterStrings.
     */
    private List<String> getFilteredRosterNames() {
        if (RosterTextUtils.isEmpty(filter)) {
            return rosterNames;
        }

        return RosterTextUtils.filterStrings(rosterNames, filter);
    }

    /**
     * Wires the screen once per onCreate: the new-roster button, the version label, the search box
     * with its suggestion and filter listeners, and the roster list adapter.
     */
    @Override
    protected void setupLayout(int layoutId) {
        super.setupLayout(layoutId);

        FloatingActionButton fabNewRoster = (FloatingActionButton) findViewById(R.id.fab_new_roster);
        fabNewRoster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewRoster();
            }
        });

        TextView versionText = (TextView) findViewById(R.id.open_roster_version);
        versionText.setText("Version " + AppUtils.getVersionName());

        final AutoCompleteTextView searchView = (AutoCompleteTextView) findViewById(R.id.rosters_search);
        final ListView listView = (ListView) findViewById(R.id.rosters_list);

        final ArrayAdapter<String> completionAdapter = new ArrayAdapter<>(this
                , android.R.layout.simple_list_item_1
                , getFilteredRosterNames());
        searchView.setAdapter(completionAdapter);
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                submitSearch(searchView.getText().toString());
                return true;
            }
        });
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Filtering applies only while the suggestion popup shows and the text reaches the
                // box's threshold; otherwise the full list returns and the list is re-enabled.
                // With the popup open the list is disabled, a change made by picking a suggestion
                // submits it, and shorter queries keep the full list: ab keeps every roster, while
                // abc filters.
                final String query = searchView.getText().toString();
                if (RosterTextUtils.isEmpty(query) || query.length() < searchView.getThreshold()
                        || !searchView.isPopupShowing()) {
                    listView.setEnabled(true);
                    setFilter(null);
                } else {
                    listView.setEnabled(false);
                    if (searchView.isPerformingCompletion()) {
                        submitSearch(query);
                        return;
                    }

                    if (query.length() < 3) {
                        setFilter(null);  // Return to full list
                    } else {
                        setFilter(query);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // The list is re-enabled half a second after the popup closes, by an AsyncTask that sleeps
        // off the UI thread and re-enables in onPostExecute back on it.
        searchView.setOnDismissListener(new AutoCompleteTextView.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            // Do nothing
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        listView.setEnabled(true);
                    }
                }.execute();
            }
        });

        // Reads getFilteredRosters afresh on every call, so notifyDataSetChanged after a filter or
        // list change is all a refresh needs.
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return getFilteredRosters().size();
            }

            @Override
            public Object getItem(int i) {
                // Positions past the end yield null, which getItemViewType treats as a loading
                // row.
                if (i >= getFilteredRosters().size()) {
                    return null;
                }

                return getFilteredRosters().get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public int getViewTypeCount() {
                // Two view types keep recycled loading rows and roster rows apart; a null item,
                // the trailing entry, is type 0.
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                return getItem(position) == null ? 0 : 1;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final Roster roster = getFilteredRosters().get(position);
                if (roster == null) {
                    // A recycled view for a null entry is returned as it is, relying on view type
                    // 0 to make it a loading row.
                    if (convertView != null) {
                        return convertView;
                    } else {
                        return AppUtils.inflateLoadingRow(getLayoutInflater(), ItemRowView.RowSize.LARGE);
                    }
                }

                ItemRowView itemRow;
                // Reuses the recycled row when it is an ItemRowView, else creates one; row and
                // roster are captured so the options icon opens this roster's popup.
                if (convertView instanceof ItemRowView) {
                    itemRow = (ItemRowView) convertView;
                } else {
                    itemRow = new ItemRowView(OpenRosterActivity.this);
                }

                final ItemRowView row = itemRow;
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showRosterPopup(row, roster);
                    }
                };

                itemRow.setContent(0,
                        true,
                        true,
                        roster.getFullName(),
                        RosterTextUtils.joinForceNames(RosterManager.flattenForces(roster)),
                        RosterTextUtils.describeCostList(roster.getCosts(), false),
                        onClickListener,
                        androidx.core.content.ContextCompat.getDrawable(OpenRosterActivity.this, R.drawable.ic_options_black_24dp));

                // The roster loaded in the editor is highlighted; the scheme is set in both
                // branches because rows are recycled.
                if (isCurrentRoster(roster)) {
                    itemRow.applyColourScheme(ItemRowView.ColourScheme.HIGHLIGHTED, true);
                } else {
                    itemRow.applyColourScheme(ItemRowView.ColourScheme.DEFAULT, true);
                }

                return itemRow;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The trailing null entry arrives here as null, which openRoster ignores.
                Roster clickedRoster = (Roster) adapterView.getItemAtPosition(i);
                openRoster(clickedRoster, false);
            }
        });
    }

    /**
     * Starts the list fields empty so the adapter has lists before the first load, and flags the
     * startup chain for the first onResumeFragments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        savedState = savedInstanceState;
        rosters = new ArrayList<>();
        rosterNames = new ArrayList<>();
        tasksPending = true;

        setupLayout(R.layout.activity_open_roster);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.open_roster, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Replaces the activity's intent so getRosterUriFromIntent reads the new one when the chain
     * next runs on resume.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        tasksPending = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_consent) {
            showConsentDialog(null, true);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hidden for supporter pass holders, whom showConsentDialog skips anyway.
        MenuItem consentItem = menu.findItem(R.id.action_consent);
        if (consentItem != null) {
            consentItem.setVisible(!hasValidSupporterPass());
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // The whole chain runs on the first resume after onCreate or a new intent. A later resume
        // only reloads the rosters, which the screens opened from here may have changed.
        if (tasksPending || AppUtils.shouldReloadOnResume()) {
            tasksPending = false;
            // A fresh PendingTasks sets every step flag again.
            dispatchTask(new PendingTasks(savedState));
        } else if (!isLoading()) {
            loadRosters(null);
        }
    }

    /**
     * Anchors the popup to the row's action button; for the roster already in the editor the open
     * item is retitled Reopen, though it still reloads, since RosterMenuListener opens with asNew
     * true.
     */
    public void showRosterPopup(ItemRowView itemRow, final Roster roster) {
        PopupMenu popupMenu = new PopupMenu(this, itemRow.getActionButton());
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.roster_popup, popupMenu.getMenu());

        if (isCurrentRoster(roster)) {
            MenuItem openItem = popupMenu.getMenu().findItem(R.id.action_roster_open);
            openItem.setTitle("Reopen");
        }

        popupMenu.setOnMenuItemClickListener(new RosterMenuListener(this, roster));
        popupMenu.show();
    }
}
