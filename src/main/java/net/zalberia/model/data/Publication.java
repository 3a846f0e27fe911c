/*
 * A publication adds four optional text attributes, a short name, publication date, publisher and
 * publisher URL, to a base type; any of them may be absent from the XML and then stays null. copy
 * builds a fresh instance through the no-argument constructor, which passes false, fills the base
 * part with copyToBaseType and then sets the four fields.
 */
package net.zalberia.model.data;

import org.simpleframework.xml.Attribute;

public class Publication extends BaseType {
	@Attribute(required = false)
	private String shortName;

	@Attribute(required = false)
	private String publicationDate;

	@Attribute(required = false)
	private String publisher;

	@Attribute(required = false)
	private String publisherUrl;

	public String getPublicationDate() {
		return publicationDate;
	}

	public String getPublisher() {
		return publisher;
	}

	public String getPublisherUrl() {
		return publisherUrl;
	}

	public String getShortName() {
		return shortName;
	}

	public void setPublicationDate(String publicationDate) {
		this.publicationDate = publicationDate;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public void setPublisherUrl(String publisherUrl) {
		this.publisherUrl = publisherUrl;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
	
	@Override
	public Publication copy(boolean copyIds, boolean flattenGroups) {
		// Null goes to copyToBaseType as its last argument, as in ProfileType.copy.
		Publication publication = new Publication();
		super.copyToBaseType(publication, copyIds, flattenGroups, null);
		publication.setShortName(shortName);
		publication.setPublicationDate(publicationDate);
		publication.setPublisher(publisher);
		publication.setPublisherUrl(publisherUrl);
		return publication;
	}

	public Publication() {
		this(false);
	}
	
	public Publication(boolean initialize) {
		super(initialize);
	}

}
