/*
 * Base for the roster editing screens. It builds a tab strip from the Tab enum, swaps the content
 * fragment for the selected tab, and runs the chain of pick lists used to add a force. The chain
 * keeps its choices in a RosterManager: parent element, then catalogue, then force entry, then the
 * subclass's addForce, skipping any list that has exactly one option. The manager is serialized
 * into the saved state and restored in onCreate, so selections survive recreation, while
 * subclasses supply the roster data through the abstract methods.
 */
package net.zalberia.mobile.rostereditor;

import android.os.Bundle;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import app.roster.RosterManager;
import app.roster.RosterTextUtils;
import net.zalberia.mobile.rostereditor.EditRosterSelectListFragment.SelectType;
import net.zalberia.model.data.Catalogue;
import net.zalberia.model.data.CostType;
import net.zalberia.model.data.ForceEntry;
import net.zalberia.model.data.INamed;
import net.zalberia.model.roster.BaseRosterElement;
import net.zalberia.model.roster.Force;

public abstract class BaseEditRosterActivity extends ZalbeRiaActivity {

    /**
     * Constant order is the tab order: onCreate adds tabs in values() order and showTabStrip looks
     * a tab up by ordinal, which only holds while the two match.
     */
    public enum Tab implements INamed {
        FORCES_TAB("forces", "Forces"),
        DETAILS_TAB("details", "Details"),
        README_TAB("readme", "Help"),
        ;

        private Tab(String id, String name) {
            this.id = id;
            this.name = name;
        }

        private final String id;
        private final String name;

        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        /**
         * Returns null for an empty id or one that matches no constant; ids compare
         * case-sensitively, so "details" gives DETAILS_TAB but "Details" gives null.
         */
        public static Tab fromId(String id) {
            if (RosterTextUtils.isEmpty(id)) {
                return null;
            }
            for (Tab tabType : Tab.values()) {
                if (tabType.getId().equals(id)) {
                    return tabType;
                }
            }
            return null;
        }
    }

    private RosterManager rosterForceManager;

    /**
     * Sets the catalogue, then skips the force entry list when exactly one entry is available: one
     * entry goes straight to addForceEntry, while zero or two entries open the list.
     */
    protected void addCatalogue(Catalogue catalogue) {
        rosterForceManager.setSelectedCatalogue(catalogue);
        if (rosterForceManager.getAvailableEntries().size() == 1) {
            addForceEntry(rosterForceManager.getAvailableEntries().get(0));
        } else {
            showForceEntrySelect();
        }
    }

    protected void addForceEntry(ForceEntry forceEntry) {
        rosterForceManager.setSelectedEntry(forceEntry);
        addForce();
    }

    /**
     * With exactly one non-library catalogue the catalogue list is skipped and that catalogue is
     * used directly.
     */
    protected void addRosterElement(BaseRosterElement rosterElement) {
        rosterForceManager.setSelectedElement(rosterElement);
        if (rosterForceManager.getNonLibraryCatalogues().size() == 1) {
            addCatalogue(rosterForceManager.getNonLibraryCatalogues().get(0));
        } else {
            showCatalogueSelect();
        }
    }

    /**
     * Start of the chain: the parent list is shown only when more than one element can hold the
     * new force; with one or none it goes straight to catalogue selection without setting a
     * selected element here.
     */
    protected void showNextSelectList() {
        if (rosterForceManager.getSelectableElements().size() > 1) {
            showForceParentSelect();
        } else {
            showCatalogueSelect();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores before the layout and tabs are built, so fragments opened from the tabs see the
        // saved manager.
        if ((savedInstanceState != null) && savedInstanceState.containsKey("roster-force-manager")) {
            setRosterForceManager((RosterManager) savedInstanceState.getSerializable("roster-force-manager"));
        }
        setupLayout(R.layout.roster_edit);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        for (Tab tabType : Tab.values()) {
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setTag(tabType.getId());
            tab.setText(tabType.getName());
            tabLayout.addTab(tab);
        }
        // The listener is attached only after every tab is added, so the automatic selection of
        // the first added tab opens no fragment.
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // Saves the id of the selected tab, read back from the tag set in onCreate.
        savedInstanceState.putString("start-tab", tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag().toString());
        savedInstanceState.putSerializable("roster-force-manager", rosterForceManager);
    }

    /**
     * addForce is the last step of the selection chain, called once an element, catalogue and
     * entry have been chosen.
     */
    public abstract String getRosterName();

    public abstract void setRosterName(String rosterName);

    public abstract String getRosterCustomNotes();

    public abstract void setRosterCustomNotes(String text);

    public abstract List<CostType> getAvailableCostTypes();

    public abstract double getCostLimitValue(CostType costType);

    public abstract void setCostLimitValue(CostType costType, double newValue);

    public abstract void done();

    public abstract int getForceDepth(Force force);

    public abstract List<Force> getAllForces();

    public abstract Force addForce();

    public abstract boolean removeForce(Force force);

    public RosterManager getRosterForceManager() {
        return rosterForceManager;
    }

    public void setRosterForceManager(RosterManager rosterForceManager) {
        this.rosterForceManager = rosterForceManager;
    }

    private void showCatalogueSelect() {
        showFragment(EditRosterSelectListFragment.newInstance(SelectType.CATALOGUE), "select-catalogue");
    }

    private void showForceEntrySelect() {
        showFragment(EditRosterSelectListFragment.newInstance(SelectType.FORCE_ENTRY), "select-forceentry");
    }

    private void showForceParentSelect() {
        showFragment(EditRosterSelectListFragment.newInstance(SelectType.FORCE_PARENT), "select-force-parent");
    }

    private void showForcesFragment() {
        showFragment(RosterForcesListFragment.newInstance(), "roster-forces", true);
        // A new roster with no forces opens the selection chain right after the forces list, so
        // the user starts by adding a force.
        if (rosterForceManager.getAllForces().isEmpty() && (this instanceof NewRosterActivity)) {
            showNextSelectList();
        }
    }

    private void showReadmeFragment() {
        showFragment(ReadmeFragment.newInstance(), "roster-readme", true);
    }

    private void showDetailsFragment() {
        showFragment(RosterDetailsFragment.newInstance(), "roster-details", true);
    }

    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            Tab tabType = Tab.fromId(tab.getTag().toString());
            showFragmentForTab(tabType);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }

    };

    public void showFragmentForTab(Tab tab) {
        // Clearing the fragment stack first keeps tab switches from stacking screens; a null tab
        // leaves the content empty.
        popAllFragments();
        if (tab == Tab.DETAILS_TAB) {
            showDetailsFragment();
        } else if (tab == Tab.FORCES_TAB) {
            showForcesFragment();
        } else if (tab == Tab.README_TAB) {
            showReadmeFragment();
        }
    }

    public void hideTabStrip() {
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setVisibility(View.GONE);
    }

    public void showTabStrip(Tab tab) {
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // The listener is removed during select() so this programmatic selection does not call
        // showFragmentForTab and pop the current fragments.
        TabLayout.Tab t = tabLayout.getTabAt(tab.ordinal());
        tabLayout.removeOnTabSelectedListener(tabSelectedListener);
        t.select();
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
        tabLayout.setVisibility(View.VISIBLE);
    }

}
