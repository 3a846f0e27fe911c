/*
 * Lets the user browse repositories grouped by repository source, choose which ones to keep, and
 * add or remove sources. Loading runs through a loading-dialog task. Its doInBackground fetches
 * each configured source, or the fallback source when none is configured, into sourceRepositories.
 * Its onTaskComplete then calls populateTabs, which builds one tab per source and calls
 * selectSource for the first one. selectSource fills the adapter's visibleRepositories and points
 * selectedRepositories at the chosen source's map inside sourceRepositories, so the row toggles
 * edit that shared map directly. onResume reloads everything, and onPause hands sourceRepositories
 * back to the activity once loading has finished.
 */
package net.zalberia.mobile.rostereditor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.datafile.DataFileIo;
import app.datafile.FileNames;
import app.roster.ErrorEntry;
import app.roster.RosterTextUtils;
import app.ui.widget.ItemRowView;
import util.AppUtils;

import net.zalberia.model.config.Repository;
import net.zalberia.model.config.RepositorySource;

public class RepositorySourceListFragment extends ZalbeRiaListFragment {

    /**
     * Maps each loaded source to its selected repositories, keyed by repository URL. It is rebuilt
     * empty on every getRemoteRepositorySourcesAsync call and filled by the loading tasks.
     */
    private Map<RepositorySource, Map<String, Repository>> sourceRepositories;
    /**
     * Source whose tab is showing, or null when none matched. It also decides whether the remove
     * menu item is visible.
     */
    private RepositorySource selectedSource;
    /**
     * Rows backing the list adapter: the selected source's repositories, minus archived ones
     * unless the preference allows them, sorted by description.
     */
    private List<Repository> visibleRepositories;
    /**
     * Once a source is selected, this is the same map object as sourceRepositories' value for
     * selectedSource, not a copy, so adding or removing entries here changes what onPause hands
     * over. Otherwise it is a detached empty map.
     */
    private Map<String, Repository> selectedRepositories;
    /**
     * True while the background task is still filling sourceRepositories.
     */
    private boolean loadingSources;

