/*
 * Lets the user choose how a roster is rendered. Each time the fragment resumes with a loaded
 * roster, setUpViews binds one spinner per render-option enum and two checkboxes to the activity's
 * RenderSettings. saveRenderSettings copies the chosen values back and persists them, both on
 * pause and from the save menu item, which then asks the activity to render again. The advanced
 * checkbox is stored in shared preferences and controls whether five of the option rows are shown.
 */
package net.zalberia.mobile.rostereditor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import net.zalberia.engine.constants.RenderConstants;
import net.zalberia.model.render.RenderSettings;

import util.AppUtils;

public class ViewOptionsFragment extends ZalbeRiaFragment {

	/**
	 * Assigned only in setUpViews, so these stay null if it never gets past its early returns.
	 */
	private Spinner formatSpinner, lengthSpinner, forcesSpinner, pointsSpinner, categoriesSpinner;
	private Spinner indentSpinner, headerFooterSpinner;
	private View referencesRow, forcesRow, categoriesRow, indentRow, formatRow, headerFooterRow;
	private Spinner profilesSpinner, rulesSpinner, customNamesSpinner;
	private CheckBox referencesCheckBox, advancedCheckBox;

	public static ViewOptionsFragment newInstance() {
		return new ViewOptionsFragment();
	}

