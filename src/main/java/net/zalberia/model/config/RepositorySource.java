/*
 * Describes a source of repositories: a required name and source URL, optional descriptive and
 * social links, and the repositories it lists. Simple XML fills these from attributes and an
 * optional element list. copy(List) keeps this source's attributes but takes its repositories from
 * the argument, each duplicated through Repository.copy().
 */
package net.zalberia.model.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class RepositorySource {
	@Attribute
	private String name;
	@Attribute(required = false)
	private String description;
	@Attribute
	private String repositorySourceUrl;
	@Attribute(required = false)
	private String websiteUrl;
	@Attribute(required = false)
	private String communityUrl;
	@Attribute(required = false)
	private String feedUrl;
	@Attribute(required = false)
	private String twitterUrl;
	@Attribute(required = false)
	private String facebookUrl;
	@ElementList(required = false)
	private ArrayList<Repository> repositories = new ArrayList<Repository>();

	public RepositorySource() {
	}

	/**
	 * Ignores this source's own repositories. Pass getRepositories() to duplicate them, another
	 * list to replace them, or null to get an empty list.
	 */
	public RepositorySource copy(List<Repository> repositories) {
		return new RepositorySource(this.name, this.description, this.repositorySourceUrl, this.websiteUrl,
				this.communityUrl, this.feedUrl, this.twitterUrl, this.facebookUrl, repositories);
	}

	public String getCommunityUrl() {
		return this.communityUrl;
	}

	public String getDescription() {
		return this.description;
	}

	public String getFacebookUrl() {
		return this.facebookUrl;
	}

	public String getFeedUrl() {
		return this.feedUrl;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Returns the live list, so edits made by callers change this source directly.
	 */
	public List<Repository> getRepositories() {
		return this.repositories;
	}

	public String getRepositorySourceUrl() {
		return this.repositorySourceUrl;
	}

	public String getTwitterUrl() {
		return this.twitterUrl;
	}

	public String getWebsiteUrl() {
		return this.websiteUrl;
	}

	public void setCommunityUrl(String communityUrl) {
		this.communityUrl = communityUrl;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFacebookUrl(String facebookUrl) {
		this.facebookUrl = facebookUrl;
	}

	public void setFeedUrl(String feedUrl) {
		this.feedUrl = feedUrl;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Replaces the list with a new ArrayList holding the same elements. Unlike the constructor,
	 * this does not copy the Repository objects, and a null argument throws from the ArrayList
	 * constructor.
	 */
	public void setRepositories(Collection<Repository> repositories) {
		this.repositories = new ArrayList<Repository>(repositories);
	}

	public void setRepositorySourceUrl(String repositorySourceUrl) {
		this.repositorySourceUrl = repositorySourceUrl;
	}

	public void setTwitterUrl(String twitterUrl) {
		this.twitterUrl = twitterUrl;
	}

	public void setWebsiteUrl(String websiteUrl) {
		this.websiteUrl = websiteUrl;
	}

	public RepositorySource(String name, String description, String repositorySourceUrl, String websiteUrl,
			String communityUrl, String feedUrl, String twitterUrl, String facebookUrl, List<Repository> repositories) {
		this();

		this.name = name;
		this.description = description;
		this.repositorySourceUrl = repositorySourceUrl;
		this.websiteUrl = websiteUrl;
		this.communityUrl = communityUrl;
		this.feedUrl = feedUrl;
		this.twitterUrl = twitterUrl;
		this.facebookUrl = facebookUrl;

		// A null list is accepted here: the attributes stay set and the repositories list stays
		// empty.
		if (repositories == null) {
			return;
		}

		for (Repository repository : repositories) {
			this.repositories.add(repository.copy());
		}
	}
}
