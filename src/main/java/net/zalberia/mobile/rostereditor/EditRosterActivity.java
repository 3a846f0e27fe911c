/*
 * Edits an existing roster's name, notes, cost limits and forces. onCreate copies the name, the
 * notes and a cost limit per cost type into fields, the setters change them, and done saves them
 * through editRosterDetailsAsync. Each resume runs getDataAsync, which loads the roster's game
 * system and catalogues in the background and initialises the roster force manager before the
 * details tab is shown. Adding a force asks for confirmation, then addForceAsync reloads the
 * catalogues and adds a root force or a sub-force, depending on the selected element. Background
 * work runs inside a LoadingDialogFragment task whose onTaskComplete reports failures before
 * acting.
 */
package net.zalberia.mobile.rostereditor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import app.catalogue.RosterEngine;
import app.datafile.FileNames;
import app.datasource.DataSource;
import app.roster.ErrorEntry;
import app.roster.RosterException;
import app.roster.RosterManager;
import app.roster.RosterTextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalberia.model.data.Catalogue;
import net.zalberia.model.data.Cost;
import net.zalberia.model.data.CostType;
import net.zalberia.model.data.GameSystem;
import net.zalberia.model.roster.BaseRosterElement;
import net.zalberia.model.roster.Force;
import net.zalberia.model.roster.Roster;
import net.zalberia.model.roster.Selection;

import org.apache.commons.io.FilenameUtils;

public class EditRosterActivity extends BaseEditRosterActivity {

    private String rosterName;
    private String rosterCustomNotes;
    /**
     * Cost limit per cost type, filled in onCreate with -1 where the roster has none; it reaches
     * the roster manager only when the details are saved.
     */
    private Map<CostType, Double> costLimits;

