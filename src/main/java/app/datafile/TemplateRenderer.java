/*
 * Renders a roster or a single selection to text with StringTemplate. Both public methods build a
 * RenderRoster from the engine and settings, then call renderTemplate, which loads the group file
 * named by the output format options from the classpath template folder. The template name decides
 * which model object is passed in, and the selector CSS is always bound as "style".
 */
package app.datafile;

import java.net.URL;

import net.zalberia.engine.constants.RenderConstants;
import net.zalberia.model.render.RenderRoster;
import net.zalberia.model.render.RenderSelection;
import net.zalberia.model.render.RenderSettings;
import net.zalberia.model.roster.Selection;

import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroup;
import org.stringtemplate.v4.STGroupFile;
import org.stringtemplate.v4.StringRenderer;

import app.catalogue.RosterEngine;

public class TemplateRenderer
{
	/**
	 * Only the "selection" template receives the selection; every other template name receives the
	 * roster, so selection may be null for "full".
	 */
	private static String renderTemplate(final RenderRoster roster, final RenderSelection selection,
										 final RenderConstants.OutputFormatOptions outputFormatOptions,
										 final String templateName, final String selectorCss)
	{
		final String fileName = outputFormatOptions.getFileName();
		final URL templateUrl = TemplateRenderer.class.getResource("/net/zalberia/res/template/" + fileName);

		// Templates use '$' as both start and stop delimiter and are read as UTF-8.
		STGroup stg = new STGroupFile(templateUrl, "UTF-8", '$', '$');
		stg.registerRenderer(String.class, new StringRenderer());

		ST st = stg.getInstanceOf(templateName);

		if (templateName.equals("selection"))
		{
			st.add("selection", selection);
		}
		else
		{
			st.add("roster", roster);
		}

		st.add("style", selectorCss);

		return st.render();
	}

	public static String renderRoster(final RosterEngine rosterEngine, final String selectorCss,
									  final RenderSettings renderSettings)
	{
		final RenderRoster roster = new RenderRoster(rosterEngine, renderSettings);

		return renderTemplate(roster, null, renderSettings.getOutputFormatOptions(), "full", selectorCss);
	}

	public static String renderSelection(final RosterEngine engine, final Selection selection, final String selectorCss,
										 final RenderSettings s)
	{
		final RenderRoster roster = new RenderRoster(engine, s);

		// The selection wraps the same roster object created above, so both refer to one render
		// model.
		return renderTemplate(roster, new RenderSelection(roster, selection, true), s.getOutputFormatOptions(), "selection", selectorCss);
	}
}
