package net.zalberia.model.roster;

import java.util.ArrayList;
import java.util.List;

import net.zalberia.model.data.Cost;
import net.zalberia.model.data.GameSystem;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * The main roster object. Contains all the main roster data (costs, forces, game system) as well as
 * the user defined fields such as custom notes.
 */
@Root(strict = false)
@Namespace(reference = "http://www.zalberia.net/schema/rosterSchema")
public class Roster extends BaseRosterElement {

	@Attribute
	private String zalbeRiaVersion = "2.03";

	@Attribute
	private String gameSystemId;
	@Attribute
	private String gameSystemName;
	@Attribute
	private int gameSystemRevision;

	/**
	 * Optional in the file, so after loading this may be null if the element was absent; only the
	 * constructor ensures an empty list.
	 */
	@ElementList(required = false)
	private ArrayList<Cost> costs;
	@ElementList(entry = "costLimit", required = false)
	private ArrayList<Cost> costLimits;

	@Element(required = false)
	private String customNotes;

	/**
	 * Required in the file, unlike the other lists.
	 */
	@ElementList
	private ArrayList<Force> forces;
	@ElementList(required = false)
	private ArrayList<Tag> tags;

	/**
	 * Flat, saved and filePath have no annotation and are never written to the file.
	 */
	private boolean flat;

	private boolean saved;

	private String filePath;

	/**
	 * Creates a new roster without generating ids.
	 */
	public Roster() {
		this(false);
	}

	/**
	 * @return the ZalbeRia version of the roster
	 */
	public String getZalbeRiaVersion() {
		return this.zalbeRiaVersion;
	}

	/**
	 * @return list of cost limits
	 */
	public List<Cost> getCostLimits() {
		return this.costLimits;
	}

	/**
	 * @return list of points or other costs
	 */
	public List<Cost> getCosts() {
		return this.costs;
	}

	/**
	 * @return custom notes entered by the user
	 */
	public String getCustomNotes() {
		return this.customNotes;
	}

	/**
	 * @return the file path of the roster might be null if there is no such file
	 */
	public String getFilePath() {
		return this.filePath;
	}

	/**
	 * @return list of top-level forces
	 */
	public List<Force> getForces() {
		return this.forces;
	}

	@Override
	public String getFullName() {
		final StringBuilder sb = new StringBuilder();
		sb.append(getName());
		sb.append(" (");
		sb.append(getGameSystemFullName());
		sb.append(")");
		return sb.toString();
	}

	/**
	 * @return the game system full name e.g. BattleTech v2
	 */
	public String getGameSystemFullName() {
		// With no game system set this gives "null v0".
		return this.gameSystemName + " v" + this.gameSystemRevision;
	}

	/**
	 * @return the game system id
	 */
	public String getGameSystemId() {
		return this.gameSystemId;
	}

	/**
	 * @return the game system name
	 */
	public String getGameSystemName() {
		return this.gameSystemName;
	}

	/**
	 * @return the game system revision
	 */
	public int getGameSystemRevision() {
		return this.gameSystemRevision;
	}

	/**
	 * @return a list of tags entered by the user
	 */
	public ArrayList<Tag> getTags() {
		return this.tags;
	}

	/**
	 * @return true if the roster is flat
	 */
	public boolean isFlat() {
		return this.flat;
	}

	/**
	 * @return true if the roster is saved
	 */
	public boolean isSaved() {
		return this.saved;
	}

	/**
	 * @param zalbeRiaVersion ZalbeRia version of the roster
	 */
	public void setZalbeRiaVersion(final String zalbeRiaVersion) {
		this.zalbeRiaVersion = zalbeRiaVersion;
	}

	/**
	 * @param costLimits new cost limits
	 */
	public void setCostLimits(final List<Cost> costLimits) {
		// Stores a copy; a null argument throws rather than clearing the limits.
		this.costLimits = new ArrayList<>(costLimits);
	}

	/**
	 * @param costs changed costs
	 */
	public void setCosts(final List<Cost> costs) {
		this.costs = new ArrayList<>(costs);
	}

	/**
	 * @param customNotes custom notes entered by the user
	 */
	public void setCustomNotes(final String customNotes) {
		this.customNotes = customNotes;
	}

	/**
	 * @param filePath file path of the roster might be null if there is no such file
	 */
	public void setFilePath(final String filePath) {
		this.filePath = filePath;
	}

	/**
	 * @param flat true if the roster is flat
	 */
	public void setFlat(final boolean flat) {
		this.flat = flat;
	}

	/**
	 * Sets the game system and removes all forces.
	 *
	 * @param gameSystem game system to set
	 */
	public final void setGameSystem(final GameSystem gameSystem) {
		// A null game system throws before any field changes.
		this.gameSystemId = gameSystem.getId();
		this.gameSystemName = gameSystem.getName();
		this.gameSystemRevision = gameSystem.getRevision();
		// Changing the game system always drops every force, since forces belong to one system's
		// catalogues.
		getForces().clear();
	}

	/**
	 * @param gameSystemId the game system id to set
	 */
	public void setGameSystemId(final String gameSystemId) {
		this.gameSystemId = gameSystemId;
	}

	/**
	 * @param gameSystemName the game system name to set
	 */
	public void setGameSystemName(final String gameSystemName) {
		this.gameSystemName = gameSystemName;
	}

	/**
	 * @param gameSystemRevision the game system revision to set
	 */
	public void setGameSystemRevision(final int gameSystemRevision) {
		this.gameSystemRevision = gameSystemRevision;
	}

	/**
	 * @param saved true if the roster is saved
	 */
	public void setSaved(final boolean saved) {
		this.saved = saved;
	}

	/**
	 * @param tags list of modified tags
	 */
	public void setTags(final List<Tag> tags) {
		this.tags = new ArrayList<>(tags);
	}

	/**
	 * Creates a new roster.
	 *
	 * @param generateId true if we want to generate a new Id
	 */
	public Roster(final boolean generateId) {
		super(null, generateId);
		// Every roster, including one about to be filled by the XML reader, starts with this name
		// until it is overwritten.
		setName("New Roster");
		this.costs = new ArrayList<>(0);
		this.costLimits = new ArrayList<>(0);
		this.forces = new ArrayList<>(0);
		this.tags = new ArrayList<>(0);
		// A roster built with a new id is new and unsaved; one built without ids, as when loading,
		// counts as saved.
		this.saved = !generateId;
	}
}
