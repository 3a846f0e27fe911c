/*
 * Builds a roster from the tiny data set in a temporary folder and renders it twice through
 * TemplateRenderer: as plain text with the email preset and no stylesheet, then as an HTML
 * document with the bundled roster stylesheet. It checks fragments of each output for headings,
 * costs, profiles, rules and category statistics.
 */
package app.datafile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.catalogue.RosterEngine;
import app.datasource.TinyData;
import net.zalberia.engine.constants.RenderConstants.RosterRenderPreset;

/**
 * A roster rendered with a plain text preset and with the HTML document preset, with the
 * stylesheet the app embeds.
 */
public class TemplateRendererTest {

	/**
	 * JUnit creates this folder before each test and deletes it afterwards, so every run gets
	 * fresh data files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void rendersTextAndHtmlPresets() throws Exception {
		RosterEngine engine = TinyData.buildRoster(TinyData.dataSourceWithData(folder.getRoot()));

		// A null stylesheet is passed because the text preset has no styles to embed.
		String text = TemplateRenderer.renderRoster(engine, null, RosterRenderPreset.EMAIL.getRenderSettings());
		assertTrue(text, text.contains("++ Patrol (Tiny Army) [50 pts] ++"));
		assertTrue(text, text.contains("Captain [50 pts]"));
		assertTrue(text, text.contains("Total: [50 pts]"));
		// The email preset renders no profiles.
		assertFalse(text, text.contains("WS"));

		String css = DataFileIo.loadResourceText("/net/zalberia/res/css/roster_html.css");
		String html = TemplateRenderer.renderRoster(engine, css, RosterRenderPreset.HTML_DOCUMENT.getRenderSettings());
		// The stylesheet must appear verbatim right after an opening style tag and a newline, so
		// any change to how the CSS is inserted breaks this check.
		assertTrue(html, html.contains("<style>\n" + css));
		assertTrue(html, html.contains("<h1>My Patrol (Tiny Game) <span class=\"costs\">[50 pts]</span></h1>"));
		assertTrue(html, html.contains("<span class=\"name\">Captain</span> <span class=\"costs\">[50 pts]</span>"));
		assertTrue(html, html.contains("<tr><th>Unit</th><th>M</th><th>WS</th></tr>"));
		assertTrue(html, html.contains("<tr><td>Captain</td><td>6\"</td><td>2+</td></tr>"));
		assertTrue(html, html.contains("<dt>Brave</dt><dd>Never flees.</dd>"));
		// Statistics give each count's share of the roster's count.
		assertTrue(html, html.contains("<tr><th>Patrol</th><td>1 (100%) [50 pts (100%)]</td>"));
		// A category with no selections still gets a row; its share is 0% and it has no points
		// part.
		assertTrue(html, html.contains("<tr><th>Uncategorised</th><td>0 (0%)</td>"));
	}
}
