/*
 * Runs the roster editing screen as a stack of list fragments, one per level of the selection
 * hierarchy, with the `parent` field naming the level shown on top. A null or flat parent is the
 * roster root. Forward navigation pushes a fragment tagged with the parent's id, or with the
 * roster tag at root. Back navigation either pops to an existing tag or rebuilds the stack from
 * the root using getPathFromRoot. Roster edits run inside ListItemLoadingTask subclasses, which
 * set loadingItemTag before the work and clear it afterwards; while the tag is set, the navigation
 * and edit entry points that test isListItemLoading return early. The roster is saved on every
 * back stack change and in onPause.
 */
package net.zalberia.mobile.rostereditor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;

import actions.ListItemAction;

import app.catalogue.CatalogueBuilder;
import app.catalogue.RosterEngine;
import app.catalogue.RosterManager;

import app.roster.ErrorEntry;
import app.roster.RosterTextUtils;

import app.settings2.AppConstants;
import app.settings2.AppConstants.ForceLayout;

import app.datafile.FileNames;

import app.datasource.DataSource;

import net.zalberia.model.data.Catalogue;
import net.zalberia.model.data.SelectionEntry;
import net.zalberia.model.data.SelectionEntryGroup;
import net.zalberia.model.roster.BaseRosterElement;
import net.zalberia.model.roster.BaseSelectable;
import net.zalberia.model.roster.BaseSelectionParent;
import net.zalberia.model.roster.Category;
import net.zalberia.model.roster.Force;
import net.zalberia.model.roster.Roster;
import net.zalberia.model.roster.Selection;

import org.apache.commons.io.FilenameUtils;

import util.AppUtils;

import app.ui.widget.ItemRowView;

/**
 * Activity that handles views and state for roster editing.
 */
public class EditActivity extends ZalbeRiaActivity {

    /**
     * Background task that marks a list item as loading while it runs.
     */
    public abstract static class ListItemLoadingTask<T, U, V> extends AsyncTask<T, U, V> {

        /**
         * Activity that the task calls back into from onPreExecute and onPostExecute, both of
         * which AsyncTask runs on the UI thread.
         */
        private final EditActivity activity;
        /**
         * Tag of the list fragment whose row shows the spinner, and which is refreshed when the
         * task finishes.
         */
        private final String fragmentTag;
        private final String itemTag;

        public ListItemLoadingTask(EditActivity activity, String fragmentTag, String itemTag) {
            this.activity = activity;
            this.fragmentTag = fragmentTag;
            this.itemTag = itemTag;
        }

        @Override
        protected void onPostExecute(V value) {
            super.onPostExecute(value);
            // Clears the loading lock and refreshes the fragment so the list shows the change made
            // in doInBackground.
            activity.stopListItemLoading(fragmentTag);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Sets loadingItemTag before doInBackground starts, so isListItemLoading turns true
            // and blocks further edits and navigation until onPostExecute.
            activity.startListItemLoading(fragmentTag, itemTag);
        }
    }

    /**
     * Set in onCreateActionMode and cleared by cancelActionMode, which finishes it if still open.
     */
    private ActionMode actionMode;

    /**
     * Parent whose children the top list fragment shows, with null meaning the roster root. Root
     * checks go through isRootSelectionParent rather than a null test, because a flat Force also
     * counts as root.
     */
    private BaseSelectionParent parent;

    /**
     * Item tag of the row whose task is running. Any non-null value acts as the one-task-at-a-time
     * lock.
     */
    private String loadingItemTag;
    /**
     * Selection highlighted by the action mode and its row view; both are set in
     * showSelectionActionMode and nulled in cancelActionMode.
     */
    private Selection selectedSelection;
    private ItemRowView selectedItemView;
    /**
     * Drawables keyed by resource id, filled lazily by getIcon and replaced with an empty array in
     * onStop.
     */
    private SparseArray<Drawable> iconCache = new SparseArray<Drawable>();

    // ================================================================ //
    // = Public Methods                                               = //
    // ================================================================ //

