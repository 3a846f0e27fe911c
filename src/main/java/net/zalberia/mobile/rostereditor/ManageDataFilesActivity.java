/*
 * Runs the Manage Data screen and does its data work off the main thread. changeDataSourceAsync
 * switches between the local and Dropbox sources, and runAsync applies one DataSourceAction to the
 * current source. Both run a LoadingTask behind a LoadingDialogFragment, collect problems into the
 * task's error list, and mark the task failed when that list is not empty. When the task completes
 * it shows errors and calls refresh, which reaches the repositories list through its fragment tag.
 * onResume starts the switch to Dropbox once a new sign-in token appears, and the public methods
 * are the entry points the fragments call.
 */
package net.zalberia.mobile.rostereditor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.dropbox.core.android.Auth;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.zalberia.model.config.Repository;
import net.zalberia.model.config.RepositorySource;

import app.datasource.DataSource;
import app.roster.ErrorEntry;
import app.roster.RosterException;
import app.roster.RosterTextUtils;
import app.settings.ConfigurationManager;

/**
 * Manage Data: hosts the repositories list and the repository source picker, and runs the data
 * file, repository URL and Dropbox actions they ask for.
 */
public class ManageDataFilesActivity extends ZalbeRiaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If restoreSavedRoster returns true, the rest of the setup is skipped.
        if (restoreSavedRoster(savedInstanceState)) {
            return;
        }

        setupLayout(R.layout.activity_viewroster);

        // The list shows nothing until the configuration is loaded.
        getDataSource().getRepositoryConfig();

        // The list fragment is added only on first creation; after recreation the fragment manager
        // already restores it.
        if (savedInstanceState == null) {
            showFragment(RepositoriesListFragment.newInstance(), "repositories-list");
        }
    }

    /**
     * Coming back from the Dropbox sign-in, a new token is stored where DropboxDataSource reads it
     * and Dropbox becomes the data source.
     */
    @Override
    protected void onResume() {
        super.onResume();

        String token = Auth.getOAuth2Token();
        SharedPreferences prefs = getSharedPreferences("zalberia-shared-preferences", Context.MODE_PRIVATE);
        // Nothing happens if there is no token, if it matches the stored one, or if Dropbox is
        // already the source. This keeps every later resume from switching again.
        if (RosterTextUtils.isEmpty(token) || token.equals(prefs.getString("dropbox-access-token", null))
                || getDataSource().getType() == DataSource.DataSourceType.DROPBOX) {
            return;
        }

        // commit writes synchronously, so the token is stored before the background switch reads
        // it.
        prefs.edit().putString("dropbox-access-token", token).commit();
        changeDataSourceAsync("Connecting to Dropbox...", DataSource.DataSourceType.DROPBOX, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_manage_data_files_upgrade) {
            startActivity(new Intent(this, UpgradeDataActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With download set, every file is first fetched from the current (Dropbox) source, so nothing
     * is lost when switching.
     */
    private void changeDataSourceAsync(String message, final DataSource.DataSourceType type, final boolean download) {
        final LoadingDialogFragment loader = LoadingDialogFragment.newInstance(message);
        loader.setTask(new LoadingTask<Void, Void, Void>(loader) {
            @Override
            protected void onTaskComplete() {
                showErrorIfFailed();
                invalidateOptionsMenu();
                refresh();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // When downloading, the source changes only if the check raised no errors, so
                    // a failed download leaves the current source in place.
                    if (download) {
                        getErrors().addAll(getDataSource().checkFiles(null, false, true, true));
                    }
                    if (getErrors().isEmpty()) {
                        if (download) {
                            // Disconnecting: the Dropbox source revokes and forgets its token.
                            getDataSource().releaseResourcesForCache();
                        }
                        getZalbeRiaApplication().changeDataSource(type);
                        // Loads the new source's configuration in the background before
                        // onTaskComplete refreshes the list.
                        getDataSource().getRepositoryConfig();
                    }
                } catch (RosterException e) {
                    getErrors().addAll(e.getEntries());
                } catch (IOException e) {
                    getErrors().add(new ErrorEntry(e));
                }
                // The failed flag is what showErrorIfFailed checks in onTaskComplete.
                setFailed(!getErrors().isEmpty());
                return null;
            }
        });
        loader.show(getSupportFragmentManager(), "loading-dialog");
    }

    /**
     * Runs a change to the data source or its configuration behind a loading dialog, then
     * refreshes the list.
     */
    private void runAsync(String message, final DataSourceAction action) {
        // When no data source is available, nothing runs and no dialog appears.
        if (!isDataSourceAvailable()) {
            return;
        }

        final LoadingDialogFragment loader = LoadingDialogFragment.newInstance(message);
        loader.setTask(new LoadingTask<Void, Void, Void>(loader) {
            @Override
            protected void onTaskComplete() {
                showErrorIfFailed();
                refresh();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    action.run(getDataSource(), getErrors());
                } catch (RosterException e) {
                    // Unlike changeDataSourceAsync, every failure here is also logged before it is
                    // added to the errors.
                    getZalbeRiaApplication().logError(e);
                    getErrors().addAll(e.getEntries());
                } catch (Exception e) {
                    getZalbeRiaApplication().logError(e);
                    getErrors().add(new ErrorEntry(e));
                }
                setFailed(!getErrors().isEmpty());
                return null;
            }
        });
        loader.show(getSupportFragmentManager(), "loading-dialog");
    }

    /**
     * Runs on the background thread. An action can report problems by adding them to errors, or by
     * throwing.
     */
    private interface DataSourceAction {
        void run(DataSource dataSource, List<ErrorEntry> errors) throws Exception;
    }

    public void deleteDataFilesAsync(final boolean dataFiles, final boolean rosters) {
        // The open roster may use what is deleted.
        getZalbeRiaApplication().clearRoster();
        // The message names data files whenever dataFiles is set, even if rosters are deleted too.
        runAsync(dataFiles ? "Deleting data files..." : "Deleting rosters...", new DataSourceAction() {
            @Override
            public void run(DataSource dataSource, List<ErrorEntry> errors) throws Exception {
                if (dataFiles) {
                    dataSource.deleteAllDataFiles();
                }
                if (rosters) {
                    dataSource.deleteAllRosters();
                }
            }
        });
    }

    public void disconnectDataSourceAsync() {
        // Passing true downloads every file from Dropbox first; see changeDataSourceAsync.
        changeDataSourceAsync("Disconnecting from Dropbox...", DataSource.DataSourceType.LOCAL, true);
    }

    public void refresh() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("repositories-list");
        if (fragment instanceof RepositoriesListFragment) {
            ((RepositoriesListFragment) fragment).refresh();
        }
    }

    public void removeRepositoryUrlAsync(final String url) {
        runAsync("Removing repository...", new DataSourceAction() {
            @Override
            public void run(DataSource dataSource, List<ErrorEntry> errors) {
                dataSource.getRepositoryConfig().removeDataIndexUrl(url);
                // The change to the configuration is written out by saveAll in the same background
                // task.
                dataSource.saveAll();
            }
        });
    }

    public void setRepositorySourcesAsync(final Map<RepositorySource, Map<String, Repository>> repositorySources) {
        runAsync("Saving repositories...", new DataSourceAction() {
            @Override
            public void run(DataSource dataSource, List<ErrorEntry> errors) {
                ConfigurationManager configManager = dataSource.getRepositoryConfig();
                configManager.updateRepositorySources(repositorySources);
                dataSource.saveAll();
            }
        });
    }

    /**
     * Asks for the URL of a data file, index or bundle and imports it; an index URL is kept in the
     * list by the import.
     */
    public void showAddUriDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_input, null);
        final EditText editText = dialogView.findViewById(R.id.text_field);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        TextInputLayout level = dialogView.findViewById(R.id.inputLayout);
        level.setHint("Data file URL (http://...)");

        new AlertDialog.Builder(this)
                .setView(dialogView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String url = editText.getText().toString();
                        runAsync("Importing data...", new DataSourceAction() {
                            @Override
                            public void run(DataSource dataSource, List<ErrorEntry> errors) throws Exception {
                                try {
                                    dataSource.importUrl(url);
                                } catch (IOException e) {
                                    // A failed download becomes a readable error naming the URL;
                                    // any other exception reaches the generic handler in runAsync.
                                    errors.add(new ErrorEntry(RosterTextUtils.describeDownloadError(url, e)));
                                }
                            }
                        });
                    }
                })
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    public void showRepositorySourceFragment() {
        showFragment(RepositorySourceListFragment.newInstance(), "repository-sources");
    }

    public void syncDataSource(final boolean force) {
        runAsync("Syncing with Dropbox...", new DataSourceAction() {
            @Override
            public void run(DataSource dataSource, List<ErrorEntry> errors) throws Exception {
                // force is passed on to checkFiles; any returned errors mark the task failed and
                // are shown when it completes.
                errors.addAll(dataSource.checkFiles(null, true, true, force));
            }
        });
    }
}
