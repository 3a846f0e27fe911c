package net.zalberia.model.dataindex;

import java.util.Date;

import org.simpleframework.xml.Attribute;

import app.settings2.AppConstants;
import net.zalberia.model.data.BaseRootEntry;
import net.zalberia.model.roster.Roster;

/**
 * One file of a data index. The file path is relative to the index or a full URL; the data type
 * is an AppConstants.DataType id ("gamesystem", "catalogue" or "roster"). The last-modified date
 * is only kept in memory by the data cache and is not written to the index.
 */
public class DataIndexEntry {
	/**
	 * filePath, dataType and dataId are required, so an entry missing any of them fails to read.
	 */
	@Attribute
	private String filePath;
	@Attribute
	private String dataType;
	@Attribute
	private String dataId;
	@Attribute(required = false)
	private String dataName;
	/**
	 * A missing revision reads as 0.
	 */
	@Attribute(required = false)
	private int dataRevision;
	@Attribute(required = false)
	private String dataZalbeRiaVersion;

	private Date lastModified;

	/**
	 * Needed to read the entry from XML.
	 */
	public DataIndexEntry() {
	}

	public DataIndexEntry(String filePath, BaseRootEntry entry, Date lastModified) {
		this.filePath = filePath;
		this.dataType = entry.getDataType().getId();
		this.dataId = entry.getId();
		this.dataName = entry.getName();
		this.dataRevision = entry.getRevision();
		this.dataZalbeRiaVersion = entry.getZalbeRiaVersion();
		this.lastModified = lastModified;
	}

	/**
	 * A roster has no revision here, so dataRevision stays 0.
	 */
	public DataIndexEntry(String filePath, Roster roster, Date lastModified) {
		this.filePath = filePath;
		this.dataType = AppConstants.DataType.ROSTER.getId();
		this.dataId = roster.getId();
		this.dataName = roster.getName();
		this.dataZalbeRiaVersion = roster.getZalbeRiaVersion();
		this.lastModified = lastModified;
	}

	public String getFilePath() {
		return this.filePath;
	}

	public String getDataType() {
		return this.dataType;
	}

	public String getDataId() {
		return this.dataId;
	}

	public int getDataRevision() {
		return this.dataRevision;
	}

	public String getDataZalbeRiaVersion() {
		return this.dataZalbeRiaVersion;
	}

	public Date getLastModified() {
		return this.lastModified;
	}
}
