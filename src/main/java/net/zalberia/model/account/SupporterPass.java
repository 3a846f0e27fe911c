/*
 * Holds one supporter pass as XML attributes: the platform, the start and end dates, an order
 * number and an old-upgrade flag. None of the five attributes sets required=false, so each one
 * must be present when reading. The class is Serializable because UserAccount holds these passes
 * in a serializable list.
 */
package net.zalberia.model.account;

import java.io.Serializable;
import java.util.Date;

import org.simpleframework.xml.Attribute;

public class SupporterPass implements Serializable {

	@Attribute
	private boolean oldProUpgrade;
	
	@Attribute
	private String platform;
	
	@Attribute
	private Date endDate;
	
	@Attribute
	private Date startDate;
	
	@Attribute
	private int order;
	
	public Date getEndDate() {
		return endDate;
	}

	public int getOrder() {
		return order;
	}

	public String getPlatform() {
		return platform;
	}

	public Date getStartDate() {
		return startDate;
	}

	public boolean isOldProUpgrade() {
		return oldProUpgrade;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public void setOldProUpgrade(boolean oldProUpgrade) {
		this.oldProUpgrade = oldProUpgrade;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

}