    /**
     * Does nothing when no data source is available; otherwise runs the add inside a loading
     * dialog task.
     */
    private void addForceAsync() {
        if (!isDataSourceAvailable()) {
            return;
        }
        LoadingDialogFragment loadingDialogFragment = LoadingDialogFragment.newInstance(
            "Adding force...",
            false);
        loadingDialogFragment.setTask(new LoadingTask<Void, Void, Void>(loadingDialogFragment) {
            @Override
            protected void onTaskComplete() {
                // The memory error check runs before the generic failure check.
                if (handleMemoryError()) {
                    return;
                }

                if (showErrorIfFailed()) {
                    return;
                }
                // The forces tab opens to show the new force only when the add succeeded.
                showFragmentForTab(Tab.FORCES_TAB);
                showToast("Force added!");
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    DataSource dataSource = getDataSource();
                    RosterManager rosterForceManager = getRosterForceManager();
                    boolean highMemory = getZalbeRiaApplication().isHighMemory();
                    BaseRosterElement selectedElement = rosterForceManager.getSelectedElement();
                    // Reload gameSystem and Catalogue
                    GameSystem gameSystem = dataSource.loadGameSystem(rosterForceManager.getGameSystem().getFilePath());
                    Catalogue rootCatalogue = dataSource.reloadCatalogue(rosterForceManager.getSelectedCatalogue());
                    // Reload linked catalogues
                    Map<String, Catalogue> linkedCatalogues = RosterManager.findLinkedCatalogues(rootCatalogue, rosterForceManager.getCatalogues());
                    Map<String, Catalogue> refreshedCatalogues = dataSource.reloadCatalogues(linkedCatalogues);
                    List<Selection> availableInOptionsToSelect = dataSource.getRepositoryConfig().getFavouriteSelections(rootCatalogue);

                    List<ErrorEntry> errorEntries = new ArrayList<>();
                    RosterEngine rosterManager = getRosterManager();

                    // When the selected element is neither a Roster nor a Force, no force is
                    // added, yet the roster is still marked unsaved below.
                    if (selectedElement instanceof Roster) {
                        // Roster selected: add a top-level force
                        rosterManager.selectRootForce(gameSystem, rootCatalogue, refreshedCatalogues,
                                rosterForceManager.getSelectedEntry(), availableInOptionsToSelect,
                                errorEntries);
                    } else if (selectedElement instanceof Force) {
                        // Force selected: add a sub force
                        rosterManager.selectForce(((Force) selectedElement), gameSystem, rootCatalogue, refreshedCatalogues,
                                rosterForceManager.getSelectedEntry(), availableInOptionsToSelect,
                                errorEntries);
                    }
                    getRosterManager().getRoster().setSaved(false);
                } catch (Exception e) {
                    getZalbeRiaApplication().logError(e);
                    setFailed(true);
                    getErrors().add(new ErrorEntry(e));
                } catch(OutOfMemoryError e) {
                    setFailed(true);
                    setMemoryError(e);
                }
                return null;
            }
        });
        loadingDialogFragment.show(getSupportFragmentManager(), "loading-dialog");
    }

    @Override
    public Force addForce() {
        RosterManager rosterManager = getRosterForceManager();
        if (!rosterManager.canAddForce()) {
            new AlertDialog.Builder(this)
                .setMessage("Unable to add force")
                .setPositiveButton("OK", null)
                .show();
            return null;
        }

        // With a Force selected, the message has Parent, Force Org and Catalogue lines separated
        // by blank lines; with the roster selected, the Parent line is left out.
        StringBuilder sb = new StringBuilder();
        if (rosterManager.getSelectedElement() instanceof Force) {
            sb.append("Parent: ").append(rosterManager.getSelectedElement().getName()).append("\n\n");
        }
        sb.append("Force Org: ").append(rosterManager.getSelectedEntry().getName()).append("\n\n")
          .append("Catalogue: ").append(rosterManager.getSelectedCatalogue().getName());
        new AlertDialog.Builder(this)
            .setTitle("Add new force?")
            .setMessage(sb.toString())
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    addForceAsync();
                }
            })
            .setNegativeButton("Cancel", null)
            .show();
        return null;
    }

    @Override
    public void done() {
        editRosterDetailsAsync(false);
    }

    /**
     * Saves the edited name, notes and cost limits. replaceExisting is false on the first attempt;
     * if another roster already has the target file name, the user is asked, and Yes reruns this
     * method with true.
     */
    public void editRosterDetailsAsync(final boolean replaceExisting) {
        final String rosterFileName = FileNames.rosterFileNameFromName(getRosterName(), true);
        // An empty file name derived from the roster name stops the save before any background
        // work starts.
        if (RosterTextUtils.isEmpty(rosterFileName)) {
            showToast("Roster name is not valid");
            return;
        }

        LoadingDialogFragment loadingDialogFragment = LoadingDialogFragment.newInstance(
                "Editing roster...");
        loadingDialogFragment.setTask(new LoadingTask<Void, Void, Void>(loadingDialogFragment) {
            private boolean rosterExists = false;
            private boolean unchanged = false;

            @Override
            protected void onTaskComplete() {
                if (showErrorIfFailed()) {
                    return;
                }
                // After a successful save the activity closes, and a name clash opens the replace
                // dialog instead; when neither flag is set, nothing more happens.
                if (unchanged) {
                    finish();
                } else if (rosterExists) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditRosterActivity.this)
                        .setMessage("A roster already exists with that name. Do you want to replace it?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                editRosterDetailsAsync(true);
                            }
                        })
                        .setNegativeButton("No", null);
                    builder.show();
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Cost limits are applied to the roster manager before the clash check, so they
                // stay applied even when the save stops on a name clash.
                getRosterManager().setCostLimits(costLimits);

                DataSource dataSource = getDataSource();
                String folder = dataSource.getRosterDir();
                String updatedFilePath = FilenameUtils.concat(folder, rosterFileName);
                String originalFilePath = getRosterManager().getRoster().getFilePath();

                // Same path means no rename is needed; the new name and notes are saved in place.
                boolean rename = !updatedFilePath.equals(originalFilePath);

                try {
                    // Only a rename can clash with an existing file; saving in place never asks.
                    if (rename && !replaceExisting && dataSource.fileExists(updatedFilePath)) {
                        rosterExists = true;
                        return null;
                    }
                } catch (IOException e) {
                    getZalbeRiaApplication().logError(e);
                    setFailed(true);
                    getErrors().add(new ErrorEntry(e));
                    return null;
                }

                try {
                    Roster roster = getRosterForceManager().getRoster();
                    // Name, notes and path are set on the roster before saving, so the saved file
                    // holds the new values.
                    roster.setName(getRosterName());
                    roster.setCustomNotes(getRosterCustomNotes());
                    getRosterManager().getRoster().setFilePath(updatedFilePath);

                    // Saving before deleting means a failed save throws before the old file is
                    // removed, which leaves the original roster on disk.
                    dataSource.saveRoster(getRosterManager().getRoster());
                    if (rename)
                        dataSource.deleteFile(originalFilePath);

                    // Marked unchanged so that onTaskComplete closes the activity after a
                    // successful save.
                    unchanged = true;
                    return null;
                } catch (IOException e) {
                    EditRosterActivity.this.getZalbeRiaApplication().logError(e);
                    setFailed(true);
                    getErrors().add(new ErrorEntry(e));
                }
                return null;
            }
        });
        loadingDialogFragment.show(getSupportFragmentManager(), "loading-dialog");
    }

    @Override
    public List<Force> getAllForces() {
        return getRosterForceManager().getAllForces();
    }

    @Override
    public List<CostType> getAvailableCostTypes() {
        // Returns a new list of the keys, so changing it leaves costLimits untouched.
        return new ArrayList<>(costLimits.keySet());
    }

    @Override
    public double getCostLimitValue(CostType costType) {
        // The value is unboxed, so costType must be a key from getAvailableCostTypes; an absent
        // key yields null and a NullPointerException.
        return costLimits.get(costType);
    }

    /**
     * Returns without work when the roster is incomplete, a load is already running or no data
     * source is available; the isLoading check keeps repeated resumes from starting a second load.
     */
    public void getDataAsync() {
        if (!RosterTextUtils.isComplete(getRosterManager())) {
            return;
        }

        if (isLoading()) {
            return;
        }
        if (!isDataSourceAvailable()) {
            return;
        }

        LoadingDialogFragment loadingDialogFragment = LoadingDialogFragment.newInstance(
            "Getting catalogues...");
        loadingDialogFragment.setTask(new LoadingTask<Void, Void, Void>(loadingDialogFragment) {
            private Map<String, Catalogue> catalogues = new HashMap<>();
            private GameSystem gameSystem;

            @Override
            protected void onTaskComplete() {
                if (handleMemoryError()) {
                    return;
                }
                if (showErrorIfFailed()) {
                    return;
                }
                // The force manager is initialised only after both loads succeed, using the fields
                // that doInBackground set.
                getRosterForceManager().initialize(getRosterManager().getRoster(), gameSystem, catalogues);
                showFragmentForTab(Tab.DETAILS_TAB);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    DataSource dataSource = getDataSource();
                    boolean highMemory = getZalbeRiaApplication().isHighMemory();

                    gameSystem = dataSource.loadGameSystemById(getRosterManager().getRoster().getGameSystemId(), highMemory);
                    catalogues = dataSource.loadCataloguesFor(gameSystem, highMemory);
                } catch (RosterException e) {
                    getZalbeRiaApplication().logError(e);
                    setFailed(true);
                    getErrors().addAll(e.getEntries());
                } catch (Exception e) {
                    getZalbeRiaApplication().logError(e);
                    setFailed(true);
                    getErrors().add(new ErrorEntry(e));
                } catch(OutOfMemoryError e) {
                    setFailed(true);
                    setMemoryError(e);
                }
                return null;
            }
        });
        loadingDialogFragment.show(getSupportFragmentManager(), "loading-dialog");
    }

    @Override
    public int getForceDepth(Force force) {
        return getRosterManager().getSelectionDepth(force);
    }

    @Override
    public String getRosterCustomNotes() {
        return rosterCustomNotes;
    }

    @Override
    public String getRosterName() {
        return rosterName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any early return, so the cost limit methods always find a map, though it
        // stays empty when onCreate returns early.
        costLimits = new HashMap<>();
        // A new force manager is made only when the saved state has none to restore.
        if (savedInstanceState == null || !savedInstanceState.containsKey("roster-force-manager")) {
            setRosterForceManager(new RosterManager(false));
        }

        if (restoreSavedRoster(savedInstanceState)) {
            return;
        }
        RosterEngine rosterManager = getRosterManager();
        if (!RosterTextUtils.isComplete(rosterManager)) {
            return;
        }

        this.rosterName = rosterManager.getRoster().getName();
        this.rosterCustomNotes = rosterManager.getRoster().getCustomNotes();

        List<CostType> costTypes = rosterManager.getUniqueCostTypes();
        for (CostType costType : costTypes) {
            Cost cost = rosterManager.getCostLimitByType(costType.getId());
            // -1 is stored when the roster has no cost limit of this type.
            double limit = -1d;
            if (cost != null) {
                limit = cost.getValue();
            }
           costLimits.put(costType, limit);
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Reloads the data on each fragment resume; the guards in getDataAsync stop duplicate or
        // impossible loads.
        getDataAsync();
    }

    @Override
    protected void onStart() {
        // An incomplete roster resets the force manager and hands off to returnToOpenRoster before
        // super.onStart runs.
        if (!RosterTextUtils.isComplete(getRosterManager())) {
            getRosterForceManager().reset(true);
            returnToOpenRoster();
        }
        super.onStart();
    }

    @Override
    public boolean removeForce(Force force) {
        // The roster is marked unsaved whether or not the force was removed.
        boolean wasRemoved = getRosterManager().deselectForce(force);
        getRosterManager().getRoster().setSaved(false);
        return wasRemoved;
    }

    @Override
    public void setCostLimitValue(CostType costType, double value) {
        // The new limit is kept only in costLimits until editRosterDetailsAsync applies it.
        costLimits.put(costType, value);
    }

    @Override
    public void setRosterCustomNotes(String customNotes) {
        this.rosterCustomNotes = customNotes;
    }

    @Override
    public void setRosterName(String rosterName) {
        this.rosterName = rosterName;
    }
}
