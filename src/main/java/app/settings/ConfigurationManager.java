/*
 * Keeps the application's configuration, its repository sources with their data index urls, and
 * the favourite selections for each catalogue in one place. On construction it moves the data
 * index urls and favourite sets held in the main configuration into the repositories and
 * favourites configurations. It then indexes the settings that have a value by name and prunes
 * duplicate repositories and redundant urls. Urls are mostly compared with FileNames.isSameSource,
 * so urls written differently can still count as the same source. Lookups walk the live lists on
 * each call, and a favourite set is created the first time a catalogue id is asked for.
 */
package app.settings;

import app.datafile.FileNames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.zalberia.model.config.Configuration;
import net.zalberia.model.config.FavouriteSet;
import net.zalberia.model.config.FavouritesConfiguration;
import net.zalberia.model.config.RepositoriesConfiguration;
import net.zalberia.model.config.Repository;
import net.zalberia.model.config.RepositorySource;
import net.zalberia.model.config.Setting;
import net.zalberia.model.data.Catalogue;
import net.zalberia.model.roster.Selection;

import app.roster.RosterTextUtils;

public class ConfigurationManager {

    private final Configuration configuration;
    private final RepositoriesConfiguration repositoriesConfiguration;
    private final FavouritesConfiguration favourites;
    /**
     * Only settings with a non-empty value are kept; a later setting with the same name replaces
     * an earlier one.
     */
    private final Map<String, Setting> settingsByName;

    public ConfigurationManager(Configuration configuration, RepositoriesConfiguration repositoriesConfiguration, FavouritesConfiguration favourites) {
        // Move data index urls and favourites from the main configuration into their own configurations
        repositoriesConfiguration.getDataIndexUrls().addAll(configuration.getDataIndexUrls());
        // addAll keeps urls that are already in the repositories configuration;
        // cleanUpRepositories later drops those that a repository already covers.
        configuration.getDataIndexUrls().clear();

        favourites.getFavouriteSets().addAll(configuration.getFavouriteSets());
        configuration.getFavouriteSets().clear();
        settingsByName = new HashMap<>();
        this.configuration = configuration;
        this.repositoriesConfiguration = repositoriesConfiguration;
        this.favourites = favourites;
        loadSettings();
        afterSettingsLoad();
        beforeSettingsLoad();
        // Runs last so it sees the data index urls moved in above together with the existing
        // repositories.
        cleanUpRepositories();
    }

