/*
 * Resolves, for each force of a non-flat roster, its catalogue and the catalogues it links to,
 * using a game system and a catalogue map keyed by id, and records success in the loaded flag.
 * Results sit in maps keyed by force and are read through the getters. setRosterOnly is an
 * alternative path that keeps just the roster without resolving catalogues. hasErrors reports both
 * the error list and any stored out-of-memory error.
 */
package app.roster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalberia.model.data.Catalogue;
import net.zalberia.model.data.GameSystem;
import net.zalberia.model.roster.Force;
import net.zalberia.model.roster.Roster;
import net.zalberia.model.roster.Selection;

public class RosterLoader {
	private OutOfMemoryError outOfMemoryError;
	private boolean rosterOnly;
	private Roster roster;
	private GameSystem gameSystem;
	private final List<ErrorEntry> errors;
	private final Map<Force, Map<String, Catalogue>> linkedCatalogues;
	private final Map<Force, Catalogue> catalogues;
	private final Map<Force, List<Selection>> selections;
	private boolean loaded;
	
	public List<ErrorEntry> getErrors() {
		return errors;
	}

	public Map<Force, Catalogue> getCatalogues() {
		return catalogues;
	}

	public Map<Force, List<Selection>> getSelections() {
		return selections;
	}

	public Map<Force, Map<String, Catalogue>> getLinkedCatalogues() {
		return linkedCatalogues;
	}

	public GameSystem getGameSystem() {
		return gameSystem;
	}

	public OutOfMemoryError getOutOfMemoryError() {
		return outOfMemoryError;
	}

	public Roster getRoster() {
		return roster;
	}

	public boolean hasErrors() {
		return !errors.isEmpty() || (outOfMemoryError != null);
	}

	public boolean isLoaded() {
		return loaded;
	}
	
	public boolean isRosterOnly() {
		return rosterOnly;
	}

	public void setGameSystem(GameSystem gameSystem) {
		this.gameSystem = gameSystem;
	}

	public RosterLoader() {
		this.errors = new ArrayList<>();
		this.catalogues = new HashMap<>();
		this.linkedCatalogues = new HashMap<>();
		this.selections = new HashMap<>();
		this.loaded = false;
	}

	public void load(Roster roster, GameSystem gameSystem, Map<String, Catalogue> catalogues) {
		// Flat rosters are rejected outright, before any state changes.
		if (roster.isFlat()) {
			throw new IllegalArgumentException();
		}
		
		this.rosterOnly = false;
		// loaded starts out true and is cleared by any failure below, and the roster is kept even
		// when loading fails.
		this.loaded = true;
		this.roster = roster;

		if (gameSystem == null) {
			this.loaded = false;
			return;
		}

		this.gameSystem = gameSystem;

		for (Force force : RosterManager.flattenForces(roster)) {
			// Each force's catalogue is looked up by its catalogue id, and a missing one stops the
			// loop, while the entries already added for earlier forces stay in the maps.
			Catalogue catalogue = catalogues.get(force.getCatalogueId());

			if (catalogue == null) {
				this.loaded = false;
				break;
			}

			Map<String, Catalogue> linked;
			try {
				linked = RosterManager.findLinkedCatalogues(catalogue, catalogues);
			} catch (RosterException exc) {
				this.loaded = false;
				break;
			}

			this.catalogues.put(force, catalogue);
			this.linkedCatalogues.put(force, linked);
		}
	}

	public void loadFrom(RosterManager forceHelper) {
		load(forceHelper.getRoster(), forceHelper.getGameSystem(), forceHelper.getCatalogues());
	}

	public void setOutOfMemoryError(OutOfMemoryError error) {
		this.outOfMemoryError = error;
	}
	
	public void setRosterOnly(Roster roster) {
		if (roster.isFlat()) {
			throw new IllegalArgumentException();
		}

		this.rosterOnly = true;
		this.roster = roster;
	}
}
