/*
 * Shows the dice roll steps held by the host DiceToolsActivity's roll manager as a list, and lets
 * the user add and remove steps, change the starting dice count and open a step. Every change goes
 * through refresh. It has the activity re-apply the starting dice, rewrites the header text and
 * copies the manager's rolls into the rolls list that the anonymous adapter reads. A null is
 * appended to that copy, so the list ends with a loading row drawn by a second view type.
 * onViewCreated must run before refresh, since refresh needs the fragment's view and listView.
 */
package net.zalberia.mobile.rostereditor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.settings.DecimalFormatter;
import app.ui.widget.ItemRowView;
import app.ui.widget.NumberStepper;
import util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import net.zalberia.model.dicetools.DiceRoll;

public class DiceStepsFragment extends ZalbeRiaFragment {

    /**
     * Set in onViewCreated; refresh and onStop cast its adapter to BaseAdapter to notify it of
     * changes.
     */
    private ListView listView;
    /**
     * Adapter data: the manager's rolls in order plus a trailing null that marks the loading row,
     * so adapter position i matches the manager's roll index i.
     */
    private List<DiceRoll> rolls;

    /**
     * Fills one roll row and reuses convertView only when it is already an ItemRowView. The
     * loading row has its own view type, so a view recycled for a roll position comes from another
     * roll row.
     */
    private View buildRollView(View convertView, int position) {
        ItemRowView itemRowView =
                convertView instanceof ItemRowView
                ? (ItemRowView) convertView
                : new ItemRowView(getZalbeRiaActivity());

        final DecimalFormatter rollManager = getDiceToolsActivity().getDiceRollManager();
        DiceRoll roll = rollManager.getRoll(position);
        String title = rollManager.getRollName(roll);
        String description = rollManager.getRollDescription(roll);
        String passes = rollManager.formatNumber(roll.getCumulativeDice());

        // Odds are scaled to a percentage before formatting: cumulative odds of 0.25 give "25",
        // and the details read "N passes" with "25%" on a second line.
        String odds = rollManager.formatNumber(roll.getCumulativeOdds() * 100);
        String details = passes + " passes\n" + odds + "%";

        // Captures this row's roll; removing it and refreshing rebuilds the list, so every later
        // row moves up one position.
        View.OnClickListener onRemoveListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rollManager.removeRoll(roll);
                refresh();
            }
        };
        Drawable deleteIcon = ContextCompat.getDrawable(getDiceToolsActivity(), R.drawable.ic_delete_white_24dp);
        itemRowView.setContent(0, true, true, title,
                description, details, onRemoveListener, deleteIcon);

        itemRowView.applyColourScheme(ItemRowView.ColourScheme.DEFAULT, true);
        return itemRowView;

    }

    public static DiceStepsFragment newInstance() {
        DiceStepsFragment fragment = new DiceStepsFragment();
        return fragment;
    }

    /**
     * Casts the host activity, so the fragment works only inside a DiceToolsActivity; getActivity
     * returns null once the fragment is detached.
     */
    public DiceToolsActivity getDiceToolsActivity() {
        return (DiceToolsActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the menu_base items are not shown.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_base, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dice_steps, container,  false);
    }

    @Override
    public void onStart() {
        super.onStart();
        getZalbeRiaActivity().setupActionBar("Dice Tools", true);
        // Rebuilds the list each time the fragment becomes visible, including after onStop emptied
        // it.
        refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Empties the list while stopped; the refresh in onStart fills it again from the manager.
        rolls = new ArrayList<>();
        ListAdapter adapter = listView.getAdapter();
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final DecimalFormatter rollManager = getDiceToolsActivity().getDiceRollManager();

        // Starting Dice Text
        TextView startingDiceText = view.findViewById(R.id.starting_dice_text);
        startingDiceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStartingDiceNumberSpinnerDialog();
            }
        });

        // Add Button
        FloatingActionButton addButton = view.findViewById(R.id.add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button adds one step after the last; refresh then lists it.
                rollManager.addRoll();
                refresh();
            }
        });

        // List View
        rolls = new ArrayList<>();
        listView = view.findViewById(R.id.roll_list);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // Counts the trailing null, so three rolls give four rows.
                return rolls.size();
            }

            @Override
            public Object getItem(int i) {
                // Positions past the end map to null, the same as the trailing loading entry.
                if (i >= rolls.size()) {
                    return null;
                }
                return rolls.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public int getViewTypeCount() {
                // Two types keep loading views and ItemRowView rows in separate recycling pools.
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                // Type 0 is the loading row, type 1 a roll row.
                return getItem(position) == null ? 0 : 1;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                Object item = getItem(i);
                if (item == null) {
                    // A recycled view of type 0 is already a loading view, so it is returned as
                    // is.
                    if (view != null) {
                        return view;
                    }
                    LayoutInflater layoutInflater = getLayoutInflater();
                    return AppUtils.createLoadingView(layoutInflater, ItemRowView.RowSize.LARGE);
                } else {
                    return buildRollView(view, i);
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Ignores taps on the loading row.
                if (adapterView.getItemAtPosition(i) == null) {
                    return;
                }
                DiceToolsActivity diceToolsActivity = getDiceToolsActivity();
                // Uses the adapter position as the manager's roll index, which holds because rolls
                // copies getRolls in order.
                DiceRoll roll = rollManager.getRoll(i);
                diceToolsActivity.setCurrentDiceRoll(roll);
                diceToolsActivity.showDiceRollFragment();
            }
        });
    }

    public void refresh() {
        // The activity re-applies its startingDice to the manager before the rolls are read, so
        // the listed steps reflect the current count.
        getDiceToolsActivity().refresh();
        TextView startingDiceText = getView().findViewById(R.id.starting_dice_text);
        startingDiceText.setText(getDiceToolsActivity().getStartingDice() + "x Starting Dice");
        // A fresh list is built on each call and the null sentinel is added last, so it renders
        // after every roll; with no rolls, the list shows only the loading row.
        rolls = new ArrayList<>();
        rolls.addAll(getDiceToolsActivity().getDiceRollManager().getRolls());
        rolls.add(null);
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    public void showStartingDiceNumberSpinnerDialog() {
        final NumberStepper stepper = new NumberStepper(getDiceToolsActivity());
        stepper.setTitle("Starting Dice");
        stepper.setPadding(0, AppUtils.dpToPx(16), 0, 0);
        // The stepper starts at the current starting dice count.
        stepper.setRange(getDiceToolsActivity().getStartingDice(), 0, -1);
        AlertDialog.Builder builder = new AlertDialog.Builder(getDiceToolsActivity())
            .setView(stepper)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The new count reaches the manager only when refresh calls the activity's
                    // refresh.
                    getDiceToolsActivity().setStartingDice(stepper.getNumber());
                    refresh();
                }
            })
            .setNegativeButton("Cancel", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
