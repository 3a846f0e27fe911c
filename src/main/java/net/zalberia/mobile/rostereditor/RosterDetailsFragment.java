/*
 * Edits the roster name, custom notes and cost limits of the roster held by the hosting edit
 * activity, writing each change back through a text watcher as the user types. onViewCreated fills
 * the name and notes fields once. onResume sets the title and tab strip and rebuilds the
 * cost-limit rows each time the page is shown. The done menu item hands control to the activity's
 * done().
 */
package net.zalberia.mobile.rostereditor;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import app.roster.RosterTextUtils;

import net.zalberia.model.data.CostType;

public class RosterDetailsFragment extends ZalbeRiaFragment {

    /**
     * Adds one limit row per non-hidden cost type, but only when the activity's force manager has
     * cost limits enabled. The list is cleared first because this runs on every resume and would
     * otherwise stack duplicate rows.
     */
    private void addCostLimitFields() {
        if (!getEditRosterActivity().getRosterForceManager().isCostLimitsEnabled()) {
            return;
        }

        LinearLayout limitsList = (LinearLayout) getView().findViewById(R.id.roster_limits_list);
        limitsList.removeAllViews();
        List<CostType> costTypes = getEditRosterActivity().getAvailableCostTypes();

        for (final CostType costType : costTypes) {
            if (costType.isHidden()) {
                continue;
            }

            View row = getLayoutInflater().inflate(R.layout.dialog_roster_details, null);

            limitsList.addView(row);

            double limit = getEditRosterActivity().getCostLimitValue(costType);

            TextInputLayout inputLayout = (TextInputLayout) row.findViewById(R.id.inputLayout);
            inputLayout.setHint(costType.getName() + " limit (-1 for no limit)");

            EditText limitField = (EditText) row.findViewById(R.id.roster_limit_field);
            limitField.setHint(costType.getName());
            // The field is filled before the watcher is attached, so showing the stored limit does
            // not write it back.
            limitField.setText(RosterTextUtils.formatNumber(limit));
            limitField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String newValue = editable.toString();
                    // Text that is not a decimal string, including an empty field, becomes -1. For
                    // example, "250" stores 250 and "abc" stores -1.
                    double value = (RosterTextUtils.isDecimalString(newValue)) ? Double.parseDouble(newValue) : -1;
                    // Any negative limit means no limit.
                    if (value < 0) {
                        value = -1;
                    }
                    getEditRosterActivity().setCostLimitValue(costType, value);
                }
            });
        }
    }

    public static RosterDetailsFragment newInstance() {
        return new RosterDetailsFragment();
    }

    public BaseEditRosterActivity getEditRosterActivity() {
        return (BaseEditRosterActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.action_menu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_roster_details_page, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Other items return false so that other handlers can process them.
        if (menuItem.getItemId() == R.id.menu_item_done) {
            getEditRosterActivity().done();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionBar = getZalbeRiaActivity().getSupportActionBar();
        if (actionBar != null) {
            // The title depends only on whether the host is a NewRosterActivity.
            if (getZalbeRiaActivity() instanceof NewRosterActivity) {
                actionBar.setTitle("Create Roster");
            } else {
                actionBar.setTitle("Edit Roster");
            }
        }

        getEditRosterActivity().showTabStrip(BaseEditRosterActivity.Tab.DETAILS_TAB);

        // The rows are rebuilt here rather than in onViewCreated, so the enabled flag, cost types
        // and stored limits are reread each time the page is shown.
        addCostLimitFields();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EditText rosterNameField = (EditText) view.findViewById(R.id.roster_name_field);
        rosterNameField.setText(getEditRosterActivity().getRosterName());
        rosterNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Text changes can arrive after the fragment is detached, when getActivity no
                // longer returns the edit activity; they are ignored then.
                if (!isAdded()) {
                    return;
                }
                getEditRosterActivity().setRosterName(editable.toString());
            }
        });

        EditText customNotesField = (EditText) view.findViewById(R.id.custom_notes_field);
        // Without a supporter pass, the field shows a notice, is disabled and gets no watcher, so
        // the notice is never saved as the roster's notes.
        if (!getZalbeRiaActivity().hasValidSupporterPass()) {
            customNotesField.setText("Notes only available in ZalbeRia Pro");
            customNotesField.setTextColor(
                    ContextCompat.getColor(getZalbeRiaActivity(), R.color.secondaryTextColour));
            customNotesField.setEnabled(false);
        } else {
            // As with the limits, the text is set before the watcher is attached, so loading the
            // notes does not write them back.
            customNotesField.setText(getEditRosterActivity().getRosterCustomNotes());
            customNotesField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    getEditRosterActivity().setRosterCustomNotes(editable.toString());
                }
            });
        }
    }
}
