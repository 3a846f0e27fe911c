/*
 * Keeps the roster view's render settings in the app's private shared preferences. The constructor
 * first lets RenderSettings set its defaults, then reads each option id and the two flags under
 * its own key, using the current getter value as the fallback, and passes them all to setSettings.
 * saveSettings writes the same keys back from the current getters. The key strings are repeated in
 * both methods and must stay identical, or a choice is saved under one key and read back from
 * another.
 */
package display;

import android.content.Context;
import android.content.SharedPreferences;

import net.zalberia.model.render.RenderSettings;

/**
 * The render settings of the roster view. They are kept in the shared preferences, so the choices
 * made in the view options apply to every roster and survive a restart; an option never saved
 * keeps the default of RenderSettings.
 */
public class ViewRenderSettings extends RenderSettings
{
	/**
	 * Opened once in the constructor and reused by saveSettings, so reads and writes go to the
	 * same preference file.
	 */
	private final SharedPreferences preferences;
	
	public ViewRenderSettings(Context context)
	{
		// Must run before the preference reads: the getters used as fallbacks return what the
		// superclass constructor set, and that supplies the value for any key not yet in the file.
		super();
		this.preferences = context.getSharedPreferences("zalberia-shared-preferences", Context.MODE_PRIVATE);
		// The thirteen arguments follow a fixed order: eleven option ids, then the references flag
		// and the statistics flag. saveSettings writes the same keys, so the two lists must change
		// together.
		setSettings(
				preferences.getString("view-roster-target", getTargetRenderOptions().getId()),
				preferences.getString("view-roster-format", getOutputFormatOptions().getId()),
				preferences.getString("view-roster-header-footer", getHeaderFooterRenderOptions().getId()),
				preferences.getString("view-roster-verbosity", getVerbosityRenderOptions().getId()),
				preferences.getString("view-roster-force-layout", getForceLayoutRenderOptions().getId()),
				preferences.getString("view-roster-indentation", getIndentationRenderOptions().getId()),
				preferences.getString("view-roster-costs", getCostRenderOptions().getId()),
				preferences.getString("view-roster-categories", getCategoryRenderOptions().getId()),
				preferences.getString("view-roster-profiles", getProfileRenderOptions().getId()),
				preferences.getString("view-roster-rules", getRuleRenderOptions().getId()),
				preferences.getString("view-roster-custom-names", getCustomNameRenderOptions().getId()),
				preferences.getBoolean("view-roster-references", isRenderReferences()),
				preferences.getBoolean("view-roster-statistics", isRenderStatistics()));
	}
	
	@Override
	public void saveSettings()
	{
		// All thirteen values go into one editor, and commit writes them synchronously on the
		// calling thread.
		preferences.edit()
				.putString("view-roster-target", getTargetRenderOptions().getId())
				.putString("view-roster-format", getOutputFormatOptions().getId())
				.putString("view-roster-header-footer", getHeaderFooterRenderOptions().getId())
				.putString("view-roster-verbosity", getVerbosityRenderOptions().getId())
				.putString("view-roster-force-layout", getForceLayoutRenderOptions().getId())
				.putString("view-roster-indentation", getIndentationRenderOptions().getId())
				.putString("view-roster-costs", getCostRenderOptions().getId())
				.putString("view-roster-categories", getCategoryRenderOptions().getId())
				.putString("view-roster-profiles", getProfileRenderOptions().getId())
				.putString("view-roster-rules", getRuleRenderOptions().getId())
				.putString("view-roster-custom-names", getCustomNameRenderOptions().getId())
				.putBoolean("view-roster-references", isRenderReferences())
				.putBoolean("view-roster-statistics", isRenderStatistics())
				.commit();
	}
}
