package app.datasource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

import app.catalogue.RosterEngine;
import app.datafile.ConsolePrinter;
import app.roster.PerformanceStats;
import app.roster.RosterLoader;
import app.roster.RosterManager;
import app.settings2.Platform;
import net.zalberia.model.data.Catalogue;
import net.zalberia.model.data.GameSystem;
import net.zalberia.model.roster.Force;
import net.zalberia.model.roster.Selection;

/**
 * The tiny data set of src/test/resources/data/Tiny (a game system and a catalogue with one
 * Captain, 50 pts, with a profile and a rule), and the app's folders and engine built on it.
 */
public class TinyData {

	public static byte[] resource(String name) throws IOException {
		// getResourceAsStream returns null for a missing name.
		try (InputStream in = TinyData.class.getResourceAsStream("/data/Tiny/" + name)) {
			return IOUtils.toByteArray(in);
		}
	}

	public static byte[] zip(String entryName, byte[] content) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The zip is only complete once the stream is closed, so the bytes are taken after the try
		// block.
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			// One entry, named entryName, holding the content.
			zip.putNextEntry(new ZipEntry(entryName));
			zip.write(content);
		}
		return out.toByteArray();
	}

	/**
	 * The data source on root/data, root/settings and root/rosters, as ZalbeRiaApplication makes it.
	 */
	public static LocalDataRepository dataSource(File root) {
		// Data, settings and rosters are three sibling folders under root.
		return new LocalDataRepository(new File(root, "data").getPath(), new File(root, "settings").getPath(),
				new File(root, "rosters").getPath());
	}

	/**
	 * Copies the plain game system and catalogue to root/data/Tiny and opens the data source.
	 */
	public static LocalDataRepository dataSourceWithData(File root) throws IOException {
		File tiny = new File(root, "data/Tiny");
		tiny.mkdirs();
		// The plain, unzipped files; Files.write creates or overwrites them.
		Files.write(new File(tiny, "tiny.gst").toPath(), resource("tiny.gst"));
		Files.write(new File(tiny, "tiny.cat").toPath(), resource("tiny.cat"));
		return dataSource(root);
	}

	/**
	 * A new roster "My Patrol" with a Patrol force holding one Captain, made the way the new-roster
	 * screen and ZalbeRiaActivity.createRosterData make it.
	 */
	public static RosterEngine buildRoster(LocalDataRepository dataSource) throws Exception {
		GameSystem gameSystem = dataSource.loadGameSystemById("tiny-gs", true);
		Map<String, Catalogue> catalogues = dataSource.loadCataloguesFor(gameSystem, true);
		RosterManager wizard = new RosterManager(true);
		wizard.setGameSystem(gameSystem, catalogues);
		wizard.getRoster().setName("My Patrol");
		wizard.setSelectedCatalogue(catalogues.get("tiny-cat"));
		wizard.setSelectedEntry(wizard.findAvailableEntry("patrol"));
		wizard.addForce();

		RosterLoader loader = new RosterLoader();
		loader.loadFrom(wizard);
		// The wizard's game system and each force's catalogue are replaced by ones loaded again
		// from their files, and each force starts with no selections.
		loader.setGameSystem(dataSource.loadGameSystem(gameSystem.getFilePath()));
		for (Force force : RosterManager.flattenForces(loader.getRoster())) {
			loader.getCatalogues().put(force, dataSource.reloadCatalogue(loader.getCatalogues().get(force)));
			loader.getSelections().put(force, new ArrayList<Selection>());
		}

		RosterEngine engine = new RosterEngine(2, false, Platform.ANDROID, new ConsolePrinter(), new PerformanceStats());
		engine.setRoster(loader.getRoster(), loader.getGameSystem(), loader.getCatalogues(),
				loader.getLinkedCatalogues(), loader.getSelections(), true);
		Force force = engine.getRoster().getForces().get(0);
		// One Captain, so the roster totals 50 pts.
		engine.selectRootEntry(engine.getCatalogueManagerForForce(force).findSelectionEntry("captain"));
		return engine;
	}
}
