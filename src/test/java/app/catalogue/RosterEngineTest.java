package app.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.datafile.ConsolePrinter;
import app.datasource.LocalDataRepository;
import app.roster.PerformanceStats;
import app.roster.RosterLoader;
import app.roster.RosterManager;
import app.settings2.Platform;
import net.zalberia.model.data.Catalogue;
import net.zalberia.model.data.CatalogueLink;
import net.zalberia.model.data.ForceEntry;
import net.zalberia.model.data.GameSystem;
import net.zalberia.model.roster.Force;
import net.zalberia.model.roster.Selection;

/**
 * A new roster on a tiny game system, built and costed by the engine
 * as the app creates it. The catalogue allows at most 2 troopers (10 pts each) per force, 3 with
 * a leader (25 pts), who may cost at most half the roster.
 */
public class RosterEngineTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private RosterEngine engine;
    private Force force;

    /**
     * Loads the data folder, runs the new-roster wizard, the loader and the full reload as
     * ZalbeRiaActivity.createRosterData does, and hands the roster to the engine.
     */
    private void newRoster() throws Exception {
        File gameDir = new File(folder.newFolder("data"), "Tiny");
        gameDir.mkdirs();
        for (String name : new String[] {"tiny.gst", "tiny.cat"}) {
            try (InputStream in = getClass().getResourceAsStream("/engine/Tiny/" + name)) {
                Files.copy(in, new File(gameDir, name).toPath());
            }
        }
        LocalDataRepository dataSource = new LocalDataRepository(gameDir.getParent(),
                folder.newFolder("settings").getPath(), folder.newFolder("rosters").getPath());
        GameSystem gameSystem = dataSource.loadGameSystems(true).get("tiny-gs");
        Map<String, Catalogue> catalogues = dataSource.loadCataloguesFor(gameSystem, true);

        RosterManager wizard = new RosterManager(true);
        wizard.setGameSystem(gameSystem, catalogues);
        wizard.getRoster().setName("Patrol");
        wizard.setSelectedCatalogue(catalogues.get("tiny-cat"));
        wizard.setSelectedEntry(wizard.findAvailableEntry("patrol"));
        wizard.addForce();
        RosterLoader loader = new RosterLoader();
        loader.loadFrom(wizard);
        assertTrue(loader.isLoaded());
        loader.setGameSystem(dataSource.loadGameSystem(gameSystem.getFilePath()));
        for (Force force : RosterManager.flattenForces(loader.getRoster())) {
            loader.getCatalogues().put(force, dataSource.reloadCatalogue(loader.getCatalogues().get(force)));
            loader.getSelections().put(force, new ArrayList<Selection>());
        }

        engine = new RosterEngine(2, false, Platform.ANDROID, new ConsolePrinter(), new PerformanceStats());
        assertTrue(engine.setRoster(loader.getRoster(), loader.getGameSystem(), loader.getCatalogues(),
                loader.getLinkedCatalogues(), loader.getSelections(), true).isEmpty());
        force = engine.getRoster().getForces().get(0);
    }

    private List<Selection> select(String entryId) {
        return engine.selectRootEntry(engine.getCatalogueManagerForForce(force).findSelectionEntry(entryId));
    }

    private double rosterPoints() {
        return engine.getRoster().getCosts().get(0).getValue();
    }

    @Test
    public void newRosterCountsCostsAndValidates() throws Exception {
        newRoster();
        select("trooper");
        select("trooper");
        assertFalse(engine.hasValidationErrors());
        select("trooper");

        assertEquals(3, force.getSelections().size());
        assertEquals(30d, rosterPoints(), 0.001);
        assertTrue(engine.hasValidationErrors());
        assertTrue(engine.getValidationErrors().get(0).getMessage().contains("maximum 2"));

        engine.deselectEntry(force.getSelections().get(0));
        assertEquals(20d, rosterPoints(), 0.001);
        assertFalse(engine.hasValidationErrors());

        // The force keeps a full copy of its catalogue's publications.
        assertEquals("TR", force.getPublications().get(0).getShortName());
        assertEquals("Tiny Press", force.getPublications().get(0).getPublisher());
    }

    /** A conditional modifier: with a Leader in the force, the trooper maximum goes up to 3. */
    @Test
    public void conditionalModifierRaisesTheLimit() throws Exception {
        newRoster();
        select("trooper");
        select("trooper");
        select("trooper");
        assertTrue(engine.hasValidationErrors());

        select("leader");
        assertEquals(55d, rosterPoints(), 0.001);
        assertFalse(engine.hasValidationErrors());
    }

    /** A percentage limit: the Leader may cost at most 50% of the roster's points. */
    @Test
    public void percentageLimitFollowsTheRosterTotal() throws Exception {
        newRoster();
        select("leader");
        select("trooper");
        select("trooper");
        assertTrue(engine.hasValidationErrors());

        select("trooper");
        assertFalse(engine.hasValidationErrors());
    }

    /** Two catalogues that link each other, as allies do: picking one offers each force entry once. */
    @Test
    public void linkedCataloguesOfferEachForceOnce() {
        Catalogue army = new Catalogue(true);
        Catalogue allies = new Catalogue(true);
        ForceEntry patrol = new ForceEntry(true);
        army.getForceEntries().add(patrol);
        for (Catalogue[] pair : new Catalogue[][] {{army, allies}, {allies, army}}) {
            CatalogueLink link = new CatalogueLink(true);
            link.setTargetId(pair[1].getId());
            pair[0].getCatalogueLinks().add(link);
        }
        RosterManager wizard = new RosterManager(true);
        wizard.setGameSystem(new GameSystem(true), Map.of(army.getId(), army, allies.getId(), allies));
        wizard.setSelectedCatalogue(army);
        assertEquals(List.of(patrol), wizard.getAvailableEntries());
    }
}
