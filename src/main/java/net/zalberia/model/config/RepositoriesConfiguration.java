/*
 * Maps the root of the XML document that lists data index URLs and repository sources. With strict
 * = false, Simple XML skips elements and attributes that have no matching field, so extra content
 * in the file does not stop it loading.
 */
package net.zalberia.model.config;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(strict = false)
@Namespace(reference = "http://www.zalberia.net/schema/repositoriesSchema")
public class RepositoriesConfiguration {
	@Attribute
	private String zalbeRiaVersion = "2.03";
	/**
	 * Each URL is read and written as a separate dataIndexUrl entry. If the list element is
	 * absent, this stays empty.
	 */
	@ElementList(required = false, entry = "dataIndexUrl")
	private ArrayList<String> dataIndexUrls = new ArrayList<String>();
	@ElementList(required = false)
	private ArrayList<RepositorySource> repositorySources = new ArrayList<RepositorySource>();

	public RepositoriesConfiguration() {
	}

	public String getZalbeRiaVersion() {
		return this.zalbeRiaVersion;
	}

	public List<String> getDataIndexUrls() {
		return this.dataIndexUrls;
	}

	public List<RepositorySource> getRepositorySources() {
		return this.repositorySources;
	}

	public void setZalbeRiaVersion(String zalbeRiaVersion) {
		this.zalbeRiaVersion = zalbeRiaVersion;
	}
}
