/*
 * A repeat extends a filtered query with a required repeat count and an optional round-up flag;
 * copies go through copyToBaseFilteredQuery and then set both fields.
 */
package net.zalberia.model.data;

import org.simpleframework.xml.Attribute;

import app.catalogue.CatalogueBuilder;

public class Repeat extends BaseFilteredQuery {
	@Attribute
	private int repeats;

	@Attribute(required = false)
	private boolean roundUp;

	public Repeat() {
		this(false);
	}
	
	public Repeat(boolean initialize) {
		super(initialize);
		// Only an initialized repeat starts at one repeat, no rounding and a value of 1.0;
		// otherwise repeats stays 0 until XML or setRepeats fills it.
		if (initialize) {
			this.repeats = 1;
			this.roundUp = false;
			setValue(1d);
		}
	}

	public Repeat copy() {
		return copy(null, false, null);
	}
	
	public Repeat copy(CatalogueBuilder catalogueBuilder, boolean useLinkName, ILink link) {
		Repeat repeat = new Repeat(false);
		copyToBaseFilteredQuery(catalogueBuilder, repeat, useLinkName, link);
		repeat.setRepeats(repeats);
		repeat.setRoundUp(roundUp);
		return repeat;
	}

	public int getRepeats() {
		return repeats;
	}

	public boolean isRoundUp() {
		return roundUp;
	}

	public void setRoundUp(boolean roundUp) {
		this.roundUp = roundUp;
	}

	public void setRepeats(int repeats) {
		this.repeats = repeats;
	}
}