	public ViewRosterActivity getViewRosterActivity() {
		return (ViewRosterActivity) getActivity();
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.save_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_view_options, container, false);
	}

	/**
	 * Settings are written before renderRosterAsync is called, so the new render uses them.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_save:
				saveRenderSettings();
				getViewRosterActivity().renderRosterAsync();
				return true;
		}
		return false;
	}

	/**
	 * A null formatSpinner means setUpViews never bound the views, so there is nothing to save.
	 */
	@Override public void onPause() {
		super.onPause();
		if (null != formatSpinner) {
			saveRenderSettings();
		}
	}

	@Override public void onResume() {
		super.onResume();

		// Without a loaded roster no views are bound and the action bar is left unchanged.
		if (!getRosterManager().isLoaded()) {
			return;
		}

		getZalbeRiaActivity().setupActionBar("Customize Output", false);

		setUpViews();
	}

	/**
	 * Shows or hides the references, format, forces, header/footer and indent rows together; other
	 * rows are not touched here.
	 */
	private void updateAdvancedVisibility() {
		int visibility = advancedCheckBox.isChecked() ? View.VISIBLE : View.GONE;
		referencesRow.setVisibility(visibility);
		formatRow.setVisibility(visibility);
		forcesRow.setVisibility(visibility);
		headerFooterRow.setVisibility(visibility);
		indentRow.setVisibility(visibility);
	}

	/**
	 * Returns without saving when the activity has no settings object.
	 */
	private void saveRenderSettings() {
		RenderSettings renderSettings = getViewRosterActivity().getRenderSettings();

		if (null == renderSettings) {
			return;
		}

		// Each cast relies on that spinner's adapter having been built in setUpViews from the
		// values of the matching enum.
		renderSettings.setOutputFormatOptions((RenderConstants.OutputFormatOptions) formatSpinner.getSelectedItem());
		renderSettings.setHeaderFooterRenderOptions((RenderConstants.HeaderFooterRenderOptions) headerFooterSpinner.getSelectedItem());
		renderSettings.setVerbosityRenderOptions((RenderConstants.VerbosityRenderOptions) lengthSpinner.getSelectedItem());
		renderSettings.setForceLayoutRenderOptions((RenderConstants.ForceLayoutRenderOptions) forcesSpinner.getSelectedItem());
		renderSettings.setCostRenderOptions((RenderConstants.CostRenderOptions) pointsSpinner.getSelectedItem());
		renderSettings.setProfileRenderOptions((RenderConstants.ProfileRenderOptions) profilesSpinner.getSelectedItem());
		renderSettings.setRuleRenderOptions((RenderConstants.RuleRenderOptions) rulesSpinner.getSelectedItem());
		renderSettings.setCustomNameRenderOptions((RenderConstants.CustomNameRenderOptions) customNamesSpinner.getSelectedItem());
		renderSettings.setCategoryRenderOptions((RenderConstants.CategoryRenderOptions) categoriesSpinner.getSelectedItem());
		renderSettings.setIndentationRenderOptions((RenderConstants.IndentationRenderOptions) indentSpinner.getSelectedItem());
		renderSettings.setRenderReferences(referencesCheckBox.isChecked());
		// Statistics are always written as off; this screen offers no control for them.
		renderSettings.setRenderStatistics(false);
		renderSettings.saveSettings();
	}

	/**
	 * Each option goes through the same steps: find the view, set its prompt, give it an adapter
	 * over the enum's values(), then select the current setting by ordinal. Since values() is in
	 * declaration order, the ordinal is the position; a setting with ordinal 2 selects the third
	 * entry.
	 */
	private void setUpViews() {
		View view = getView();
		RenderSettings renderSettings = getViewRosterActivity().getRenderSettings();
		if (null == renderSettings) {
			// Returns before any view lookup when there are no settings, leaving the fields as
			// they were.
			return;
		}

		formatRow = view.findViewById(R.id.format_row);

		formatSpinner = (Spinner) view.findViewById(R.id.format_spinner);
		formatSpinner.setPrompt("Format");
		formatSpinner.setAdapter(new AppUtils.EnumSpinnerAdapter(getZalbeRiaActivity(), RenderConstants.OutputFormatOptions.values()));
		// The second argument to setSelection asks the spinner to animate the change.
		formatSpinner.setSelection(renderSettings.getOutputFormatOptions().ordinal(), true);

		lengthSpinner = (Spinner) view.findViewById(R.id.length_spinner);
		lengthSpinner.setPrompt("Length");
		lengthSpinner.setAdapter(new AppUtils.EnumSpinnerAdapter(getZalbeRiaActivity(), RenderConstants.VerbosityRenderOptions.values()));
		lengthSpinner.setSelection(renderSettings.getVerbosityRenderOptions().ordinal(), true);

		forcesRow = view.findViewById(R.id.forces_row);

		forcesSpinner = (Spinner) view.findViewById(R.id.forces_spinner);
		forcesSpinner.setPrompt("Forces");
		forcesSpinner.setAdapter(new AppUtils.EnumSpinnerAdapter(getZalbeRiaActivity(), RenderConstants.ForceLayoutRenderOptions.values()));
		forcesSpinner.setSelection(renderSettings.getForceLayoutRenderOptions().ordinal(), true);

		pointsSpinner = (Spinner) view.findViewById(R.id.points_spinner);
		pointsSpinner.setPrompt("Points");
		pointsSpinner.setAdapter(new AppUtils.EnumSpinnerAdapter(getZalbeRiaActivity(), RenderConstants.CostRenderOptions.values()));
		pointsSpinner.setSelection(renderSettings.getCostRenderOptions().ordinal(), true);

		categoriesRow = view.findViewById(R.id.categories_row);

		categoriesSpinner = (Spinner) view.findViewById(R.id.categories_spinner);
		categoriesSpinner.setPrompt("Categories");
		categoriesSpinner.setAdapter(new AppUtils.EnumSpinnerAdapter(getZalbeRiaActivity(), RenderConstants.CategoryRenderOptions.values()));
		categoriesSpinner.setSelection(renderSettings.getCategoryRenderOptions().ordinal(), true);

		profilesSpinner = (Spinner) view.findViewById(R.id.profiles_spinner);
		profilesSpinner.setPrompt("Profiles");
		profilesSpinner.setAdapter(new AppUtils.EnumSpinnerAdapter(getZalbeRiaActivity(), RenderConstants.ProfileRenderOptions.values()));
		profilesSpinner.setSelection(renderSettings.getProfileRenderOptions().ordinal(), true);

		rulesSpinner = (Spinner) view.findViewById(R.id.rules_spinner);
		rulesSpinner.setPrompt("Rules");
		rulesSpinner.setAdapter(new AppUtils.EnumSpinnerAdapter(getZalbeRiaActivity(), RenderConstants.RuleRenderOptions.values()));
		rulesSpinner.setSelection(renderSettings.getRuleRenderOptions().ordinal(), true);

		customNamesSpinner = (Spinner) view.findViewById(R.id.custom_names_spinner);
		customNamesSpinner.setPrompt("Custom names");
		customNamesSpinner.setAdapter(new AppUtils.EnumSpinnerAdapter(getZalbeRiaActivity(), RenderConstants.CustomNameRenderOptions.values()));
		customNamesSpinner.setSelection(renderSettings.getCustomNameRenderOptions().ordinal(), true);

		indentRow = view.findViewById(R.id.indent_row);

		indentSpinner = (Spinner) view.findViewById(R.id.indent_spinner);
		indentSpinner.setPrompt("Indent");
		indentSpinner.setAdapter(new AppUtils.EnumSpinnerAdapter(getZalbeRiaActivity(), RenderConstants.IndentationRenderOptions.values()));
		indentSpinner.setSelection(renderSettings.getIndentationRenderOptions().ordinal(), true);

		headerFooterRow = view.findViewById(R.id.headerfooter_row);

		headerFooterSpinner = (Spinner) view.findViewById(R.id.headerfooter_spinner);
		headerFooterSpinner.setPrompt("Header / Footer");
		headerFooterSpinner.setAdapter(new AppUtils.EnumSpinnerAdapter(getZalbeRiaActivity(), RenderConstants.HeaderFooterRenderOptions.values()));
		headerFooterSpinner.setSelection(renderSettings.getHeaderFooterRenderOptions().ordinal(), true);

		referencesRow = view.findViewById(R.id.references_row);

		referencesCheckBox = (CheckBox) view.findViewById(R.id.references_checkbox);
		referencesCheckBox.setChecked(renderSettings.isRenderReferences());

		// The advanced flag lives in the app's private shared preferences and defaults to false,
		// so the advanced rows start hidden.
		final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("zalberia-shared-preferences", Activity.MODE_PRIVATE);
		boolean advancedEnabled = sharedPreferences.getBoolean("view-roster-show-advanced-options", false);

		advancedCheckBox = (CheckBox) view.findViewById(R.id.advanced_checkbox);
		advancedCheckBox.setChecked(advancedEnabled);
		// Each tap writes the new state synchronously with commit and then updates the rows.
		advancedCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				sharedPreferences.edit().putBoolean("view-roster-show-advanced-options", advancedCheckBox.isChecked()).commit();
				updateAdvancedVisibility();
			}
		});

		// Applies the stored flag to the rows once at setup, because setChecked above does not
		// fire the click listener.
		updateAdvancedVisibility();
    }
}