    /**
     * Adds a user-entered source. The URL is normalized, and it is rejected with a toast when that
     * leaves it empty. It is then fetched in a loading task whose result is merged into
     * sourceRepositories before the tabs are rebuilt. Nothing happens when the activity reports no
     * data source.
     */
    private void addRepositorySource(String url) {
        final ManageDataFilesActivity activity = getManageDataFilesActivity();

        if (!activity.isDataSourceAvailable()) {
            return;
        }

        url = FileNames.normalizeUrl(url);

        if (RosterTextUtils.isEmpty(url)) {
            getZalbeRiaActivity().showToast("URL is not valid");
            return;
        }

        // The URL is copied into a final local so the anonymous task can capture it, since url was
        // reassigned above.
        final String finalUrl = url;
        ZalbeRiaActivity.LoadingDialogFragment dialog = ZalbeRiaActivity.LoadingDialogFragment.newInstance("Adding repository source...");
        dialog.setTask(new ZalbeRiaActivity.LoadingTask<Void, Void, Void>(dialog) {
            @Override
            protected void onTaskComplete() {
                showErrorIfFailed();

                populateTabs();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    Map<RepositorySource, Map<String, Repository>> sourceRepos
                            = fetchRepositorySource(finalUrl);

                    // On an IOException nothing is merged. The error is logged, the task is marked
                    // failed, and the error is recorded so showErrorIfFailed can report it.
                    sourceRepositories.putAll(sourceRepos);
                } catch (IOException e) {
                    getZalbeRiaApplication().logError(e);
                    setFailed(true);
                    getErrors().add(new ErrorEntry(e));
                }

                return null;
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "loading-dialog");
    }

    /**
     * Loads the source at url and pairs it with the repositories already chosen for it in the
     * stored repository config. The result is a one-entry map that callers merge with putAll.
     */
    private Map<RepositorySource, Map<String, Repository>> fetchRepositorySource(String url)
            throws IOException {
        RepositorySource source = DataFileIo.loadRepositorySource(url);

        return Collections.singletonMap(source, getDataSource().getRepositoryConfig().getRepositoryMap(source));
    }

    /**
     * Rebuilds the list for the source whose URL matches sourceUrl. State is reset first, so a
     * null or empty URL, or one matching no loaded source, leaves an empty list and no selected
     * source. The base fragment's refresh is called on every path.
     */
    private void selectSource(String sourceUrl) {
        selectedSource = null;
        visibleRepositories = new ArrayList<>();
        selectedRepositories = new HashMap<>();

        if (RosterTextUtils.isEmpty(sourceUrl)) {
            super.refresh();
            return;
        }

        // Find the repository source.
        for (RepositorySource source : sourceRepositories.keySet()) {
            if (source.getRepositorySourceUrl().equals(sourceUrl)) {
                selectedSource = source;
                break;
            }
        }

        // Load the source's repositories.
        if (selectedSource != null) {
            selectedRepositories = sourceRepositories.get(selectedSource);

            // The preference is read on every selection, so toggling the menu item and then
            // calling populateTabs applies the new value.
            boolean includeArchived = getActivity()
                    .getSharedPreferences("zalberia-shared-preferences", Context.MODE_PRIVATE)
                    .getBoolean("include-archived-repositories", false);

            for (Repository repo : selectedSource.getRepositories()) {
                if (!includeArchived && repo.isArchived()) {
                    continue;
                }
                visibleRepositories.add(repo);
            }

            // Descriptions are compared with all Unicode punctuation removed, so "A.B. Rules"
            // sorts as "AB Rules". The comparison stays case-sensitive.
            Collections.sort(visibleRepositories, new Comparator<Repository>() {
                @Override
                public int compare(Repository a, Repository b) {
                    return a.getDescription().replaceAll("\\p{P}", "").compareTo(
                            b.getDescription().replaceAll("\\p{P}", ""));
                }
            });
        }

        super.refresh();
    }

    /**
     * Recreates the tab strip from sourceRepositories and resets the list to the first sorted
     * source, so a previously chosen tab is not kept. This needs the fragment's view, because the
     * tab strip is looked up there.
     */
    private void populateTabs() {
        TabLayout tabStrip = getView().findViewById(R.id.tab_strip);
        tabStrip.removeAllTabs();

        // Sort the sources by name, with the default source first.
        List<RepositorySource> sources = new ArrayList<>(sourceRepositories.keySet());
        Collections.sort(sources, new Comparator<RepositorySource>() {
            @Override
            public int compare(RepositorySource a, RepositorySource b) {
                // The fallback source URL, which is also fetched when no sources are configured,
                // sorts ahead of the others. The remaining sources sort by name.
                if (a.getRepositorySourceUrl().equals("https://repository-data.example/repos")) {
                    return -1;
                }
                if (b.getRepositorySourceUrl().equals("https://repository-data.example/repos")) {
                    return 1;
                }
                return a.getName().compareTo(b.getName());
            }
        });

        // Add sources as tabs to the tab strip.
        for (RepositorySource source : sources) {
            TabLayout.Tab tab = tabStrip.newTab();
            // The tag carries the source URL that onTabSelected hands to selectSource.
            tab.setTag(source.getRepositorySourceUrl());
            tab.setText(source.getName());
            tabStrip.addTab(tab);
        }

        // With a single source there is nothing to switch between, so the strip is hidden.
        if (sources.size() > 1) {
            tabStrip.setVisibility(View.VISIBLE);
        } else {
            tabStrip.setVisibility(View.GONE);
        }

        // Set the initial list source.
        if (sources.isEmpty()) {
            selectSource(null);
        } else {
            selectSource(sources.get(0).getRepositorySourceUrl());
        }
    }

    public static RepositorySourceListFragment newInstance() {
        return new RepositorySourceListFragment();
    }

    /**
     * Asks before dropping the shown source from sourceRepositories. The change stays in memory
     * until onPause passes the map to the activity.
     */
    private void showRemoveConfirmation() {
        if (selectedSource == null) {
            return;
        }

        new AlertDialog.Builder(getZalbeRiaActivity())
                .setMessage("Are you sure you want remove " + selectedSource.getName() + "?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sourceRepositories.remove(selectedSource);

                        // Rebuilding the tabs moves the list to the first remaining source, or to
                        // an empty list if none remain.
                        populateTabs();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    /**
     * Installs the list adapter. The adapter reads the fragment's visibleRepositories and
     * selectedRepositories fields on every call rather than holding its own copy, so replacing or
     * changing those fields and refreshing is enough to update the list.
     */
    private void initListAdapter() {
        selectedSource = null;
        visibleRepositories = new ArrayList<>();
        selectedRepositories = new HashMap<>();

        setListAdapter(new BaseAdapter() {
            private SimpleDateFormat dateFormat
                    = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

            @Override
            public int getCount() {
                return visibleRepositories.size();
            }

            @Override
            public Object getItem(int i) {
                return i >= visibleRepositories.size() ? null : visibleRepositories.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public int getItemViewType(int i) {
                return 0;
            }

            @Override
            public int getViewTypeCount() {
                return 1;
            }

            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            // Rows are not clickable; the only interaction is each row's button.
            @Override
            public boolean isEnabled(int i) {
                return false;
            }

            @Override
            public View getView(int index, View view, ViewGroup viewGroup) {
                Object item = getItem(index);

                if (item == null) {
                    if (index == getCount() - 1) {
                        return AppUtils.createEmptyRow(getLayoutInflater(), ItemRowView.RowSize.LARGE);
                    } else {
                        return AppUtils.createSpacer(getLayoutInflater(), 16);
                    }
                }

                final Repository repo = (Repository) getItem(index);

                ItemRowView row = (view instanceof ItemRowView)
                        ? (ItemRowView) view : new ItemRowView(getZalbeRiaActivity());
                // The title is description plus version, for example "Core 1.2 [Archived]" for an
                // archived repository.
                String title = repo.getDescription() + " " + repo.getVersion();
                if (repo.isArchived()) {
                    title += " [Archived]";
                }

                String lastUpdated = null;
                try {
                    // The pattern expects a numeric zone offset such as +0000. If parsing fails,
                    // lastUpdated stays null and the subtitle falls back to the update description
                    // alone.
                    Date date = dateFormat.parse(repo.getLastUpdated());
                    lastUpdated = DateFormat.getDateTimeInstance().format(date);
                } catch (ParseException e) {
                    // Without a parsable date only the description is shown.
                }

                // With a parsed date, the subtitle reads "<localized date>: <update description>".
                if (!RosterTextUtils.isEmpty(lastUpdated)) {
                    lastUpdated += ": " + repo.getLastUpdateDescription();
                } else {
                    lastUpdated = repo.getLastUpdateDescription();
                }

                View.OnClickListener onButtonClicked;
                Drawable icon;
                final ManageDataFilesActivity dataFilesActivity = getManageDataFilesActivity();
                // The button toggles the repository's membership in selectedRepositories by
                // repository URL. The expand-less icon marks a selected repository and expand-more
                // an unselected one. Each click calls refresh so the row can be redrawn with the
                // opposite icon and listener.
                if (selectedRepositories.containsKey(repo.getRepositoryUrl())) {
                    onButtonClicked = new View.OnClickListener() {
                        public void onClick(View view) {
                            selectedRepositories.remove(repo.getRepositoryUrl());
                            refresh();
                        }
                    };
                    icon = ContextCompat.getDrawable(dataFilesActivity, R.drawable.ic_expand_less_white_36dp);
                } else {
                    onButtonClicked = new View.OnClickListener() {
                        public void onClick(View view) {
                            selectedRepositories.put(repo.getRepositoryUrl(), repo);
                            refresh();
                        }
                    };
                    icon = ContextCompat.getDrawable(dataFilesActivity, R.drawable.ic_expand_more_white_36dp);
                }
                // The third argument turns the subtitle on only when lastUpdated ended up
                // non-null.
                row.setContent(
                        0, true, lastUpdated != null, title, lastUpdated, null,
                        onButtonClicked, icon);
                row.applyColourScheme(ItemRowView.ColourScheme.DEFAULT, false);
                return row;
            }
        });
    }

    /**
     * Prompts for a source URL and passes whatever text was entered to addRepositorySource, which
     * does the validation.
     */
    private void showAddSourceDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_input, null);
        final EditText editText = dialogView.findViewById(R.id.text_field);
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        TextInputLayout level = dialogView.findViewById(R.id.inputLayout);
        level.setHint("Repository source URL (http://...)");

        new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addRepositorySource(editText.getText().toString());
                    }
                })
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Resets the selection state without touching sourceRepositories, so the loaded sources
     * remain.
     */
    @Override
    public void clear() {
        selectedSource = null;
        visibleRepositories = new ArrayList<>();
        selectedRepositories = new HashMap<>();
    }