    /**
     * Checks against every repository index url and every data index url, as gathered by
     * getAllIndexUrls.
     */
    private boolean isKnownUrl(String url) {
        for (String indexUrl : getAllIndexUrls()) {
            if (FileNames.isSameSource(indexUrl, url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the catalogue id exactly. If no set exists, an empty one is added and returned, so
     * even reading calls such as getFavouriteSelections add a set for a new catalogue.
     */
    private synchronized FavouriteSet getOrCreateFavouriteSet(String catalogueId) {
        Iterator<FavouriteSet> sets = favourites.getFavouriteSets().iterator();
        while (sets.hasNext()) {
            FavouriteSet set = sets.next();
            if (set.getCatalogueId().equals(catalogueId)) return set;
        }
        FavouriteSet set = new FavouriteSet(catalogueId);
        favourites.getFavouriteSets().add(set);
        return set;
    }

    private void loadSettings() {
        for (Setting s : configuration.getSettings()) {
            if (RosterTextUtils.isEmpty(s.getValue())) continue;
            settingsByName.put(s.getName(), s);
        }
    }

    private boolean containsRepositoryUrl(String url) {
        for (Repository r : getAllRepositories()) {
            if (FileNames.isSameSource(r.getRepositoryUrl(), url)) {
                return true;
            }
        }
        return false;
    }

    private boolean isRepositoryKnown(Repository repository) {
        return containsRepositoryUrl(repository.getRepositoryUrl());
    }

    public void addDataIndexUrl(String url) {
        // Normalized first so that the empty, file and known-url checks below all test the same
        // form that gets stored.
        url = FileNames.normalizeUrl(url);
        if (RosterTextUtils.isEmpty(url)) return;
        // Don't add local file urls
        if (url.toLowerCase().startsWith("file://")) return;
        // Don't add urls that aren't index files
        if (!FileNames.isIndexFile(url)) return;
        // Skips urls already covered by a repository index url or a stored data index url, so
        // adding the same source twice stores it once.
        if (isKnownUrl(url)) return;
        repositoriesConfiguration.getDataIndexUrls().add(url);
    }

    public void addDataIndexUrls(List<String> urls) {
        for (String s : urls) {
            addDataIndexUrl(s);
        }
    }

    public Selection addSelectionToFavourites(Catalogue catalogue, Selection selection) {
        // Stores a copy so later changes to the caller's selection do not alter the favourite; the
        // copy is returned so the caller holds the stored instance.
        selection = selection.copy();
        getOrCreateFavouriteSet(catalogue.getId()).getSelections().add(selection);
        return selection;
    }

    public void cleanUpRepositories() {
        // Drop repositories whose url already appears earlier in the same source
        List<String> safeIndexFileUrls = new ArrayList<>();
        for (RepositorySource source : getRepositorySources()) {
            List<String> processedRepos = new ArrayList<>();
            List<Repository> removals = new ArrayList<>();
            for (Repository r : source.getRepositories()) {
                // Uses exact string comparison, not isSameSource. For repositories A and B that
                // share url u in one source, B is removed and only A's index url is recorded.
                // Duplicates that sit in different sources are all kept.
                if (processedRepos.contains(r.getRepositoryUrl())) {
                    removals.add(r);
                } else {
                    processedRepos.add(r.getRepositoryUrl());
                    safeIndexFileUrls.add(r.getIndexUrl());
                }
            }
            // Removed after the loop so that the source's list is not changed while it is being
            // iterated.
            for (Repository r : removals) {
                removeRepositoryFrom(source, r);
            }
        }
        // Drop data index urls that are already covered by a repository
        List<String> removals = new ArrayList<>();
        // getDataIndexUrls returns a copy, so the removeAll below does not disturb this loop.
        for (String indexUrl : getDataIndexUrls()) {
            boolean flagged = false;
            for (String safeFileUrl : safeIndexFileUrls) {
                if (FileNames.isSameSource(indexUrl, safeFileUrl)) {
                    flagged = true;
                    break;
                }
            }
            if (!flagged) continue;
            removals.add(indexUrl);
        }
        repositoriesConfiguration.getDataIndexUrls().removeAll(removals);
    }

    public List<String> getAllIndexUrls() {
        List<String> indexUrls = new ArrayList<>();
        for (Repository r : getAllRepositories()) {
            indexUrls.add(r.getIndexUrl());
        }
        indexUrls.addAll(getDataIndexUrls());
        return indexUrls;
    }

    public List<Repository> getAllRepositories() {
        List<Repository> repositories = new ArrayList<>();
        for (RepositorySource s : getRepositorySources()) {
            repositories.addAll(s.getRepositories());
        }
        return repositories;
    }

    public List<Selection> getFavouriteSelections(Catalogue catalogue) {
        // Reads from a copy of the set rather than from the stored set itself.
        return getOrCreateFavouriteSet(catalogue.getId()).copy().getSelections();
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Map<String, Repository> getRepositoryMap(RepositorySource source) {
        Map<String, Repository> repositoryMap = new HashMap<>();
        for (Repository repository : source.getRepositories()) {
            // Keeps a repository only if its repository url matches a configured repository or its
            // index url matches a known index url. Entries are keyed by repository url, so a later
            // repository with the same url replaces an earlier one.
            if (isRepositoryKnown(repository) || isKnownUrl(repository.getIndexUrl())) {
                repositoryMap.put(repository.getRepositoryUrl(), repository);
            }
        }
        return repositoryMap;
    }

    public List<String> getDataIndexUrls() {
        return new ArrayList<>(repositoriesConfiguration.getDataIndexUrls());
    }

    public FavouritesConfiguration getFavouritesConfiguration() {
        return favourites;
    }

    public RepositoriesConfiguration getRepositoriesConfiguration() {
        return repositoriesConfiguration;
    }

    public List<RepositorySource> getRepositorySources() {
        return repositoriesConfiguration.getRepositorySources();
    }

    public void removeDataIndexUrl(String url) {
        url = FileNames.normalizeUrl(url);
        if (RosterTextUtils.isEmpty(url)) return;
        String remove = null;
        // Only the first stored url that is the same source is removed.
        for (String s : repositoriesConfiguration.getDataIndexUrls()) {
            if (FileNames.isSameSource(s, url)) {
                remove = s;
                break;
            }
        }
        if (RosterTextUtils.isEmpty(remove)) return;
        repositoriesConfiguration.getDataIndexUrls().remove(remove);
    }

    public boolean removeFavouriteSelection(Catalogue catalogue, Selection selection) {
        // Selections are matched by id rather than by instance, so a copy returned by
        // getFavouriteSelections still removes the stored selection; the method returns false when
        // no id matches.
        FavouriteSet set = getOrCreateFavouriteSet(catalogue.getId());
        Selection remove = null;
        for (Selection s : set.getSelections()) {
            if (s.getId().equals(selection.getId())) {
                remove = s;
                break;
            }
        }
        if (remove == null) return false;
        return set.getSelections().remove(remove);
    }

    public void removeRepository(Repository repository) {
        // Stops at the first source that contains the repository, so a matching repository held in
        // another source stays.
        for (RepositorySource s : getRepositorySources()) {
            if (s.getRepositories().contains(repository)) {
                s.getRepositories().remove(repository);
                break;
            }
        }
    }

    public void removeRepositoryFrom(RepositorySource source, Repository repository) {
        source.getRepositories().remove(repository);
    }

    public void updateRepositorySources(Map<RepositorySource, Map<String, Repository>> repositorySources) {
        // The sources are replaced by the map's keys, each given the values of its own map. The
        // cleanup then drops duplicate urls and any data index urls that the new repositories
        // cover.
        repositoriesConfiguration.getRepositorySources().clear();
        for (RepositorySource source : repositorySources.keySet()) {
            source.setRepositories(repositorySources.get(source).values());
            repositoriesConfiguration.getRepositorySources().add(source);
        }
        cleanUpRepositories();
    }

    private void beforeSettingsLoad() {

    }

    private void afterSettingsLoad() {

    }
}
