/*
 * Pairs a catalogue id with a list of selections and can duplicate itself. Simple XML fills the id
 * from a required attribute and the selections from an optional element list.
 */
package net.zalberia.model.config;

import java.util.ArrayList;

import net.zalberia.model.roster.Selection;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class FavouriteSet {
	@Attribute
	private String catalogueId;
	@ElementList(required = false)
	private ArrayList<Selection> selections = new ArrayList<Selection>();

	public FavouriteSet() {
	}

	/**
	 * Builds a new set with the same id and appends selection.copy(true) for each selection, in
	 * order, to the new set's own list. Adding to or removing from that list leaves this set's
	 * list unchanged.
	 */
	public FavouriteSet copy() {
		FavouriteSet result = new FavouriteSet(catalogueId);

		for (Selection selection : selections) {
			result.getSelections().add(selection.copy(true));
		}

		return result;
	}

	public String getCatalogueId() {
		return catalogueId;
	}

	public ArrayList<Selection> getSelections() {
		return selections;
	}

	public void setCatalogueId(String catalogueId) {
		this.catalogueId = catalogueId;
	}

	public FavouriteSet(String catalogueId) {
		this();

		this.catalogueId = catalogueId;
	}
}
