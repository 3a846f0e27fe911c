/*
 * Checks LocalDataRepository against real files in a temporary folder: each test writes the Tiny
 * resources (plain, zipped or altered) into root/data, opens the repository through TinyData, and
 * asserts what it lists, loads, rewrites, backs up, saves, exports or imports. The flat entries
 * from the bulk loads are turned into full objects by a second call that takes the flat entry or
 * its file path. The import test runs a local HTTP server that answers from an in-memory map of
 * paths to bytes, so no network is needed.
 */
package app.datasource;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import app.catalogue.RosterEngine;
import app.datafile.FileNames;
import app.roster.RosterException;
import net.zalberia.model.config.Repository;
import net.zalberia.model.data.BaseRootEntry;
import net.zalberia.model.data.Catalogue;
import net.zalberia.model.data.GameSystem;
import net.zalberia.model.roster.Force;
import net.zalberia.model.roster.Roster;
import net.zalberia.model.roster.Selection;

/**
 * Loading, saving and importing data through the local data source as the app creates it.
 */
public class LocalDataRepositoryTest {

	/**
	 * The rule gives each test a fresh root that is deleted afterwards, so data files, backups,
	 * rosters and settings never carry over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A zipped game system and a plain catalogue are listed and loaded; a broken file is
	 * reported as an error entry, and (being corrupt) moved to backups, after which the rest loads.
	 */
	@Test
	public void loadsPlainAndZippedDataAndReportsBrokenFile() throws Exception {
		File tiny = new File(folder.getRoot(), "data/Tiny");
		File other = new File(folder.getRoot(), "data/Other");
		tiny.mkdirs();
		other.mkdirs();
		// The game system goes in zipped as .gstz, with its single entry named tiny.gst, while the
		// catalogue stays plain, so both file forms are read in one load.
		Files.write(new File(tiny, "tiny.gstz").toPath(), TinyData.zip("tiny.gst", TinyData.resource("tiny.gst")));
		Files.write(new File(tiny, "tiny.cat").toPath(), TinyData.resource("tiny.cat"));
		// The XML stops inside an unclosed tag, so parsing this file must fail.
		Files.write(new File(other, "broken.gst").toPath(), "<gameSystem id=\"x\"".getBytes(UTF_8));
		LocalDataRepository dataSource = TinyData.dataSource(folder.getRoot());
		// Listing does not parse anything: the two Tiny files plus the broken one make 3.
		assertEquals(3, dataSource.listDataFiles().size());

		try {
			// The first load must throw; fail() catches the case where it returns instead, and the
			// exception carries one entry, naming the broken file.
			dataSource.loadAllData(true);
			fail();
		} catch (RosterException e) {
			assertEquals(1, e.getEntries().size());
			assertTrue(e.getEntries().get(0).getMessage().contains("broken.gst"));
		}
		// After that failure the broken file is gone from Other and exactly one file sits in
		// Other/backups, which is why the second load succeeds.
		assertFalse(new File(other, "broken.gst").exists());
		assertEquals(1, new File(other, "backups").list().length);

		Map<String, BaseRootEntry> data = dataSource.loadAllData(true);
		assertEquals(2, data.size());
		GameSystem flat = (GameSystem) data.get("tiny-gs");
		// Bulk loading gives flat entries that still carry force entries, while loadGameSystem by
		// path gives the full game system with its profile types.
		assertTrue(flat.isFlat());
		assertEquals("Patrol", flat.getForceEntries().get(0).getName());
		GameSystem gameSystem = dataSource.loadGameSystem(flat.getFilePath());
		assertFalse(gameSystem.isFlat());
		assertEquals("Unit", gameSystem.getProfileTypes().get(0).getName());
		Catalogue catalogue = dataSource.reloadCatalogue((Catalogue) data.get("tiny-cat"));
		assertEquals("Captain", catalogue.getSelectionEntries().get(0).getName());
	}

	/**
	 * A data file of an older data version is backed up, and rewritten with the current version
	 * when it is read.
	 */
	@Test
	public void upgradesOlderDataFileOnRead() throws Exception {
		LocalDataRepository dataSource = TinyData.dataSourceWithData(folder.getRoot());
		File catalogueFile = new File(dataSource.getDataDir(), "Tiny/tiny.cat");
		// The version text must match the resource exactly; if it did not, replace would change
		// nothing, and the backup count below would fail.
		String old = new String(TinyData.resource("tiny.cat"), UTF_8).replace("zalbeRiaVersion=\"2.03\"",
				"zalbeRiaVersion=\"2.01\"");
		Files.write(catalogueFile.toPath(), old.getBytes(UTF_8));

		Catalogue catalogue = dataSource.loadCatalogue(catalogueFile.getPath());
		assertEquals("2.03", catalogue.getZalbeRiaVersion());
		// The whole file must equal the old text with only the version set back, so the upgrade
		// rewrites nothing else.
		assertEquals(old.replace("2.01", "2.03"), new String(Files.readAllBytes(catalogueFile.toPath()), UTF_8));
		assertEquals(1, new File(dataSource.getDataDir(), "Tiny/backups").list().length);
	}

