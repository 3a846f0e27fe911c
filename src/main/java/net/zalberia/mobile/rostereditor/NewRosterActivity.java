/*
 * Walks the user through making a roster, keeping all choices in one roster-force manager that
 * every screen reads and writes. On a fresh start onCreate makes a new manager, hides the tabs and
 * loads the game systems in the background; once loaded they go into the manager and the selection
 * list is shown. Choosing a system loads its catalogues the same way, hands both to the manager
 * and opens the forces tab. Each remaining override only passes through to the manager, and done()
 * passes it to createRosterAsync.
 */
package net.zalberia.mobile.rostereditor;

import android.os.Bundle;

import app.roster.ErrorEntry;
import app.roster.RosterException;
import app.roster.RosterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalberia.mobile.rostereditor.EditRosterSelectListFragment.SelectType;
import net.zalberia.model.data.Catalogue;
import net.zalberia.model.data.Cost;
import net.zalberia.model.data.CostType;
import net.zalberia.model.data.GameSystem;
import net.zalberia.model.roster.Force;

/**
 * Creates a new roster: the user picks a game system, adds forces, names the roster and sets its
 * cost limits. done() builds the roster and opens it in the editor.
 */
public class NewRosterActivity extends BaseEditRosterActivity {

    /**
     * Lists the game systems of the data source to choose from.
     */
    private void getGameSystemsAsync() {
        // Without a data source nothing is loaded and no selection list appears.
        if (!isDataSourceAvailable()) {
            return;
        }

        LoadingDialogFragment loadingDialogFragment = LoadingDialogFragment.newInstance(
            "Getting game systems...");
        loadingDialogFragment.setTask(new LoadingTask<Void, Void, Void>(loadingDialogFragment) {
            // Filled on the background thread and read in onTaskComplete once the task has
            // finished.
            private List<GameSystem> gameSystems = new ArrayList<>();

            @Override
            protected void onTaskComplete() {
                // A memory error is dealt with first, and then any other failure; the game systems
                // are stored only when both checks pass.
                if (handleMemoryError()) {
                    return;
                }
                if (showErrorIfFailed()) {
                    return;
                }
                // The systems are stored in the manager before the selection list is shown.
                getRosterForceManager().setGameSystems(gameSystems);
                showFragment(EditRosterSelectListFragment.newInstance(SelectType.GAME_SYSTEM), "select-gamesystem", false);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    boolean highMemory = getZalbeRiaApplication().isHighMemory();
                    gameSystems.addAll(getDataSource().loadGameSystems(highMemory).values());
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

    /**
     * Loads the catalogues of the chosen game system, then opens the forces tab, which starts
     * adding the first force.
     */
    public void selectGameSystem(final GameSystem gameSystem) {
        if (!isDataSourceAvailable()) {
            return;
        }

        LoadingDialogFragment loadingDialogFragment = LoadingDialogFragment.newInstance(
            "Getting catalogues...");
        loadingDialogFragment.setTask(new LoadingTask<Void, Void, Void>(loadingDialogFragment) {
            // Replaced as a whole by the loaded map; if loading fails it stays empty, but
            // onTaskComplete then returns before using it.
            private Map<String, Catalogue> catalogues = new HashMap<>();

            @Override
            protected void onTaskComplete() {
                if (handleMemoryError()) {
                    return;
                }
                if (showErrorIfFailed()) {
                    return;
                }
                // The chosen system and its catalogues are handed over together, before the forces
                // tab is shown.
                getRosterForceManager().setGameSystem(gameSystem, catalogues);
                showFragmentForTab(Tab.FORCES_TAB);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    boolean highMemory = getZalbeRiaApplication().isHighMemory();
                    catalogues = getDataSource().loadCataloguesFor(gameSystem, highMemory);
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
    public Force addForce() {
        // The forces tab is shown again after each addition.
        Force force = getRosterForceManager().addForce();
        showFragmentForTab(Tab.FORCES_TAB);
        return force;
    }

    @Override
    public void done() {
        createRosterAsync(getRosterForceManager(), false);
    }

    @Override
    public List<Force> getAllForces() {
        return getRosterForceManager().getAllForces();
    }

    @Override
    public List<CostType> getAvailableCostTypes() {
        return getRosterForceManager().getCostTypes();
    }

    @Override
    public double getCostLimitValue(CostType costType) {
        Cost cost = getRosterForceManager().findCostLimit(costType.getId());
        // A cost type with no limit set reads as -1, e.g. no limit for a type gives -1.0 rather
        // than 0.
        return cost == null ? -1d : cost.getValue();
    }

    @Override
    public int getForceDepth(Force force) {
        return getRosterForceManager().getForceDepth(force);
    }

    @Override
    public String getRosterCustomNotes() {
        return getRosterForceManager().getRoster().getCustomNotes();
    }

    @Override
    public String getRosterName() {
        return getRosterForceManager().getRoster().getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved manager was restored by the base class, along with the fragment shown.
        if (savedInstanceState == null || !savedInstanceState.containsKey("roster-force-manager")) {
            // Only on a fresh start: when the saved state holds a manager this whole block is
            // skipped, so the game systems are not loaded again.
            setRosterForceManager(new RosterManager(true));
            // The tabs are of no use until a game system is chosen.
            hideTabStrip();
            getGameSystemsAsync();
        }
    }

    @Override
    public boolean removeForce(Force force) {
        // Reports the manager's result unchanged.
        return getRosterForceManager().removeForce(force);
    }

    @Override
    public void setCostLimitValue(CostType costType, double newValue) {
        getRosterForceManager().setCostLimit(costType.getId(), newValue);
    }

    @Override
    public void setRosterCustomNotes(String text) {
        getRosterForceManager().getRoster().setCustomNotes(text);
    }

    @Override
    public void setRosterName(String rosterName) {
        getRosterForceManager().getRoster().setName(rosterName);
    }
}
