package net.zalberia.model.roster;

import java.util.ArrayList;
import java.util.List;

import net.zalberia.model.data.Catalogue;
import net.zalberia.model.data.ForceEntry;
import net.zalberia.model.data.Publication;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

/**
 * A force in the selection tree
 */
public class Force extends BaseSelectionParent {

	@Attribute
	private String catalogueId;
	@Attribute
	private int catalogueRevision;
	@Attribute
	private String catalogueName;
	@ElementList(required = false)
	private ArrayList<Publication> publications = new ArrayList<>(0);
	@ElementList(required = false)
	private ArrayList<Category> categories = new ArrayList<>(0);
	@ElementList(required = false)
	private ArrayList<Force> forces = new ArrayList<>(0);
	/**
	 * Not annotated, so favourites are never written to or read from the roster file.
	 */
	private ArrayList<Selection> favourites = new ArrayList<>(0);

	/**
	 * Creates a new object without generating an ID.
	 */
	public Force() {
		this(null, null, false);
	}

	/**
	 * @return the catalogue full name e.g. BattleTech v2
	 */
	public String getCatalogueFullName() {
		// With no catalogue the name is null and this gives "null v0".
		return this.catalogueName + " v" + this.catalogueRevision;
	}

	/**
	 * @return the catalogue id
	 */
	public String getCatalogueId() {
		return this.catalogueId;
	}

	/**
	 * @return the catalogue name
	 */
	public String getCatalogueName() {
		return this.catalogueName;
	}

	/**
	 * @return the catalogue revision
	 */
	public int getCatalogueRevision() {
		return this.catalogueRevision;
	}

	/**
	 * @return list of categories
	 */
	public List<Category> getCategories() {
		return this.categories;
	}

	public List<Selection> getFavourites() {
		return this.favourites;
	}

	/**
	 * @return full name of the force without the catalogue
	 */
	public String getForceFullName() {
		// Exposes the selectable name, since getFullName is overridden here to add the catalogue.
		return super.getFullName();
	}

	/**
	 * @return list of nested forces
	 */
	public List<Force> getForces() {
		return this.forces;
	}

	@Override
	public String getFullName() {
		final StringBuilder sb = new StringBuilder();
		// Format is catalogue then force, e.g. "Orks v3 (Alpha - Warband)".
		sb.append(getCatalogueFullName());
		sb.append(" (");
		sb.append(getForceFullName());
		sb.append(")");
		return sb.toString();
	}

	/**
	 * @return list of publications
	 */
	public ArrayList<Publication> getPublications() {
		return this.publications;
	}

	/**
	 * @param catalogueId id of the catalogue
	 */
	public void setCatalogueId(final String catalogueId) {
		this.catalogueId = catalogueId;
	}

	/**
	 * @param catalogueName the catalogue name
	 */
	public void setCatalogueName(final String catalogueName) {
		this.catalogueName = catalogueName;
	}

	/**
	 * @param catalogueRevision the catalogue revision
	 */
	public void setCatalogueRevision(int catalogueRevision) {
		this.catalogueRevision = catalogueRevision;
	}

	/**
	 * @param categories list of categories to set
	 */
	public void setCategories(final List<Category> categories) {
		// The list is copied, so later changes to the caller's list are not seen here; a null
		// argument throws.
		this.categories = new ArrayList<>(categories);
	}

	/**
	 * @param publications changed publications
	 */
	public void setPublications(final List<Publication> publications) {
		this.publications = new ArrayList<>(publications);
	}

	/**
	 * Creates a new force for the selection page.
	 *
	 * @param catalogue external data from game data
	 * @param forceEntry entry object from game data, may be null
	 * @param generateId true if we want to generate a new Id
	 */
	public Force(final Catalogue catalogue, final ForceEntry forceEntry, final boolean generateId) {
		super(forceEntry, generateId);
		// The catalogue fields stay unset without a catalogue, although they are required
		// attributes when written.
		if (catalogue == null) {
			return;
		}
		this.catalogueId = catalogue.getId();
		this.catalogueRevision = catalogue.getRevision();
		this.catalogueName = catalogue.getName();
	}
}
