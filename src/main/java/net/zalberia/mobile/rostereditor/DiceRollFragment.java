/*
 * Builds the roll editor in code. It stacks two spinners and five steppers in a padded vertical
 * layout inside a ScrollView, and each widget starts at the matching value of the activity's
 * current DiceRoll. The widgets are kept in fields because onPause reads them back. Editing
 * changes no model state until the fragment pauses, and then every value is copied into the roll
 * returned by getCurrentDiceRoll at that moment. onPause therefore depends on onCreateView having
 * created the widgets.
 */
package net.zalberia.mobile.rostereditor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.annotation.Nullable;

import app.ui.widget.NumberStepper;
import util.AppUtils;

import net.zalberia.engine.constants.DiceRollerConstants;
import net.zalberia.model.dicetools.DiceRoll;

/**
 * Edits the activity's current dice roll: dice, target, re-rolls and modifiers. The values are
 * written to the roll when the fragment pauses, so the steps list shows the new odds on return.
 */
public class DiceRollFragment extends ZalbeRiaFragment {

    /**
     * Both spinners hold enum constants directly, so the selected item can be cast straight back
     * to the enum.
     */
    private Spinner diceTypeSpinner, targetTypeSpinner;
    private NumberStepper numDiceStepper, targetStepper, reRollsStepper, multiplierStepper, modifierStepper;

    public static DiceRollFragment newInstance() {
        return new DiceRollFragment();
    }

    public DiceToolsActivity getDiceToolsActivity() {
        return (DiceToolsActivity) getActivity();
    }

    /**
     * The stepper starts at number, the roll's current value, and min is the lowest value the
     * caller allows. The same stepper is returned so onPause can read it.
     */
    private NumberStepper addStepper(LinearLayout layout, String title, int number, int min) {
        NumberStepper stepper = new NumberStepper(getDiceToolsActivity());
        stepper.setTitle(title);
        stepper.setRange(number, min, -1);
        layout.addView(stepper);
        return stepper;
    }

    /**
     * selection is an index into values. Callers pass an ordinal, which matches that index because
     * values() lists constants in ordinal order; for example, the constant with ordinal 2 is
     * preselected as item 2.
     */
    private Spinner addSpinner(LinearLayout layout, String prompt, Object[] values, int selection) {
        Spinner spinner = new Spinner(getDiceToolsActivity());
        spinner.setPrompt(prompt);
        spinner.setAdapter(new ArrayAdapter<>(getDiceToolsActivity(), android.R.layout.simple_spinner_dropdown_item, values));
        spinner.setSelection(selection);
        layout.addView(spinner);
        return spinner;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_single_back, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_back) {
            // The activity handles leaving this screen; onPause still runs on the way out, so the
            // edits are saved.
            getDiceToolsActivity().popDiceRollFragment();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        DiceRoll roll = getDiceToolsActivity().getCurrentDiceRoll();
        LinearLayout layout = new LinearLayout(getDiceToolsActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(AppUtils.dpToPx(16), AppUtils.dpToPx(16), AppUtils.dpToPx(16), AppUtils.dpToPx(16));

        diceTypeSpinner = addSpinner(layout, "Dice", DiceRollerConstants.DiceType.values(), roll.getDiceType().ordinal());
        // The lower limits are 1 die, target 0, re-rolls 0, multiplier 1 and modifier -99, so only
        // the modifier can go negative.
        numDiceStepper = addStepper(layout, "Number of Dice", roll.getNumDice(), 1);
        targetTypeSpinner = addSpinner(layout, "Target", DiceRollerConstants.DiceTargetType.values(), roll.getDiceTargetType().ordinal());
        targetStepper = addStepper(layout, "Target Value", roll.getTargetValue(), 0);
        reRollsStepper = addStepper(layout, "Re-rolls", roll.getReRolls(), 0);
        multiplierStepper = addStepper(layout, "Multiplier", roll.getMultiplier(), 1);
        modifierStepper = addStepper(layout, "Modifier", roll.getModifier(), -99);

        ScrollView scrollView = new ScrollView(getDiceToolsActivity());
        scrollView.addView(layout);
        return scrollView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is read on each resume from the roll's name.
        getZalbeRiaActivity().setupActionBar(getDiceToolsActivity().getCurrentDiceRoll().getName(), true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The roll is fetched again here rather than kept from onCreateView, so the values go to
        // whatever roll the activity holds now.
        DiceRoll roll = getDiceToolsActivity().getCurrentDiceRoll();
        roll.setDiceType((DiceRollerConstants.DiceType) diceTypeSpinner.getSelectedItem());
        roll.setNumDice(numDiceStepper.getNumber());
        roll.setDiceTargetType((DiceRollerConstants.DiceTargetType) targetTypeSpinner.getSelectedItem());
        roll.setTargetValue(targetStepper.getNumber());
        roll.setReRolls(reRollsStepper.getNumber());
        roll.setMultiplier(multiplierStepper.getNumber());
        roll.setModifier(modifierStepper.getNumber());
    }
}