	/**
	 * A roster saved as .rosz (zipped) is listed flat and loads back with the same force,
	 * selection and costs.
	 */
	@Test
	public void savesRosterAsRoszAndLoadsItBack() throws Exception {
		LocalDataRepository dataSource = TinyData.dataSourceWithData(folder.getRoot());
		RosterEngine engine = TinyData.buildRoster(dataSource);
		Roster roster = engine.getRoster();
		// The file starting with "PK", the zip header signature, shows that this name and
		// saveRosterTo produce the zipped form.
		File file = new File(dataSource.getRosterDir(), FileNames.rosterFileName(roster, true));
		dataSource.saveRosterTo(roster, file.getPath());

		byte[] bytes = Files.readAllBytes(file.toPath());
		assertEquals("PK", new String(bytes, 0, 2, UTF_8));
		// The flat roster list keeps name, costs and forces but leaves the forces without
		// selections; only loadRosterEntry below reads them.
		List<Roster> rosters = dataSource.loadAllRosters(true);
		assertEquals(1, rosters.size());
		assertTrue(rosters.get(0).isFlat());
		assertEquals("My Patrol", rosters.get(0).getName());
		assertEquals(50d, rosters.get(0).getCosts().get(0).getValue(), 0.001);
		assertEquals("Patrol", rosters.get(0).getForces().get(0).getName());
		assertTrue(rosters.get(0).getForces().get(0).getSelections().isEmpty());

		Roster loaded = dataSource.loadRosterEntry(rosters.get(0).getFilePath());
		assertEquals(1, loaded.getForces().size());
		Force force = loaded.getForces().get(0);
		assertEquals("Patrol", force.getName());
		assertEquals(1, force.getSelections().size());
		Selection captain = force.getSelections().get(0);
		assertEquals("Captain", captain.getName());
		assertEquals(50d, captain.getCosts().get(0).getValue(), 0.001);
		assertEquals("Captain", captain.getProfiles().get(0).getName());
		assertEquals(50d, loaded.getCosts().get(0).getValue(), 0.001);
	}

	/**
	 * A repository bundle (.bsr) exported from one data folder imports into another.
	 */
	@Test
	public void exportsAndImportsRepositoryBundle() throws Exception {
		// Source and target use separate folders, a and b, so the target can only get the data
		// through the bundle.
		LocalDataRepository source = TinyData.dataSourceWithData(folder.newFolder("a"));
		ByteArrayInputStream bundle = source.exportRepositoryBundle(false);
		LocalDataRepository target = TinyData.dataSource(folder.newFolder("b"));
		target.importStream(bundle, "Tiny.bsr", false);

		Map<String, BaseRootEntry> data = target.loadAllData(true);
		assertEquals(2, data.size());
		// The imported catalogue is expected zipped, as .catz, in a "Tiny Game" folder rather than
		// in Tiny.
		assertTrue(data.get("tiny-cat").getFilePath().endsWith("Tiny Game" + File.separator + "tiny.catz"));
	}

	/**
	 * An index and its files served over HTTP are imported into the data folder; a
	 * repository offering a lower revision of the game system leaves the file alone.
	 */
	@Test
	public void importsFromHttpAndKeepsHigherRevision() throws Exception {
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		Map<String, byte[]> files = new HashMap<>();
		files.put("/index.xml", ("<dataIndex name=\"Tiny\"><dataIndexEntries>"
				+ "<dataIndexEntry filePath=\"tiny.cat\" dataType=\"catalogue\" dataId=\"tiny-cat\" dataRevision=\"1\"/>"
				+ "<dataIndexEntry filePath=\"tiny.gst\" dataType=\"gamesystem\" dataId=\"tiny-gs\" dataRevision=\"2\"/>"
				+ "</dataIndexEntries></dataIndex>").getBytes(UTF_8));
		// The served game system is raised to revision 2 by text replacement, matching the
		// revision the index gives it.
		files.put("/tiny.gst", new String(TinyData.resource("tiny.gst"), UTF_8)
				.replace("revision=\"1\"", "revision=\"2\"").getBytes(UTF_8));
		files.put("/tiny.cat", TinyData.resource("tiny.cat"));
		files.put("/old.gst", TinyData.resource("tiny.gst"));
		// This repository offers the game system at revision 1, pointing at the unmodified copy in
		// old.gst.
		files.put("/repository.xml", ("<repository name=\"Tiny\" indexUrl=\"" + base + "index.xml\"><repositoryFiles>"
				+ "<repositoryFile id=\"tiny-gs\" name=\"Tiny Game\" type=\"gameSystem\" revision=\"1\""
				+ " zalbeRiaVersion=\"2.03\" fileUrl=\"" + base + "old.gst\"/>"
				+ "</repositoryFiles></repository>").getBytes(UTF_8));
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// Paths not in the map get 404 with length -1, meaning no body; close() ends each
			// exchange.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			LocalDataRepository dataSource = TinyData.dataSource(folder.getRoot());
			// Importing from the index must save both files zipped under "Tiny Game" and remember
			// the index URL in the repository config.
			dataSource.importUrl(base + "index.xml");
			File gameSystemFile = new File(dataSource.getDataDir(), "Tiny Game/tiny.gstz");
			assertTrue(gameSystemFile.isFile());
			assertTrue(new File(dataSource.getDataDir(), "Tiny Game/tiny.catz").isFile());
			assertEquals(2, dataSource.loadAllData(true).size());
			assertTrue(dataSource.getRepositoryConfig().getDataIndexUrls().contains(base + "index.xml"));

			// The bytes are kept so that, after the lower-revision repository is imported, the
			// test can prove the file was left untouched and still holds revision 2.
			byte[] before = Files.readAllBytes(gameSystemFile.toPath());
			Repository repository = new Repository();
			repository.setRepositoryUrl(base + "repository.xml");
			dataSource.importRepository(repository, dataSource.loadAllData(true), false);
			assertArrayEquals(before, Files.readAllBytes(gameSystemFile.toPath()));
			assertEquals(2, dataSource.loadGameSystemById("tiny-gs", true).getRevision());
			// The repository object passed in gets its name filled from the fetched
			// repository.xml.
			assertEquals("Tiny", repository.getName());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