    final void duplicateRoster(final String name, final boolean overwrite) {

        // Saves the open roster under a new name. The checks run in order: an empty name, a name
        // that gives no valid file name, and a name equal to the current one ignoring case. The
        // last case returns with no message.
        if (RosterTextUtils.isEmpty(name)) {
            showToast("You must enter a name");
            return;
        }

        String rosterFileName = FileNames.rosterFileNameFromName(name, true);
        if (RosterTextUtils.isEmpty(rosterFileName)) {
            showToast("Roster name is not valid");
            return;
        }

        if (name.equalsIgnoreCase(getRosterManager().getRoster().getName())) {
            return;
        }

        final DataSource dataSource = getDataSource();
        // Target file sits in the data source's roster directory, under the file name derived from
        // the typed name.
        final String filePath = FilenameUtils.concat(dataSource.getRosterDir(), rosterFileName);

        LoadingDialogFragment newFragment = LoadingDialogFragment.newInstance("Duplicating roster...");
        newFragment.setTask(new LoadingTask<Void, Void, Void>(newFragment) {

            // Flags written in doInBackground and read in onTaskComplete to pick between
            // refreshing the list and asking whether to overwrite.
            private boolean rosterExists = false;
            private boolean saved = false;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Writes only when overwriting is allowed or no file exists at the path.
                    // Otherwise it records the clash for onTaskComplete.
                    if (overwrite || !dataSource.fileExists(filePath)) {
                        // Renames the roster object the manager holds and gives it a new id and
                        // path before saving. The editor then carries on with the copy.
                        Roster roster = getRosterManager().getRoster();
                        roster.setName(name);
                        roster.setId(RosterTextUtils.generateUuid());
                        roster.setFilePath(filePath);
                        dataSource.saveRoster(roster);
                        saved = true;
                    }
                    else {
                        rosterExists = true;
                    }
                }
                catch (IOException e) {
                    // The failure is logged and added to the task's errors; showErrorIfFailed in
                    // onTaskComplete then shows it and stops.
                    getZalbeRiaApplication().logError(e);
                    setFailed(true);
                    getErrors().add(new ErrorEntry(e));
                }

                return null;
            }

            @Override
            protected void onTaskComplete() {
                if (showErrorIfFailed()) {
                    return;
                }
                if (saved) {
                    refreshCurrentListFragment();
                }
                else if (rosterExists) {
                    // On Yes, duplicateRoster runs again with overwrite true, so validation
                    // repeats and the file check in doInBackground is skipped.
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditActivity.this);
                    builder.setMessage("A roster already exists with that name. Do you want to replace it?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    duplicateRoster(name, true);
                                }
                            })
                            .setNegativeButton("No", null)
                            .show();
                }
            }
        });
        newFragment.show(getSupportFragmentManager(), "loading-dialog");
    }

    @Override
    public void onBackPressed() {

        // Back is ignored while a list item task runs, so the stack does not change under it.
        if (isListItemLoading()) {
            return;
        }

        // Category, entry-group and error lists are overlays popped by the default handling. Only
        // when none is showing does back walk up the selection hierarchy.
        if (getSupportFragmentManager().findFragmentByTag("category-selections") == null
                && getSupportFragmentManager().findFragmentByTag("entry-group-selections") == null
                && getSupportFragmentManager().findFragmentByTag("errors") == null) {
            if (isRootSelectionParent()) {
                finish();
            }
            else {
                // A grandparent that is not a BaseSelectionParent, such as the roster itself,
                // becomes null, which isFlatParent treats as the root.
                BaseRosterElement rosterElement = parent.getParent();
                BaseSelectionParent parentSelectionParent = null;
                if (rosterElement instanceof BaseSelectionParent) {
                    parentSelectionParent = (BaseSelectionParent) rosterElement;
                }

                // A flat grandparent means the root list; any other grandparent is shown through
                // back mode, which pops to its fragment or rebuilds the path.
                if (isFlatParent(parentSelectionParent)) {
                    popToRoster();
                }
                else {
                    showEditSelectionFragment(parentSelectionParent, true);
                }
            }
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When restoreSavedRoster returns true, setup stops here and no layout is built.
        if (restoreSavedRoster(savedInstanceState)) {
            return;
        }

        final RosterEngine rosterManager = getRosterManager();
        // With an incomplete roster manager no layout is set; onStart then sends the user back
        // through returnToOpenRoster.
        if (!RosterTextUtils.isComplete(rosterManager)) {
            return;
        }

        super.setupLayout(R.layout.activity_edit);
        getSupportActionBar().setCustomView(R.layout.actionbar_edit_activity);
        // Tapping the custom action bar view opens EditRosterActivity.
        getSupportActionBar().getCustomView().setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startEditRosterActivity();
                    }
                });
        getSupportActionBar().getCustomView().requestFocus();

        // Every push or pop of a fragment saves the roster, so each navigation step keeps the
        // edits made so far.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

            @Override
            public void onBackStackChanged() {
                Log.d("BS_LOG", "Backstack changed: saving roster.");
                getZalbeRiaApplication().saveRoster();
            }
        });

        // Rebuilds the parent from the keys written in onSaveInstanceState. A ROSTER type gives
        // the root; a force or selection is looked up by its saved id.
        if (savedInstanceState != null) {
            Log.d("BS_LOG", "Restoring edit activity from bundle");
            ListItemAction.ParentType parentType = ListItemAction.ParentType.fromId(savedInstanceState.getString("parent-type"));
            String parentElementId = savedInstanceState.getString("parent-id");

            if (parentType == ListItemAction.ParentType.ROSTER) {
                parent = null;
            }
            else if (parentType == ListItemAction.ParentType.FORCE) {
                parent = rosterManager.getForceById(parentElementId);
            }
            else if (parentType == ListItemAction.ParentType.SELECTION) {
                parent = rosterManager.getSelection(parentElementId);
            }
        }
        else {
            parent = null;
        }

        // Pushes a list for the restored parent as a forward step, not a back step.
        showEditSelectionFragment(parent, false);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Closes the action mode and resets the row highlight before the roster is saved.
        cancelActionMode();

        Log.d("BS_LOG", "EditActivity.onPause: Saving roster");
        getZalbeRiaApplication().saveRoster();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The root test comes first, so a flat Force is saved as ROSTER and restored as the root.
        // The id stored for the root is the roster fragment tag.
        if (isRootSelectionParent()) {
            outState.putString("parent-type", ListItemAction.ParentType.ROSTER.getId());
            outState.putString("parent-id", AppConstants.ROSTER_TAG);
        }
        else if (parent instanceof Force) {
            outState.putString("parent-type", ListItemAction.ParentType.FORCE.getId());
            outState.putString("parent-id", parent.getId());
        }
        else if (parent instanceof Selection) {
            outState.putString("parent-type", ListItemAction.ParentType.SELECTION.getId());
            outState.putString("parent-id", parent.getId());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, which catches a roster that went incomplete while the activity was
        // stopped.
        if (!RosterTextUtils.isComplete(getRosterManager())) {
            returnToOpenRoster();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("BS_LOG", "Activity.onStop: Clearing temp selection and drawable caches");
        // Frees cached drawables while stopped; getIcon reloads them on demand.
        iconCache = new SparseArray<Drawable>();
    }

    public void popCategorySelectionListFragment() {
        // Each pop method removes the overlay fragment pushed under the same tag by the matching
        // show method.
        popFragment("category-selections");
    }

    public void popEntryGroupSelectionListFragment() {
        popFragment("entry-group-selections");

    }

    public void popErrorListFragment() {
        popFragment("errors");
    }

    public void popToRoster() {
        // At root the list is only refreshed. Otherwise back mode with a null parent pops down to
        // the roster fragment.
        if (parent == null) {
            refreshCurrentListFragment();
        }
        else {
            showEditSelectionFragment(null, true);
        }
    }

    public void refreshCurrentListFragment() {
        // Does nothing when no fragment with the current parent's tag exists.
        RosterSelectionListFragment listFragment = getCurrentListFragment();
        if (listFragment == null) {
            return;
        }
        listFragment.refresh();
    }

    public void setForceLayout(ForceLayout forceLayout) {
        // commit writes synchronously, so the next getForceLayout call sees the new value; that
        // value decides in isFlatParent which forces count as root.
        getSharedPreferences("zalberia-shared-preferences", MODE_PRIVATE).edit().putString("force-layout", forceLayout.getId()).commit();
    }

    public void setupListItemLoading(ItemRowView itemRowView) {
        // A row spins only if its tag matches loadingItemTag; a null tag clears every spinner.
        itemRowView.setLoading(loadingItemTag != null && loadingItemTag.equals(itemRowView.getTag()));
    }

    public void showCategorySelectionListFragment(Category category) {
        // While a task runs, opening an overlay is refused so the fragment the task will refresh
        // stays in place.
        if (isListItemLoading()) {
            return;
        }
        cancelActionMode();
        CategorySelectionListFragment listFragment = CategorySelectionListFragment.newInstance(category);
        showFragment(listFragment, "category-selections");
    }

    public void showCustomiseSelectableDialog(final BaseSelectable selectable) {

        // Stops here when the feature needs a sign-in.
        if (showSignInActivityForFeature("Custom Names & Notes")) {
            return;
        }

        View customNameLayout = getLayoutInflater().inflate(R.layout.custom_name_layout, null);
        customNameLayout.setPadding(0, AppUtils.dpToPx(16), 0, 0);
        final EditText customNameETV = (EditText) customNameLayout.findViewById(R.id.text_edit);
        customNameETV.setText(selectable.getCustomName());
        final EditText customNotesETV = (EditText) customNameLayout.findViewById(R.id.notes_edit);
        customNotesETV.setText(selectable.getCustomNotes());

        new AlertDialog.Builder(this)
                .setView(customNameLayout)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Both fields are written on OK even if unchanged, and the roster is
                        // marked unsaved so the next save writes it.
                        selectable.setCustomName(customNameETV.getText().toString());
                        selectable.setCustomNotes(customNotesETV.getText().toString());
                        getRosterManager().getRoster().setSaved(false);

                        refreshCurrentListFragment();
                    }
                })
                .setNegativeButton("Cancel", null)
                .create().show();
    }

    public void showDuplicateRosterDialog() {

        View customNameLayout = getLayoutInflater().inflate(R.layout.save_roster_layout, null);
        final EditText nameETV = (EditText) customNameLayout.findViewById(R.id.roster_name_edit);
        // Prefilled with the current name. Pressing OK without changing it does nothing, because
        // duplicateRoster returns silently on a case-insensitive match.
        nameETV.setText(getRosterManager().getRoster().getName());

        TextInputLayout tv = (TextInputLayout) customNameLayout.findViewById(R.id.text_wrapper);
        tv.setHint("New Roster Name");

        new AlertDialog.Builder(this)
                .setView(customNameLayout)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        duplicateRoster(nameETV.getText().toString(), false);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();

    }

    public void showEditSelectionFragment(BaseSelectionParent selectionParent, boolean pseudobackPressed) {

        // Fragment transactions are skipped once the activity is stopped.
        if (isActivityStopped()) {
            Log.d("BS_NAV", "++ Activity Stopped: Do not show fragment");
            return;
        }

        if (isListItemLoading()) {
            return;
        }

        cancelActionMode();

        // Flat parents collapse to null, so merged forces share the single root list.
        if (isFlatParent(selectionParent)) {
            parent = null;
        }
        else {
            parent = selectionParent;
        }

        // Back mode pops to the root tag at root, pops to the parent's fragment if it is already
        // on the stack, and otherwise rebuilds the stack from the root.
        if (pseudobackPressed) {

            // IF NAVIGATING BACK TO THE ROSTER ROOT
            if (isRootSelectionParent()) {
                popFragment(AppConstants.ROSTER_TAG, false);
                return;
            }

            // IF NAVIGATING BACK TO A PREVIOUSLY VISITED PARENT
            if (getSupportFragmentManager().findFragmentByTag(parent.getId()) != null) {
                popFragment(parent.getId(), false);
                return;
            }

            // BUILD STACK FROM ROOT PARENT
            popFragment(AppConstants.ROSTER_TAG, false);
            RosterEngine rosterManager = getRosterManager();
            ForceLayout forceLayout = getForceLayout();
            boolean showNestedSubForces = forceLayout == AppConstants.ForceLayout.NEST_FORCES;
            Iterable<BaseSelectionParent> parentForces = rosterManager.getPathFromRoot(parent, showNestedSubForces, true);
            for (BaseSelectionParent selectionChild : parentForces) {
                showEditSelectionFragment(selectionChild, false);
            }

            return;
        }

        RosterSelectionListFragment listFragment = RosterSelectionListFragment.newInstance(selectionParent);
        // These tags are the ones getCurrentListFragment and back mode later look up.
        if (isRootSelectionParent()) {
            showFragment(listFragment, AppConstants.ROSTER_TAG, true);
        }
        else {
            showFragment(listFragment, parent.getId(), true);
        }
    }

    public void showEntryGroupSelectionListFragment(SelectionEntryGroup group) {

        if (isListItemLoading()) {
            return;
        }

        cancelActionMode();

        // Entry groups are only opened inside a Selection; at the root or in a Force this does
        // nothing.
        if (!(parent instanceof Selection)) {
            return;
        }

        EntryGroupSelectionListFragment listFragment = EntryGroupSelectionListFragment.newInstance((Selection) parent, group);
        showFragment(listFragment, "entry-group-selections");
    }

    public void showErrorListFragment() {

        if (isListItemLoading()) {
            return;
        }

        cancelActionMode();

        ErrorListFragment listFragment = ErrorListFragment.newInstance();
        showFragment(listFragment, "errors");
    }

    public void startEditRosterActivity() {

        if (isListItemLoading()) {
            return;
        }

        // Returns the stack to the root first, so coming back from EditRosterActivity lands on the
        // roster list.
        popToRoster();

        Intent intent = new Intent(this, EditRosterActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing EditRosterActivity instance instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void startListItemLoading(String fragmentTag, String itemTag) {
        // The tag is set before any lookup, so the lock holds even when the fragment is missing or
        // paused.
        loadingItemTag = itemTag;
        ZalbeRiaListFragment blsf = (ZalbeRiaListFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if (blsf == null || !blsf.isResumed()) {
            return;
        }

        // Only a row currently in the list view is found by its tag; other rows pick up their
        // state through setupListItemLoading.
        ItemRowView itemRowView = (ItemRowView) blsf.getListView().findViewWithTag(itemTag);
        if (itemRowView == null) {
            return;
        }
        setupListItemLoading(itemRowView);
    }

    public void stopListItemLoading(String fragmentTag) {
        // The lock is cleared before the lookups, so a missing or paused fragment cannot leave it
        // set.
        loadingItemTag = null;
        ZalbeRiaListFragment blsf = (ZalbeRiaListFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if (blsf == null) {
            return;
        }
        if (!blsf.isResumed()) {
            return;
        }
        blsf.refresh();
    }

    // ================================================================ //
    // = Action Mode Methods                                          = //
    // ================================================================ //

    private void handleSelectionMenuItem(Selection selection, int menuItemId) {

        // Dispatches a context or popup menu id for a selection. The current list fragment's tag
        // is passed to the tasks so the spinner and refresh hit the visible list. Unknown ids are
        // ignored.
        if (selection == null) {
            return;
        }

        Fragment listFragment = getCurrentListFragment();
        if (listFragment == null) {
            return;
        }

        if (menuItemId == R.id.action_view) {
            openViewRosterFor(ListItemAction.ListItemMode.VIEW, selection);
        }
        else if (menuItemId == R.id.action_duplicate) {
            duplicate(listFragment.getTag(), selection);
        }
        else if (menuItemId == R.id.action_remove) {
            remove(listFragment.getTag(), selection);
        }
        else if (menuItemId == R.id.action_edit) {
            showEditSelectionFragment(selection, false);
        }
        else if (menuItemId == R.id.action_names) {
            showCustomiseSelectableDialog(selection);
        }
        else if (menuItemId == R.id.action_save_favourite) {
            addFavouriteAsync(listFragment.getTag(), selection);
        }
    }

    public boolean isCurrentSelectionParent(BaseSelectionParent o) {
        // The root has no id to match, so it is never current; matching is by id, and o must be
        // non-null.
        if (parent == null) {
            return false;
        }
        return parent.getId().equals(o.getId());
    }

    public BaseSelectionParent getSelectionParentForListItem(Object item) {

        // Returns the parent a row would open into, or null when the row opens nothing.
        if (item == null) {
            return null;
        }

        RosterEngine rosterManager = getRosterManager();
        BaseSelectionParent selectionParentForListItem = null;
        if (item instanceof BaseSelectionParent) {
            BaseSelectionParent selectionParent = (BaseSelectionParent) item;
            // The current parent itself and flat parents give null, since opening them would not
            // go one level deeper.
            if (isCurrentSelectionParent(selectionParent)) {
                return null;
            }
            if (isFlatParent(selectionParent)) {
                return null;
            }
            selectionParentForListItem = selectionParent;
        }
        else if (item instanceof SelectionEntry && !isRootSelectionParent()) {
            SelectionEntry selectionEntry = (SelectionEntry) item;
            selectionParentForListItem = rosterManager.getCurrentSelection(parent, selectionEntry);
        }
        else if (item instanceof SelectionEntryGroup && !isRootSelectionParent()) {
            SelectionEntryGroup group = (SelectionEntryGroup) item;
            selectionParentForListItem = rosterManager.getCurrentGroupSelection(parent, group);
        }
        return selectionParentForListItem;
    }

    protected boolean isFlatParent(BaseSelectionParent o) {
        // Null is flat. A Force is always flat under the merge layout, and under the nest layout
        // only a root force is flat; selections are never flat. For example, with NEST_FORCES a
        // sub-force is not flat and gets its own list.
        if (o == null) {
            return true;
        }

        if (o instanceof Force) {
            if (getForceLayout() == AppConstants.ForceLayout.NEST_FORCES) {
                return getRosterManager().isRoot(o);
            }
            else {
                return true;
            }
        }

        return false;
    }

    public boolean isListItemEditable(Object item) {
        // Not editable when the row maps to no parent, when it is the row being loaded, or when it
        // is the current level.
        BaseSelectionParent selectionParentForListItem = getSelectionParentForListItem(item);
        if (selectionParentForListItem == null) {
            return false;
        }

        if (selectionParentForListItem.getId().equals(loadingItemTag)) {
            return false;
        }
        if (isCurrentSelectionParent(selectionParentForListItem)) {
            return false;
        }

        RosterManager rosterManager = getRosterManager();
        if (selectionParentForListItem instanceof Selection) {
            // A selection is editable only if the manager reports an editable child; a force only
            // if it is not flat.
            return rosterManager.hasEditableChild((Selection) selectionParentForListItem, true);
        }
        else if (selectionParentForListItem instanceof Force) {
            return !isFlatParent(selectionParentForListItem);
        }

        return false;
    }

    public boolean isListItemLoading() {
        return loadingItemTag != null;
    }

    public boolean isRootSelectionParent() {
        // True both at the real root and when parent is a flat Force.
        return isFlatParent(parent);
    }

    public boolean isSelectedSelection(Selection selection) {
        if (selectedSelection == null) {
            return false;
        }
        // Compared by id, so a different object for the same selection still counts as selected.
        return selectedSelection.getId().equals(selection.getId());
    }

    public RosterSelectionListFragment getCurrentListFragment() {
        // Uses the same tags as showEditSelectionFragment; the result is null when no fragment
        // carries the tag.
        if (isRootSelectionParent()) {
            return (RosterSelectionListFragment) getSupportFragmentManager().findFragmentByTag(AppConstants.ROSTER_TAG);
        }
        else {
            return (RosterSelectionListFragment) getSupportFragmentManager().findFragmentByTag(parent.getId());
        }
    }

    public ForceLayout getForceLayout() {
        SharedPreferences preferences = getSharedPreferences("zalberia-shared-preferences", MODE_PRIVATE);
        // Falls back to MERGE_FORCES when nothing is stored.
        return ForceLayout.fromId(preferences.getString("force-layout", ForceLayout.MERGE_FORCES.getId()));
    }

    public Drawable getIcon(int id) {
        // A miss loads the drawable once and caches it until onStop replaces the cache.
        Drawable drawable = iconCache.get(id);
        if (drawable == null) {
            Log.d("BS_LOG", "Loading drawable into cache");
            drawable = getResources().getDrawable(id);
            iconCache.put(id, drawable);
        }
        return drawable;
    }

    public void showSelectionActionMode(ItemRowView itemView, Selection selection) {
        // Any earlier mode is finished first, which restores its row's colours.
        cancelActionMode();

        if (itemView == null || selection == null) {
            return;
        }

        selectedSelection = selection;
        selectedItemView = itemView;
        // The highlight uses the row's editable state, matching the DEFAULT scheme
        // cancelActionMode restores later.
        selectedItemView.applyColourScheme(ItemRowView.ColourScheme.HIGHLIGHTED, isListItemEditable(selection));
        startSupportActionMode(new ActionMode.Callback() {

            // Called when the action mode is created; startSupportActionMode() was called
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                // Kept so cancelActionMode can finish the mode from outside the callback.
                actionMode = mode;

                // Inflate a menu resource providing context menu items
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.selection_context_activity, menu);
                return true;
            }

            // Called each time the action mode is shown. Always called after onCreateActionMode, but
            // may be called multiple times if the mode is invalidated.
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                RosterManager rosterManager = getRosterManager();
                // Saving as a favourite is offered only for root selections.
                menu.findItem(R.id.action_save_favourite).setVisible(rosterManager.isRootSelection(selectedSelection));

                CatalogueBuilder catalogueManager = rosterManager.getCatalogueManagerForSelectable(selectedSelection);
                // Edit, duplicate and remove appear only when the catalogue manager reports
                // incomplete children for the selection's entry.
                boolean hasVisibleOpts = catalogueManager.hasIncompleteChildren(catalogueManager.findSelectionEntry(selectedSelection.getEntryId()));
                menu.findItem(R.id.action_edit).setVisible(hasVisibleOpts);
                menu.findItem(R.id.action_duplicate).setVisible(hasVisibleOpts);
                menu.findItem(R.id.action_remove).setVisible(hasVisibleOpts);
                return true;
            }

            // Called when the user selects a contextual menu item
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                int itemId = item.getItemId();
                handleSelectionMenuItem(selectedSelection, itemId);

                // After duplicate the mode stays open; every other item closes it.
                if (itemId != R.id.action_duplicate) {
                    cancelActionMode();
                }

                return true;
            }

            // Called when the user exits the action mode
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Resets the row colours and clears the selection state however the mode ends.
                cancelActionMode();
            }
        });
    }

    public void showSelectionPopupMenu(View v, final Selection selection) {
        // Shows the menu with edit and remove allowed when the catalogue permits them.
        showSelectionPopupMenu(v, selection, true);
    }


    public void showSelectionPopupMenu(View v, final Selection selection, boolean edit) {
        cancelActionMode();

        if (selection == null) {
            return;
        }

        PopupMenu popupMenu;
        // For an item row the menu is anchored with right gravity; other views use the default
        // placement.
        if (v instanceof ItemRowView) {
            popupMenu = new PopupMenu(this, v, Gravity.RIGHT);
        }
        else {
            popupMenu = new PopupMenu(this, v);
        }

        RosterManager rosterManager = getRosterManager();
        Menu menu = popupMenu.getMenu();
        popupMenu.getMenuInflater().inflate(R.menu.selection_context_activity, menu);
        menu.findItem(R.id.action_save_favourite).setVisible(rosterManager.isRootSelection(selection));

        CatalogueBuilder catalogueManager = rosterManager.getCatalogueManagerForSelectable(selection);
        boolean hasVisibleProfiles = catalogueManager.hasIncompleteChildren(catalogueManager.findSelectionEntry(selection.getEntryId()));
        // With edit false, duplicate may still show while edit and remove are hidden.
        menu.findItem(R.id.action_edit).setVisible(hasVisibleProfiles && edit);
        menu.findItem(R.id.action_duplicate).setVisible(hasVisibleProfiles);
        menu.findItem(R.id.action_remove).setVisible(hasVisibleProfiles && edit);

        // The listener keeps its own reference because cancelActionMode has already cleared
        // selectedSelection.
        popupMenu.setOnMenuItemClickListener(new SelectionPopupMenuClickListener(selection));

        popupMenu.show();
    }

    public void cancelActionMode() {

        // Finishes the mode, then recolours the row while selectedSelection is still set, and only
        // after that clears all three fields. A null selection recolours the row as not editable.
        if (actionMode != null) {
            actionMode.finish();
        }

        if (selectedItemView != null) {
            selectedItemView.applyColourScheme(ItemRowView.ColourScheme.DEFAULT, isListItemEditable(selectedSelection));
        }

        actionMode = null;
        selectedItemView = null;
        selectedSelection = null;
    }

    private class SelectionPopupMenuClickListener implements PopupMenu.OnMenuItemClickListener {

        /**
         * Selection the popup was opened for, passed to handleSelectionMenuItem on click.
         */
        private Selection selection;

        public SelectionPopupMenuClickListener(Selection selection) {
            this.selection = selection;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {

            int itemId = item.getItemId();

            handleSelectionMenuItem(selection, itemId);

            return true;
        }
    }

    // ================================================================ //
    // = Modification Methods                                         = //
    // ================================================================ //

    public void add(final String fragmentTag, final SelectionEntry selectionEntry) {
        // Adds the entry under the current level in the background; the entry id is the item tag,
        // so the entry's row shows the spinner.
        if (isListItemLoading()) {
            return;
        }

        cancelActionMode();

        new ListItemLoadingTask<Void, Void, Void>(this, fragmentTag, selectionEntry.getId()) {

            @Override
            protected Void doInBackground(Void... voids) {
                doAdd(selectionEntry);
                return null;
            }
        }.execute();
    }

    public void addFavouriteAsync(final String fragmentTag, final Selection selection) {

        // Gates run in order: sign-in, root selection only, then data source availability.
        if (showSignInActivityForFeature("Favourite Selections")) {
            return;
        }

        if (!getRosterManager().isRootSelection(selection)) {
            return;
        }

        if (!isDataSourceAvailable()) {
            return;
        }

        new ListItemLoadingTask<Void, Void, Void>(this, fragmentTag, selection.getId()) {

            @Override
            protected Void doInBackground(Void... voids) {
                RosterManager rosterManager = getRosterManager();
                DataSource dataSource = getDataSource();
                Catalogue catalogue = rosterManager.getCatalogueManagerForSelectable(selection).getCatalogue();

                // The repository config records the favourite for the catalogue, the manager adds
                // the result, and saveAll writes it out.
                rosterManager.addNewFavourite(catalogue, dataSource.getRepositoryConfig().addSelectionToFavourites(catalogue, selection));

                dataSource.saveAll();

                showToast("Saved " + selection.getFullName() + " as a favourite");
                return null;
            }
        }.execute();
        showToast("Saved " + selection.getFullName() + " as a favourite");
    }

    public void doAdd(SelectionEntry selectionEntry) {
        RosterEngine rosterManager = getRosterManager();
        // At root the entry is selected as a root entry, otherwise under parent. In both cases the
        // roster is marked unsaved.
        if (isRootSelectionParent()) {
            rosterManager.selectRootEntry(selectionEntry);
        }
        else {
            rosterManager.selectEntry(parent, selectionEntry);
        }
        getRosterManager().getRoster().setSaved(false);
    }

    public void doRemove(Selection selection) {
        // Called on the task's background thread by remove and removeAndAdd.
        getRosterManager().deselectEntry(selection);
        getRosterManager().getRoster().setSaved(false);
    }

    public void doSetNumSelections(SelectionEntry selectionEntry, int numSelections) {
        // Sets the count for the entry under the current parent and marks the roster unsaved.
        getRosterManager().setNumSelections(parent, selectionEntry, numSelections);
        getRosterManager().getRoster().setSaved(false);
    }

    public void duplicate(final String fragmentTag, final Selection selection) {
        // Unlike the other edits, this does not cancel the action mode, which fits the mode
        // staying open after duplicate.
        if (isListItemLoading()) {
            return;
        }

        new ListItemLoadingTask<Void, Void, Void>(this, fragmentTag, selection.getId()) {

            @Override
            protected Void doInBackground(Void... voids) {
                getRosterManager().duplicateSelection(selection);
                getRosterManager().getRoster().setSaved(false);
                return null;
            }
        }.execute();
    }

    public void remove(final String fragmentTag, final Selection selection) {
        // Removes the given selection in the background, with its id as the item tag.
        if (isListItemLoading()) {
            return;
        }

        cancelActionMode();

        new ListItemLoadingTask<Void, Void, Void>(this, fragmentTag, selection.getId()) {

            @Override
            protected Void doInBackground(Void... voids) {
                doRemove(selection);
                return null;
            }
        }.execute();
    }

    public void remove(final String fragmentTag, final SelectionEntry selectionEntry) {
        // Removes whatever selection the entry currently has under the current parent.
        if (isListItemLoading()) {
            return;
        }

        cancelActionMode();

        new ListItemLoadingTask<Void, Void, Void>(this, fragmentTag, selectionEntry.getId()) {

            @Override
            protected Void doInBackground(Void... voids) {
                doRemove(selectionEntry);
                return null;
            }
        }.execute();
    }

    public void doRemove(SelectionEntry selectionEntry) {
        // At root there is no parent to look under. An entry with no current selection is a no-op.
        if (isRootSelectionParent()) {
            return;
        }
        final RosterEngine rosterManager = getRosterManager();
        Selection selection = rosterManager.getCurrentSelection(parent, selectionEntry);
        if (selection == null) {
            return;
        }
        rosterManager.deselectEntry(selection);
        getRosterManager().getRoster().setSaved(false);
    }

    public void doRemove(SelectionEntryGroup entryGroup) {
        // Same as the entry form, but the selection is looked up through the group.
        if (isRootSelectionParent()) {
            return;
        }
        RosterEngine rosterManager = getRosterManager();
        Selection selection = rosterManager.getCurrentGroupSelection(parent, entryGroup);
        if (selection == null) {
            return;
        }
        rosterManager.deselectEntry(selection);
        getRosterManager().getRoster().setSaved(false);
    }

    public void remove(final String fragmentTag, final SelectionEntryGroup entryGroup) {
        if (isListItemLoading()) {
            return;
        }

        cancelActionMode();

        // Uses the fixed tag "no-entry" instead of an id. The lock still holds, but a spinner
        // shows only on a row tagged that way.
        new ListItemLoadingTask<Void, Void, Void>(this, fragmentTag, "no-entry") {

            @Override
            protected Void doInBackground(Void... voids) {
                doRemove(entryGroup);
                return null;
            }
        }.execute();
    }

    public void removeAndAdd(final String fragmentTag, final Selection existingSelection, final SelectionEntry toSelect) {
        // Replaces one choice with another; at root nothing happens.
        if (isListItemLoading()) {
            return;
        }

        if (isRootSelectionParent()) {
            return;
        }

        cancelActionMode();

        new ListItemLoadingTask<Void, Void, Void>(this, fragmentTag, toSelect.getId()) {

            @Override
            protected Void doInBackground(Void... voids) {
                // existingSelection may be null, in which case this is a plain add. Both steps run
                // in one task, so the list refreshes once.
                if (existingSelection != null) {
                    doRemove(existingSelection);
                }
                doAdd(toSelect);
                return null;
            }
        }.execute();
    }

    public void removeFavouriteAsync(final String fragmentTag, final Selection selection) {
        // Gates run in order: favourite check, loading lock, data source, then sign-in.
        if (!getRosterManager().isFavourite(selection)) {
            return;
        }

        if (isListItemLoading()) {
            return;
        }

        if (!isDataSourceAvailable()) {
            return;
        }

        if (showSignInActivityForFeature("Favourite Selections")) {
            return;
        }

        new ListItemLoadingTask<Void, Void, Void>(this, fragmentTag, selection.getId()) {

            @Override
            protected Void doInBackground(Void... voids) {
                RosterManager rosterManager = getRosterManager();
                DataSource dataSource = getDataSource();
                Catalogue catalogue = rosterManager.getCatalogueManagerForSelectable(selection).getCatalogue();

                // The favourite is removed from the repository config and from the manager, then
                // persisted by saveAll.
                dataSource.getRepositoryConfig().removeFavouriteSelection(catalogue, selection);

                rosterManager.removeFavourite(selection);

                dataSource.saveAll();

                showToast("Favourite removed");

                return null;
            }
        }.execute();
    }

    public void selectFavourite(final String fragmentTag, final Selection selection) {
        // Only existing favourites can be selected. The manager adds the favourite and the roster
        // is marked unsaved.
        if (!getRosterManager().isFavourite(selection)) {
            return;
        }

        if (isListItemLoading()) {
            return;
        }

        new ListItemLoadingTask<Void, Void, Void>(this, fragmentTag, selection.getId()) {

            @Override
            protected Void doInBackground(Void... voids) {
                getRosterManager().selectFavourite(selection);
                getRosterManager().getRoster().setSaved(false);
                return null;
            }
        }.execute();
    }

    public void setNumSelections(final String fragmentTag, final SelectionEntry selectionEntry, final int numSelections) {
        // Counts apply under a parent, so at root nothing happens.
        if (isListItemLoading()) {
            return;
        }

        if (isRootSelectionParent()) {
            return;
        }

        cancelActionMode();

        new ListItemLoadingTask<Void, Void, Void>(this, fragmentTag, selectionEntry.getId()) {

            @Override
            protected Void doInBackground(Void... voids) {
                doSetNumSelections(selectionEntry, numSelections);
                return null;
            }
        }.execute();
    }
}
