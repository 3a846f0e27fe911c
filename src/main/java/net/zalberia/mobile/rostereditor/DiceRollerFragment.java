/*
 * Shows a Roll button above a text view. Each press calls roll, which takes the starting dice
 * count and the list of rolls from DiceToolsActivity. It writes one line per roll into the text
 * view, replacing the text from the previous press.
 */
package net.zalberia.mobile.rostereditor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.settings.DecimalFormatter;
import util.AppUtils;

import net.zalberia.model.dicetools.DiceRoll;

/**
 * Rolls the starting dice through every step in order: the dice that pass one step are rolled in
 * the next.
 */
public class DiceRollerFragment extends ZalbeRiaFragment {

    private TextView resultsText;

    public static DiceRollerFragment newInstance() {
        return new DiceRollerFragment();
    }

    public DiceToolsActivity getDiceToolsActivity() {
        return (DiceToolsActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getDiceToolsActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(AppUtils.dpToPx(16), AppUtils.dpToPx(16), AppUtils.dpToPx(16), AppUtils.dpToPx(16));

        Button rollButton = new Button(getDiceToolsActivity());
        rollButton.setText("Roll");
        rollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                roll();
            }
        });
        layout.addView(rollButton);

        resultsText = new TextView(getDiceToolsActivity());
        layout.addView(resultsText);

        ScrollView scrollView = new ScrollView(getDiceToolsActivity());
        scrollView.addView(layout);
        return scrollView;
    }

    @Override
    public void onStart() {
        super.onStart();
        getZalbeRiaActivity().setupActionBar("Dice Tools", true);
    }

    /**
     * For example, start with 10 dice: if 6 pass the first roll, the line reads 6 of 10 passed and
     * 6 dice go to the second roll; 2 passes there give 2 of 6. Once passes reach 0, every later
     * roll reports 0 of 0. An empty roll list leaves the text empty.
     */
    public void roll() {
        DecimalFormatter rollManager = getDiceToolsActivity().getDiceRollManager();
        int dice = getDiceToolsActivity().getStartingDice();
        StringBuilder results = new StringBuilder();
        for (DiceRoll roll : rollManager.getRolls()) {
            int passes = 0;
            for (int i = 0; i < dice; i++) {
                // Each die is rolled once, and rollPasses decides on that single result.
                if (roll.rollPasses(roll.roll())) {
                    passes++;
                }
            }
            results.append(rollManager.getRollName(roll)).append(" (").append(rollManager.getRollDescription(roll))
                    .append("): ").append(passes).append(" of ").append(dice).append(" passed\n");
            // Only the passing dice carry into the next roll, so the count can only stay the same
            // or fall.
            dice = passes;
        }
        resultsText.setText(results.toString());
    }
}