    public ManageDataFilesActivity getManageDataFilesActivity() {
        return (ManageDataFilesActivity) getActivity();
    }

    /**
     * Discards sourceRepositories and refetches every source listed in the stored repository
     * config, one after another. Sources that load are kept, and an error is recorded for each one
     * that fails. With no configured sources, the fallback source is fetched instead. If the
     * activity has no data source, the map stays empty and no tabs are built.
     */
    public void getRemoteRepositorySourcesAsync() {
        final ManageDataFilesActivity activity = getManageDataFilesActivity();

        sourceRepositories = new HashMap<>();

        if (!activity.isDataSourceAvailable()) {
            return;
        }

        // Set before the task starts and cleared in onTaskComplete, so onPause does not hand over
        // a half-filled map.
        loadingSources = true;
        ZalbeRiaActivity.LoadingDialogFragment dialog = ZalbeRiaActivity.LoadingDialogFragment.newInstance("Getting repository sources...");
        dialog.setTask(new ZalbeRiaActivity.LoadingTask<Void, Void, Void>(dialog) {
            @Override
            protected void onTaskComplete() {
                loadingSources = false;
                showErrorIfFailed();

                populateTabs();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                List<RepositorySource> sources = activity.getDataSource().getRepositoryConfig().getRepositorySources();

                // Returns right after the fallback fetch, so the loop below is skipped.
                if (sources.isEmpty()) {
                    try {
                        Map<RepositorySource, Map<String, Repository>> sourceRepos
                                = fetchRepositorySource("https://repository-data.example/repos");
                        sourceRepositories.putAll(sourceRepos);
                    } catch (IOException e) {
                        getZalbeRiaApplication().logError(e);
                        setFailed(true);
                        getErrors().add(new ErrorEntry(e));
                    }
                    return null;
                }

                for (RepositorySource source : sources) {
                    try {
                        Map<RepositorySource, Map<String, Repository>> sourceRepos
                                = fetchRepositorySource(source.getRepositorySourceUrl());
                        sourceRepositories.putAll(sourceRepos);
                    } catch (IOException e) {
                        getZalbeRiaApplication().logError(e);
                        setFailed(true);
                        getErrors().add(new ErrorEntry(e));
                    }
                }

                return null;
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "loading-dialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.repository_list_menu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_roster_tab_page, container, false);
    }

    /**
     * Every item returns true, including ids not handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menu_item_add) {
            showAddSourceDialog();
        } else if (menuItem.getItemId() == R.id.menu_item_remove) {
            showRemoveConfirmation();
        } else if (menuItem.getItemId() == R.id.menu_item_include_archived) {
            SharedPreferences prefs
                    = getActivity().getSharedPreferences("zalberia-shared-preferences", Context.MODE_PRIVATE);
            boolean includeArchived = prefs.getBoolean("include-archived-repositories", false);
            // commit writes the toggled flag before populateTabs runs. selectSource then rereads
            // the flag when it filters archived rows.
            prefs.edit()
                    .putBoolean("include-archived-repositories", !includeArchived)
                    .commit();
            populateTabs();
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // This persists the current selections, including sources that were added or removed,
        // whenever the screen is left after the sources have finished loading.
        if (!loadingSources) {
            getManageDataFilesActivity().setRepositorySourcesAsync(sourceRepositories);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem remove = menu.findItem(R.id.menu_item_remove);
        // The fallback source cannot be removed, so the item is hidden for it and also when no
        // source is selected.
        remove.setVisible(selectedSource != null
                && !selectedSource.getRepositorySourceUrl().equals("https://repository-data.example/repos"));

        boolean includeArchived = getActivity()
                .getSharedPreferences("zalberia-shared-preferences", Context.MODE_PRIVATE)
                .getBoolean("include-archived-repositories", false);
        MenuItem includeArchivedItem = menu.findItem(R.id.menu_item_include_archived);
        includeArchivedItem.setChecked(includeArchived);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        getZalbeRiaActivity().setupActionBar("Select Repositories", true);
        // Each resume reloads from the stored config, after onPause has handed over the previous
        // map.
        getRemoteRepositorySourcesAsync();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TabLayout tabs = view.findViewById(R.id.tab_strip);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tag set in populateTabs is the source URL.
                selectSource(tab.getTag().toString());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // The adapter is installed once the view exists, so the list has an empty backing state
        // before the first load completes.
        initListAdapter();
    }
}
