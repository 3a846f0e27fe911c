/*
 * Hosts the dice tools screens. A tab bar switches between the steps and roller fragments, and a
 * roll detail fragment opened from the steps list hides the tab bar until it is popped. The
 * activity owns the state those fragments share: a lazily created DecimalFormatter roll manager,
 * the starting dice count and the currently chosen roll. The starting dice count is pushed into
 * the manager only by refresh, so setStartingDice must be followed by refresh for the steps to
 * change.
 */
package net.zalberia.mobile.rostereditor;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import app.roster.RosterTextUtils;
import app.settings.DecimalFormatter;

import com.google.android.material.tabs.TabLayout;

import net.zalberia.model.data.INamed;
import net.zalberia.model.dicetools.DiceRoll;

public class DiceToolsActivity extends ZalbeRiaActivity {

    /**
     * The declaration order is also the tab bar order, so a tab's ordinal doubles as its tab
     * index.
     */
    public enum TabType implements INamed{
        STEPS_TAB("dice-steps", "Steps"),
        ROLLER_TAB("dice-roller", "Roll");

        private final String tabId;
        private final String tabName;

        TabType(String tabId, String tabName) {
            this.tabId = tabId;
            this.tabName = tabName;
        }

        /**
         * Looks up a tab by its id; an empty or unknown id gives null.
         */
        public static DiceToolsActivity.TabType fromId(String tabId) {
            if (RosterTextUtils.isEmpty(tabId)) {
                return null;
            }
            for (TabType type : TabType.values()) {
                if (type.getId().equals(tabId)) {
                    return type;
                }
            }
            return null;
        }

        public String getId() {
            return tabId;
        }

        @Override
        public String getName() {
            return this.tabName;
        }
    }

    private DiceRoll currentDiceRoll;
    private DecimalFormatter diceRollManager;
    private int startingDice;

    public DiceRoll getCurrentDiceRoll() {
        return currentDiceRoll;
    }

    /**
     * Created on first use, so every caller gets the same manager for the activity's life.
     */
    public DecimalFormatter getDiceRollManager() {
        if (diceRollManager == null) {
            diceRollManager = new DecimalFormatter();
        }
        return diceRollManager;
    }

    public int getStartingDice() {
        return startingDice;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When restoreSavedRoster returns true, onCreate stops here and skips the layout and tab
        // setup.
        if (restoreSavedRoster(savedInstanceState)) {
            return;
        }

        if (savedInstanceState != null && savedInstanceState.containsKey("current-dice-roll")) {
            currentDiceRoll = (DiceRoll) savedInstanceState.getSerializable("current-dice-roll");
        }
        // The starting dice count restarts at 1 on every create; it is not read from the saved
        // state.
        setStartingDice(1);

        refresh();
        super.setupLayout(R.layout.activity_dice_tools);

        TabLayout tabLayout = findViewById(R.id.tab_layout);

        for (DiceToolsActivity.TabType type : DiceToolsActivity.TabType.values()) {
            TabLayout.Tab tab = tabLayout.newTab();
            // The tab id is stored as the tag, so the selection listener and onSaveInstanceState
            // can map a tab back to its TabType.
            tab.setTag(type.getId());
            tab.setText(type.getName());
            tabLayout.addTab(tab);
        }

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Maps the tapped tab back to its TabType through the id tag.
                TabType tabType = TabType.fromId(tab.getTag().toString());
                showFragmentForTab(tabType);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The steps fragment is shown first, matching the first tab.
        showDiceStepsFragment();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // Saves the selected tab's id and the current roll; onCreate reads the roll back.
        outState.putString("start-tab", tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag().toString());
        outState.putSerializable("current-dice-roll", currentDiceRoll);
    }

    public void popDiceRollFragment() {
        Log.d("BS_NAV", "++ Pop DiceRoll ListFragment");
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setVisibility(View.VISIBLE);
        // Undoes showDiceRollFragment: the tab bar is shown again and the fragment tagged
        // "dice-roll" is popped.
        popFragment("dice-roll");
    }

    public void refresh() {
        getDiceRollManager().applyStartingDice(startingDice);
    }

    public void setCurrentDiceRoll(DiceRoll diceRoll) {
        this.currentDiceRoll = diceRoll;
    }

    public void setStartingDice(int startingDice) {
        this.startingDice = startingDice;
    }

    public void showDiceRollFragment() {
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // Hides the tabs while a single roll is shown; popDiceRollFragment restores them.
        tabLayout.setVisibility(View.GONE);
        showFragment(DiceRollFragment.newInstance(), "dice-roll", true);
    }

    public void showDiceRollerFragment() {
        showFragment(DiceRollerFragment.newInstance(), "dice-roller", false);
    }

    public void showDiceStepsFragment() {
        showFragment(DiceStepsFragment.newInstance(), "dice-steps", false);
    }

    public void showFragmentForTab(TabType tabType) {
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setVisibility(View.VISIBLE);
        // Tabs were added in enum order, so the ordinal matches the tab position.
        tabLayout.getTabAt(tabType.ordinal()).select();

        if (tabType == TabType.STEPS_TAB) {
            showDiceStepsFragment();
        } else if (tabType == TabType.ROLLER_TAB) {
            showDiceRollerFragment();
        }
    }
}
