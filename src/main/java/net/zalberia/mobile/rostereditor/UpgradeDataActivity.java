/*
 * Lets the user bring data from the old ZalbeRia external-storage folder into the app, or dismiss
 * that old data for good. The layout's import button reads two checkboxes and passes them to
 * confirmImport, which checks that something is selected and that write permission is granted,
 * then asks for confirmation before importOldData runs the import in a background loading task. On
 * success a shared preference turns off the getting-started flag, then either a success dialog
 * appears or, when repositories were chosen, updateDataFiles(false) takes over. Dismissing sets a
 * preference that later hides the dismiss button, shows the action bar's up arrow, and closes the
 * screen.
 */
package net.zalberia.mobile.rostereditor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import app.roster.ErrorEntry;
import app.roster.RosterTextUtils;
import net.zalberia.mobile.rostereditor.legacy.LegacyDataPaths;
import net.zalberia.mobile.rostereditor.platform.manifest.Permissions;

import java.io.File;

public class UpgradeDataActivity extends ZalbeRiaActivity {
    /**
     * Field initializers run before the constructor body, so this folder is already set when the
     * constructor builds the three paths from it.
     */
    private File zalbeRiaDir = new File(Environment.getExternalStorageDirectory(), "ZalbeRia");
    private LegacyDataPaths legacyPaths;

    public UpgradeDataActivity() {
        File data = new File(zalbeRiaDir, "data");
        File rosters = new File(data, "rosters");
        String dataPath = data.getAbsolutePath();
        String newRostersPath = rosters.getAbsolutePath();
        // The old roster location is the top-level ZalbeRia folder itself, while the other two
        // paths sit under its data subfolder.
        String oldRostersPath = zalbeRiaDir.getAbsolutePath();
        legacyPaths = new LegacyDataPaths(dataPath, newRostersPath, oldRostersPath);
    }

    /**
     * Returns silently when no data source is available, with no dialog or message; otherwise the
     * work runs inside the loading dialog's task.
     */
    private void importOldData(final boolean rosterData, final boolean repositories) {
        if (!isDataSourceAvailable()) {
            return;
        }

        final LoadingDialogFragment loadingDialog = LoadingDialogFragment.newInstance("Importing old data...");

        loadingDialog.setTask(new LoadingTask<Void, Void, Void>(loadingDialog) {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Any exception, not only I/O errors, is caught here, so a failed import never
                    // crashes the task; it is logged, marks the task failed and is kept for the
                    // error display.
                    getDataSource().importLegacyData(legacyPaths, false, rosterData, repositories, false);
                } catch (Exception e) {
                    getZalbeRiaApplication().logError(e);

                    setFailed(true);

                    getErrors().add(new ErrorEntry(e));
                }

                return null;
            }

            @Override
            protected void onTaskComplete() {
                // A failure was logged and recorded as an ErrorEntry in the background step; its
                // errors are shown, and no success message, preference change or repository update
                // happens here.
                if (hasFailed()) {
                    showErrorIfFailed();
                    return;
                }

                SharedPreferences prefs = getSharedPreferences("zalberia-shared-preferences", MODE_PRIVATE);
                // commit() writes the preference synchronously, and only a successful import
                // clears the getting-started flag.
                prefs.edit().putBoolean("show-getting-started", false).commit();

                if (!repositories) {
                    new AlertDialog.Builder(UpgradeDataActivity.this)
                            .setMessage("Successfully imported data!")
                            .setPositiveButton("OK", null)
                            .show();

                    return;
                }

                // When repositories were selected, the success dialog is skipped and the flow
                // continues into updateDataFiles instead.
                UpgradeDataActivity.this.updateDataFiles(false);
            }
        });

        loadingDialog.show(getSupportFragmentManager(), "loading-dialog");
    }

    private void ignoreOldData() {
        // Once this flag is true, the next setupLayout hides the dismiss button and turns on the
        // up arrow.
        getSharedPreferences("zalberia-shared-preferences", MODE_PRIVATE).edit().putBoolean("ignore-old-data", true).commit();

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout(R.layout.upgrader);
    }

    /**
     * Joins the selected targets into the confirmation text, adding a comma only if something came
     * before: both true gives "Rosters, Repositories", and only repositories gives "Repositories"
     * with no leading comma. Both false would give an empty string, but confirmImport returns
     * before calling it in that case.
     */
    private String describeImportTargets(boolean rosterData, boolean repositories) {
        String what = "";
        if (rosterData) {
            what += "Rosters";
        }
        if (repositories) {
            if (!RosterTextUtils.isEmpty(what)) {
                what += ", ";
            }
            what += "Repositories";
        }
        return what;
    }

    @Override
    protected void setupLayout(int layoutResId) {
        super.setupLayout(layoutResId);

        SharedPreferences prefs = getSharedPreferences("zalberia-shared-preferences", MODE_PRIVATE);
        boolean hide = prefs.getBoolean("ignore-old-data", false);

        // The same flag drives the up arrow here and the dismiss button's visibility below, so the
        // two always change together.
        getSupportActionBar().setDisplayHomeAsUpEnabled(hide);

        final CheckBox rosterDataCheckbox = (CheckBox) findViewById(R.id.rosterDataCheckbox);
        final CheckBox repositoriesCheckbox = (CheckBox) findViewById(R.id.repositoriesCheckbox);

        Button importButton = (Button) findViewById(R.id.importButton);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkbox states are read when the button is clicked, not when the layout is
                // set up, so the latest ticks are used.
                confirmImport(rosterDataCheckbox.isChecked(), repositoriesCheckbox.isChecked());
            }
        });

        Button emptyOldDataButton = (Button) findViewById(R.id.emptyOldDataButton);

        if (hide) {
            emptyOldDataButton.setVisibility(View.GONE);
        } else {
            emptyOldDataButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(UpgradeDataActivity.this)
                            .setMessage("Are you sure you're done with your old data?\n\n(You can get to this screen again from the menu in Manage Data)")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ignoreOldData();
                                }
                            })
                            .setNegativeButton("No", null)
                            .show();
                }
            });
        }
    }

    private void confirmImport(final boolean rosterData, final boolean repositories) {
        // This check comes before the permission check, so an empty selection never triggers a
        // permission request.
        if (!rosterData && !repositories) {
            new AlertDialog.Builder(this)
                    .setMessage("Nothing selected")
                    .setPositiveButton("OK", null)
                    .show();

            return;
        }

        // If permission is not yet granted, the import stops here and the user has to press the
        // button again.
        if (!permissionGranted(Permissions.WRITE_EXTERNAL_STORAGE, true)) {
            return;
        }

        new AlertDialog.Builder(this)
                .setMessage("Import old " + describeImportTargets(rosterData, repositories) + "?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        importOldData(rosterData, repositories);
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

}
