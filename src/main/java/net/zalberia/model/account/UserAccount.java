/*
 * Describes an account keyed by an OpenID issuer and subject, with a creation date, an optional
 * email address and a list of supporter passes, all mapped to XML. Only emailAddress and the pass
 * list are marked optional; the issuer, subject and date attributes must be present when reading.
 */
package net.zalberia.model.account;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class UserAccount implements Serializable {

	@Attribute
	private String openIdIssuer;
	
	@Attribute(required=false)
	private String emailAddress;
	
	@Attribute
	private String openIdSubject;
	
	@Attribute
	private Date dateCreated;
	
	@ElementList(required = false)
	private ArrayList<SupporterPass> supporterPasses;
	
	/**
	 * A newly built account starts with an empty pass list rather than null, so callers can add
	 * passes right away.
	 */
	public UserAccount() {
		supporterPasses = new ArrayList<SupporterPass>();
	}
	
	public Date getDateCreated() {
		return dateCreated;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getOpenIdIssuer() {
		return openIdIssuer;
	}

	public String getOpenIdSubject() {
		return openIdSubject;
	}

	/**
	 * Returns the stored list itself, so changes made through it change this account.
	 */
	public ArrayList<SupporterPass> getSupporterPasses() {
		return supporterPasses;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public void setOpenIdIssuer(String openIdIssuer) {
		this.openIdIssuer = openIdIssuer;
	}

	public void setOpenIdSubject(String openIdSubject) {
		this.openIdSubject = openIdSubject;
	}

	/**
	 * Replaces the list by reference, and null is stored as given.
	 */
	public void setSupporterPasses(ArrayList<SupporterPass> supporterPasses) {
		this.supporterPasses = supporterPasses;
	}
	
}
