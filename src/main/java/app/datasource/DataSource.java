package app.datasource;

import app.settings2.AppConstants.DataType;
import app.datafile.ArchiveException;
import app.datafile.DataFileIo;
import app.datafile.DataIndexEntryComparator;
import app.datafile.FileCopier;
import app.datafile.FileNames;
import app.fileext.FileFilters;
import app.roster.ElapsedTimer;
import app.roster.ErrorEntry;
import app.roster.RosterException;
import app.roster.RosterTextUtils;
import app.settings.ConfigurationManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalberia.model.config.Configuration;
import net.zalberia.model.config.FavouritesConfiguration;
import net.zalberia.model.config.RepositoriesConfiguration;
import net.zalberia.model.config.Repository;
import net.zalberia.model.config.RepositoryFile;
import net.zalberia.model.data.BaseRootEntry;
import net.zalberia.model.data.Catalogue;
import net.zalberia.model.data.GameSystem;
import net.zalberia.model.data.INamed;
import net.zalberia.model.dataindex.DataIndex;
import net.zalberia.model.dataindex.DataIndexEntry;
import net.zalberia.model.roster.Roster;

import net.zalberia.mobile.rostereditor.legacy.LegacyDataPaths;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Abstract data source class that provides the ability to load, save, and
 * delete Game Systems, Catalogues, and Rosters from a persistent data store.
 * 
 * Current data sources are the local File System and a Dropbox account.
 */
public abstract class DataSource {

	public enum DataSourceType implements INamed {
		LOCAL("local", "Local"),
		DROPBOX("dropbox", "Dropbox");

		/**
		 * Returns null for an empty or unknown id rather than throwing.
		 */
		public static DataSourceType fromId(String id) {
			if (RosterTextUtils.isEmpty(id))
				return null;
			for (DataSourceType type : values()) {
				if (type.getId().equals(id))
					return type;
			}
			return null;
		}

		private final String id, label;

		private DataSourceType(String id, String label) {
			this.id = id;
			this.label = label;
		}

		public String getId() {
			return this.id;
		}

		@Override
		public String getName() {
			return this.label;
		}
	}

	private final DataSourceType type;
	private final String dataDir;
	private final String settingsDir;
	private final String rosterDir;
	private final String settingsFile;
	private final String repositoriesFile;
	private final String favouritesFile;

	private ConfigurationManager configs;
	private final List<DataSourceListener> listeners;
	private final DataCache cache;
	private List<String> fileList;
	private boolean saving;

	public DataSource(DataSourceType type, String dataDir, String settingsDir, String rosterDir) {
		this.type = type;
		this.dataDir = dataDir;
		this.settingsDir = settingsDir;
		this.rosterDir = rosterDir;
		this.settingsFile = FilenameUtils.concat(settingsDir, "settings.xml");
		this.repositoriesFile = FilenameUtils.concat(settingsDir, "repositories.xml");
		this.favouritesFile = FilenameUtils.concat(settingsDir, "favourites.xml");
		this.saving = false;
		this.fileList = new ArrayList<>();
		this.cache = new DataCache();
		this.listeners = new ArrayList<>();
		String typeName = type.getName();
		System.out.println("\n++++++++++++++++++++++\n" +
				"+++ New DataSource +++\n" +
				"++ Type=" + typeName + "\n" +
				"++ DataDir=" + dataDir + "\n" +
				"++ SettingsDir=" + settingsDir + "\n" +
				"++ RosterDir=" + rosterDir + "\n" +
				"++++++++++++++++++++++\n");
	}

	/**
	 * Notifies listeners that the modified file has changed.
	 *
	 * @param path the modified file
	 */
	protected void notifyListeners(String path) {
		// Listeners are called in the order they were added, on the caller's thread.
		for (DataSourceListener listener : this.listeners) {
			listener.onFileChanged(path);
		}
	}

	/**
	 * Notifies listeners that the data files have changed.
	 */
	public void notifyDataChanged() {
		notifyListeners(getDataDir());
	}

	/**
	 * Notifies listeners that the roster files have changed.
	 */
	public void notifyRostersChanged() {
		notifyListeners(getRosterDir());
	}

	/**
	 * Adds the data source listener to this data source.
	 *
	 * @param listener the data source listener
	 */
	public void addListener(DataSourceListener listener) {
		this.listeners.add(listener);
	}

	/**
	 * Gets the data cache for this data source.
	 *
	 * @return the data cache
	 */
	protected DataCache getCache() {
		return this.cache;
	}

	/**
	 * Gets the file list for this data source.
	 *
	 * @return the file list
	 */
	protected List<String> getFileList() {
		return this.fileList;
	}

	/**
	 * Gets the type for this data source.
	 *
	 * @return the type
	 */
	public DataSourceType getType() {
		return this.type;
	}

	/**
	 * Gets the data directory for this data source.
	 *
	 * @return the data directory
	 */
	public String getDataDir() {
		return this.dataDir;
	}

	/**
	 * Gets the settings directory for this data source.
	 *
	 * @return the settings directory
	 */
	public String getSettingsDir() {
		return this.settingsDir;
	}

	/**
	 * Gets the roster directory.
	 *
	 * @return the roster directory
	 */
	public String getRosterDir() {
		return this.rosterDir;
	}

	/**
	 * Gets the favourites file.
	 *
	 * @return the favourites file
	 */
	public String getFavouritesFile() {
		return this.favouritesFile;
	}

	/**
	 * Gets the repositories file.
	 *
	 * @return the repositories file
	 */
	public String getRepositoriesFile() {
		return this.repositoriesFile;
	}

	/**
	 * Gets the settings file.
	 *
	 * @return the settings file
	 */
	public String getSettingsFile() {
		return this.settingsFile;
	}

	/**
	 * @return if this data source contains a remote location.
	 */
	public abstract boolean isRemote();

	/**
	 * Resolves the URL for this data source.
	 *
	 * @param path the path
	 * @return the URL
	 * @throws IOException if the URL cannot be resolved.
	 */
	public abstract URL resolveUrl(String path) throws IOException;

	/**
	 * @return If the configuration files have been loaded.
	 */
	public boolean isConfigLoaded() {
		return (this.configs != null);
	}

	/**
	 * The update state of the data files: the pending updates are the repository and data index
	 * URLs that updating the data fetches from.
	 */
	public static class FileStatus {
		private final List<String> pendingUpdates;

		public FileStatus(List<String> pendingUpdates) {
			this.pendingUpdates = pendingUpdates;
		}

		public List<String> getPendingUpdates() {
			return this.pendingUpdates;
		}
	}

	/**
	 * Gets the update state of the data files.
	 *
	 * @return the file status
	 */
	public FileStatus getFileStatus() {
		return new FileStatus(getRepositoryConfig().getAllIndexUrls());
	}

	/**
	 * Gets the repository config.
	 *
	 * @return the repository config
	 */
	public ConfigurationManager getRepositoryConfig() {
		// Configurations are loaded lazily on first access and held until resetConfig clears them.
		if (!isConfigLoaded()) {
			Configuration config = loadSettings();
			RepositoriesConfiguration repos = loadRepositories();
			FavouritesConfiguration favs = loadFavourites();
			this.configs = new ConfigurationManager(config, repos, favs);
		}

		return this.configs;
	}

	/**
	 * Unloads the data configurations.
	 */
	public void resetConfig() {
		this.configs = null;
	}

	/**
	 * Loads the settings file.
	 *
	 * @return the configuration
	 */
	private Configuration loadSettings() {
		try {
			if (!fileExists(this.settingsFile))
				return new Configuration();

			ByteArrayInputStream input = openStream(this.settingsFile);
			Configuration config = DataFileIo.readConfiguration(input);
			return config;
		} catch (IOException ioEx) {
			// An unreadable settings file is deleted without a backup and replaced by defaults.
			// That loses the user's settings but keeps startup working.
			try {
				deleteFile(this.settingsFile);
			} catch (IOException e) {}
		}

		// If the settings file could not be opened create new settings.
		return new Configuration();
	}

	/**
	 * Save the settings file.
	 */
	private void saveSettings() {
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataFileIo.writeConfiguration(getRepositoryConfig().getConfiguration(), output);
			InputStream input = new ByteArrayInputStream(output.toByteArray());
			writeStream(input, this.settingsFile, false);
		} catch (ArchiveException archEx) {
			backupAndDelete(this.settingsFile);
		} catch (IOException ioEx) {}
	}

	/**
	 * Loads the repositories file.
	 *
	 * @return the repositories configuration
	 */
	private RepositoriesConfiguration loadRepositories() {
		try {
			if (!fileExists(this.repositoriesFile))
				return new RepositoriesConfiguration();

			ByteArrayInputStream input = openStream(this.repositoriesFile);
			RepositoriesConfiguration repos = DataFileIo.readRepositories(input);
			return repos;
		} catch (IOException ioEx) {
			// An unreadable repositories file is deleted and replaced by an empty configuration.
			try {
				deleteFile(this.repositoriesFile);
			} catch (IOException e) {}
		}

		// If the repositories file could not be opened create new repositories.
		return new RepositoriesConfiguration();
	}

	/**
	 * Saves the repositories file.
	 *
	 */
	private void saveRepositories() {
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataFileIo.writeRepositories(getRepositoryConfig().getRepositoriesConfiguration(), output);
			InputStream input = new ByteArrayInputStream(output.toByteArray());
			writeStream(input, this.repositoriesFile, false);
		} catch (ArchiveException archEx) {
			backupAndDelete(this.repositoriesFile);
		} catch (IOException ioEx) {}
	}

	/**
	 * Loads the favourites file.
	 *
	 * @return the favourites configuration
	 */
	private FavouritesConfiguration loadFavourites() {
		try {
			if (!fileExists(this.favouritesFile))
				return new FavouritesConfiguration();

			ByteArrayInputStream input = openStream(this.favouritesFile);
			FavouritesConfiguration favs = DataFileIo.readFavourites(input);
			return favs;
		} catch (IOException ioEx) {
			// An unreadable favourites file is deleted and replaced by an empty configuration.
			try {
				deleteFile(this.favouritesFile);
			} catch (IOException e) {}
		}

		// If the favourites file could not be opened create new favourites.
		return new FavouritesConfiguration();
	}

	/**
	 * Saves the favourites file.
	 *
	 */
	private void saveFavourites() {
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataFileIo.writeFavourites(getRepositoryConfig().getFavouritesConfiguration(), output);
			InputStream input = new ByteArrayInputStream(output.toByteArray());
			writeStream(input, this.favouritesFile, false);
		} catch (ArchiveException archEx) {
			backupAndDelete(this.favouritesFile);
		} catch (IOException ioEx) {}
	}

	/**
	 * Loads the given data files as XML entities. If two files share an id,
	 * only the newer file is kept.
	 *
	 * @param <T> the generic type
	 * @param cls the class of the xml entity
	 * @param directory the directory of the data files
	 * @param dataFiles the data files
	 * @param useCache should the cache be used?
	 * @return the entities mapped by id
	 * @throws RosterException if unable load data files
	 */
	private <T extends BaseRootEntry> Map<String, T> loadDataFiles(Class<T> cls, String directory, List<String> dataFiles, boolean useCache)
			throws RosterException {
		List<ErrorEntry> errorList = new ArrayList<>();
		Map<String, T> dataMap = new HashMap<>();
		Map<String, String> idMap = new HashMap<>();
		for (String dataFile : dataFiles) {
			try {
				T entry = loadEntryCached(cls, dataFile, useCache);
				String entryId = entry.getId();

				String otherFile = idMap.get(entryId);
				// The first file seen for an id is recorded straight away. Only a second file with
				// the same id triggers the newer-file comparison below.
				if (RosterTextUtils.isEmpty(otherFile)) {
					idMap.put(entryId, dataFile);
					dataMap.put(entryId, entry);
					continue;
				}

				// newerFile is not a pure comparison: it backs up and deletes the older file from
				// the data store. So every id collision here permanently removes one file, and the
				// map ends up holding the entry from the surviving path.
				String newerFile = newerFile(otherFile, dataFile);
				if (newerFile.equals(otherFile))
					continue;

				// The later file in the list won the date comparison, so it replaces both the
				// recorded path and the entry for this id.
				idMap.put(entryId, dataFile);
				dataMap.put(entryId, entry);
			} catch (IOException ioEx) {
				errorList.add(new ErrorEntry(dataFile, ioEx.getMessage(), ioEx));
			}
		}

		// Any unreadable file fails the whole call, even though the entries that did load are
		// thrown away. Callers get either a complete map or an exception listing every failed
		// file.
		if (!errorList.isEmpty()) {
			throw new RosterException("There was an error reading one or more data files.", errorList);
		}

		return dataMap;
	}

	/**
	 * Loads the given file as an XML entity. This does not read from the cache.
	 *
	 * @param <T> the generic type
	 * @param cls the class of the xml entity
	 * @param filePath the file path
	 * @return the entity
	 * @throws IOException if data source cannot be opened
	 */
	private <T extends BaseRootEntry> T loadEntry(Class<T> cls, String filePath)
			throws IOException, ArchiveException {
		T entry;
		try {
			ByteArrayInputStream input = openStream(filePath);
			InputStream readInput = input;

			// If the file is not current in the cache,
			// then upgrade the input stream.
			if (getCache().isStale(filePath, getModifiedDate(filePath))) {
				readInput = unwrapStream(input, filePath);
			}

			entry = DataFileIo.readRootEntry(cls, readInput);
			entry.setFilePath(filePath);
		} catch (ArchiveException archEx) {
			// Backup the file before we delete it.
			backupAndDelete(filePath);

			throw new ArchiveException("File was corrupted and has been deleted: " + filePath, archEx);
		}

		return entry;
	}

	/**
	 * Reads an entry from the given input stream.
	 *
	 * @param cls the class type of the entry
	 * @param input the input stream of the file
	 * @param filePath the file path
	 * @param useCache should the cache be used
	 * @return the data entry
	 * @throws ArchiveException if the file could not be read as an archive
	 * @throws IOException if the file could not be opened
	 */
	private <T extends BaseRootEntry> T readEntry(Class<T> cls, InputStream input, String filePath, boolean useCache)
			throws ArchiveException, IOException {
		T entry;
		if (useCache && !getCache().isStale(filePath, getModifiedDate(filePath))) {
			// Use the entry in the cache, rather than loading whats on disk.
			entry = (T) getCache().getRootEntry(filePath);
			return entry;
		}

		try {
			System.out.println("File not found in cache: " + filePath);
			entry = DataFileIo.parseRootEntry(cls, unwrapStream(input, filePath), false);
			entry.setFilePath(filePath);
			if (useCache) {
				getCache().addRootEntry(filePath, entry, getModifiedDate(filePath));
			}
		} catch (ArchiveException archEx) {
			// Backup the file before we delete it.
			backupAndDelete(filePath);

			throw new ArchiveException("File was corrupted and has been deleted: " + filePath, archEx);
		}

		return entry;
	}

	/**
	 * Loads the given file as an XML entity. This does use the cache.
	 *
	 * @param <T> the generic type
	 * @param cls the class of the xml entity
	 * @param filePath the file path
	 * @return the entity
	 * @throws IOException if data source cannot be opened
	 */
	private <T extends BaseRootEntry> T loadEntryCached(Class<T> cls, String filePath, boolean useCache) throws ArchiveException, IOException {
		T entry;
		if (useCache && !getCache().isStale(filePath, getModifiedDate(filePath))) {
			// Use the entry in the cache, rather than loading whats on disk.
			entry = (T) getCache().getRootEntry(filePath);
			return entry;
		}

		System.out.println("File not found in cache: " + filePath);
		ByteArrayInputStream input = openStream(filePath);
		entry = readEntry(cls, input, filePath, false);

		if (useCache)
			getCache().addRootEntry(filePath, entry, getModifiedDate(filePath));

		return entry;
	}

	/**
	 * Finds the entry by its id.
	 *
	 * @param <T> the generic type
	 * @param cls the class type of the entry
	 * @param dataFiles the data files to search
	 * @param dataId the data id
	 * @param useCache does the cache contain the data
	 * @return the entry
	 * @throws RosterException if the game system could not be found.
	 */
	private <T extends BaseRootEntry> T findEntryById(Class<T> cls, List<String> dataFiles, String dataId,
			boolean useCache) throws RosterException {
		List<ErrorEntry> errorList = new ArrayList<>();
		T entry = null;
		for (String dataFile : dataFiles) {
			try {
				ByteArrayInputStream input = openStream(dataFile);
				// readId reads from the same stream that readEntry later parses. That parse
				// depends on DataFileIo.readId leaving the ByteArrayInputStream at a position the
				// parser can start from.
				String id = DataFileIo.readId(input, true);
				if (!dataId.equals(id))
					continue;
				entry = readEntry(cls, input, dataFile, useCache);
			} catch (IOException ioEx) {
				errorList.add(new ErrorEntry(dataFile, ioEx.getMessage(), ioEx));
				continue;
			}
			// The break is reached only after the id matched and the entry was read, so the first
			// matching file wins. A failing file before the match is recorded but does not stop
			// the search.
			break;
		}

		// Errors from earlier files are thrown even when a later file matched, so a found entry is
		// discarded if any file before it was unreadable. When nothing matches and nothing fails,
		// the result is null.
		if (!errorList.isEmpty()) {
			throw new RosterException("There was an error reading one or more data files", errorList);
		}

		return entry;
	}

	/**
	 * Determines if there are data files.
	 *
	 * @return if there are data files
	 * @throws IOException if unable to list the data files
	 */
	public boolean hasDataFiles() throws IOException {
		return (listDataFiles().size() > 0);
	}

	/**
	 * Deletes all data files.
	 *
	 * @throws IOException if there was an error deleting the files
	 */
	public void deleteAllDataFiles() throws IOException {
		for (String file : listDataFiles()) {
			deleteFile(file);
		}
	}

	/**
	 * Determines if there are rosters.
	 *
	 * @return if there are rosters
	 * @throws IOException if unable to list the roster files
	 */
	public boolean hasRosters() throws IOException {
		return (listRosterFiles().size() > 0);
	}

	/**
	 * Imports a game data repository. This will first read the repository xml file,
	 * then download each repository file.
	 *
	 * @param repository the repository
	 * @return the downloaded repository
	 * @throws RosterException if deleting the data files failed.
	 */
	public Repository importRepository(Repository repository, Map<String, BaseRootEntry> existingSet, boolean recursive)
			throws IOException, ArchiveException, RosterException {
		System.out.println("\n++++++++++++++++++++++++++++++++++++");
		System.out.println("+++ Import Data From Repository: +++");
		ElapsedTimer importElapsed = new ElapsedTimer();
		List<ErrorEntry> errorList = new ArrayList<>();
		String url = repository.getRepositoryUrl();

		// Import files from repo url.
		Repository repoDownload;
		try {
			repoDownload = DataFileIo.loadRepository(url);
		} catch (IOException ioEx) {
			errorList.add(new ErrorEntry(repository, ioEx.getMessage(), ioEx));

			// Fallback on the index url.
			try {
				importUrl(repository.getIndexUrl());
			} catch (IOException indexEx) {
				errorList.add(new ErrorEntry(repository.getIndexUrl(), indexEx.getMessage(), indexEx));
			} catch (RosterException indexEx) {
				errorList.addAll(indexEx.getEntries());
			}

			throw new RosterException(
					"ZalbeRia failed to download and import one or more data files from the repository.", errorList);
		}

		// Sort game systems in front of catalogues
		List<RepositoryFile> repoFiles = repoDownload.getRepositoryFiles();
		// The comparator orders only game systems ahead of catalogues. Every other pair compares
		// equal and keeps its order, because Collections.sort is stable.
		Collections.sort(repoFiles, new Comparator<RepositoryFile>() {
			@Override
			public int compare(RepositoryFile entry1, RepositoryFile entry2) {
				String fileUrl1 = entry1.getFileUrl();
				String fileUrl2 = entry2.getFileUrl();

				if (FileNames.isGameSystemFile(fileUrl1) && FileNames.isCatalogueFile(fileUrl2))
					return -1;
				if (FileNames.isGameSystemFile(fileUrl2) && FileNames.isCatalogueFile(fileUrl1))
					return 1;

				return 0;
			}
		});

		for (RepositoryFile repoFile : repoFiles) {
			DataType type = DataType.fromId(repoFile.getType().toLowerCase());
			String entryId = repoFile.getId();
			String fileUrl = repoFile.getFileUrl();

			try {
				// A repository fetched from a remote URL may not point at local paths or file
				// URLs. Such entries are recorded as errors and the remaining files still import.
				if (!isLocalSource(url) && isLocalSource(fileUrl)) {
					throw new IOException("Data file is not a remote file (" + fileUrl + ")");
				}

				// Import the repository file from the download url.
				importEntry(type, entryId, repoFile.getRevision(), repoFile.getZalbeRiaVersion(), fileUrl, null, existingSet, recursive);
			} catch (IOException e) {
				errorList.add(new ErrorEntry(repoFile, e.getMessage(), e));
			} catch (RosterException e) {
				errorList.addAll(e.getEntries());
			}
		}

		// The stored repository record is refreshed from the download even when some files failed.
		// The configuration is saved before the errors are thrown.
		repository.setName(repoDownload.getName());
		repository.setDescription(repoDownload.getDescription());
		repository.setVersion(repoDownload.getVersion());
		repository.setLastUpdated(repoDownload.getLastUpdated());
		repository.setLastUpdateDescription(repoDownload.getLastUpdateDescription());
		repository.setIndexUrl(repoDownload.getIndexUrl());
		repository.setRepositoryUrl(repoDownload.getRepositoryUrl());
		repository.setCommunityUrl(repoDownload.getCommunityUrl());
		repository.setFeedUrl(repoDownload.getFeedUrl());
		repository.setBugTrackerUrl(repoDownload.getBugTrackerUrl());
		repository.setReportBugUrl(repoDownload.getReportBugUrl());
		saveAll();

		System.out.println("+++ Import Data From Repository Total: " + importElapsed.getElapsedTime());
		System.out.println("++++++++++++++++++++++++++++++++++++");
		if (!errorList.isEmpty()) {
			throw new RosterException(
					"ZalbeRia failed to download and import one or more data files from the repository.", errorList);
		}

		return repoDownload;
	}

	/**
	 * Imports the data from the index file stream.
	 *
	 * @param stream the stream
	 * @param url the index url
	 * @throws IOException if there was an error reading or writing the file
	 * @throws ArchiveException if there was an error reading the file as an archive
	 * @throws RosterException if there was an error reading one or more data files
	 */
	private void importFromIndexStream(InputStream stream, String url, Map<String, BaseRootEntry> existingSet, boolean recursive)
			throws IOException, ArchiveException, RosterException {
		System.out.println("\n++++++++++++++++++++++++++++++++++++++");
		System.out.println("+++ Import Data From Index Stream: +++");

		ElapsedTimer importTimer = new ElapsedTimer();

		// Read the data index and upgrade it if necessary.
		DataIndex index = DataFileIo.readDataIndex(DataFileIo.upgradeStream(stream, url));

		String indexUrl;
		// The index URL is chosen in order: the URL declared inside the index, then the URL this
		// stream came from (unless it is a file URL), then the first sub-repository URL. If none
		// is present the import stops before downloading anything.
		if (!RosterTextUtils.isEmpty(index.getIndexUrl())) {
			indexUrl = index.getIndexUrl();
		} else if (!RosterTextUtils.isEmpty(url) && !url.toLowerCase().startsWith("file://")) {
			indexUrl = url;
		} else if (!index.getRepositoryUrls().isEmpty()) {
			indexUrl = index.getRepositoryUrls().get(0);
		} else {
			// The index url is not valid, so don't bother downloading the data.
			String indexUrlMissing = "Could not import data from index because the data index url is invalid";
			throw new RosterException(index, indexUrlMissing);
		}

		indexUrl = FileNames.normalizeUrl(indexUrl);
		if (RosterTextUtils.isEmpty(indexUrl)) {
			// The index url is not valid, so don't bother downloading the data.
			String indexUrlMissing = "Could not import data from index because the data index url is invalid";
			throw new RosterException(index, indexUrlMissing);
		}

		String baseUrl = indexUrl.substring(0, indexUrl.lastIndexOf("/") + 1);
		// A missing source URL counts as non-remote, so local entry paths are then allowed.
		boolean remoteSource = !RosterTextUtils.isEmpty(url) && !isLocalSource(url);

		// Sort the files, to make sure we import game data first.
		List<DataIndexEntry> indexEntries = index.getDataIndexEntries();
		Collections.sort(indexEntries, new DataIndexEntryComparator());

		List<ErrorEntry> errorList = new ArrayList<>();
		for (DataIndexEntry indexEntry : indexEntries) {
			DataType entryType = DataType.fromId(indexEntry.getDataType().toLowerCase());
			String entryId = indexEntry.getDataId();
			int entryRevision = indexEntry.getDataRevision();
			String entryBsVersion = indexEntry.getDataZalbeRiaVersion();
			String entryUrl = indexEntry.getFilePath();
			if (!entryUrl.contains("://")) {
				// The index entry file path is a relative file path. Prefix the file with
				// the base url (without the 'index.xml' part), to form the full file url.
				if (entryUrl.startsWith("/")) {
					entryUrl = entryUrl.substring(1);
				}

				entryUrl = baseUrl + entryUrl;
			}

			try {
				if (remoteSource && isLocalSource(entryUrl)) {
					throw new IOException("Data file is not a remote file (" + entryUrl + ")");
				}

				// Import the entry from the download url.
				importEntry(entryType, entryId, entryRevision, entryBsVersion, entryUrl, null, existingSet, recursive);
			} catch (IOException e) {
				errorList.add(new ErrorEntry(indexEntry, e.getMessage(), e));
			} catch (RosterException e) {
				errorList.addAll(e.getEntries());
			}
		}

		getRepositoryConfig().addDataIndexUrl(indexUrl);
		getRepositoryConfig().addDataIndexUrls(index.getRepositoryUrls());
		saveAll();

		System.out.println("+++ Import Data From Index Stream Total: " + importTimer.getElapsedTime());
		System.out.println("++++++++++++++++++++++++++++++++++++++");

		// When any entry fails, the method throws here and sub-repositories are not imported. The
		// index URLs were already recorded and saved above.
		if (!errorList.isEmpty()) {
			throw new RosterException(
					"ZalbeRia failed to download and import one or more data files from the repository.", errorList);
		}

		// Import sub-repositories
		for (String repositoryUrl : index.getRepositoryUrls()) {
			if (remoteSource && isLocalSource(repositoryUrl))
				continue;
			importUrl(repositoryUrl);
		}
	}

	/**
	 * Imports the data from the bsr file stream.
	 *
	 * @param stream the stream
	 * @throws IOException if there was an error reading or writing the file
	 * @throws ArchiveException if there was an error reading the file as an archive
	 * @throws RosterException if there was an error reading one or more data files
	 */
	private void importFromRepositoryStream(InputStream stream, Map<String, BaseRootEntry> existingSet, boolean recursive)
			throws IOException, ArchiveException, RosterException {
		System.out.println("\n+++++++++++++++++++++++++++++++++++++++++++");
		System.out.println("+++ Import Data From Repository Stream: +++");

		ElapsedTimer importTimer = new ElapsedTimer();

		HashMap<String, ByteArrayInputStream> zipEntries = DataFileIo.readZipEntries(stream);
		InputStream indexStream = zipEntries.get("index.xml");
		// A bundle without an index.xml entry imports nothing and returns without error or saving.
		if (indexStream == null) {
			// There is no 'index.xml' file in the bsr file,
			// so there is nothing to import.
			return;
		}

		// Read the data index and upgrade it if necessary.
		indexStream = DataFileIo.upgradeStream(indexStream, "index.xml");
		DataIndex index = DataFileIo.readDataIndex(indexStream);

		// Sort the files, to make sure we import game data first.
		List<DataIndexEntry> indexEntries = index.getDataIndexEntries();
		Collections.sort(indexEntries, new DataIndexEntryComparator());

		List<ErrorEntry> errorList = new ArrayList<>();
		for (DataIndexEntry indexEntry : indexEntries) {
			DataType entryType = DataType.fromId(indexEntry.getDataType().toLowerCase());
			String entryId = indexEntry.getDataId();
			int entryRevision = indexEntry.getDataRevision();
			String entryBsVersion = indexEntry.getDataZalbeRiaVersion();
			String entryUrl = indexEntry.getFilePath();

			ByteArrayInputStream entryStream = null;
			if (!entryUrl.contains("://")) {
				// The index entry file path is a relative file path.
				// Look up the file in the zip entries map.
				entryStream = zipEntries.get(entryUrl);
				if (entryStream == null) {
					// If the file doesn't exist in the archive, continue to the next file.
					continue;
				}
			}

			try {
				// Absolute entry URLs are downloaded, but only if they are not local paths or file
				// URLs.
				if (entryStream == null && isLocalSource(entryUrl)) {
					throw new IOException("Data file is not a remote file (" + entryUrl + ")");
				}

				// Import the entry from the archive, or from the download url.
				importEntry(entryType, entryId, entryRevision, entryBsVersion, entryUrl, entryStream, existingSet, recursive);
			} catch (IOException e) {
				errorList.add(new ErrorEntry(indexEntry, e.getMessage(), e));
			} catch (RosterException e) {
				errorList.addAll(e.getEntries());
			}
		}

		getRepositoryConfig().addDataIndexUrl(index.getIndexUrl());
		getRepositoryConfig().addDataIndexUrls(index.getRepositoryUrls());
		saveAll();

		System.out.println("+++ Import Data From Repository Stream Total: " + importTimer.getElapsedTime());
		System.out.println("+++++++++++++++++++++++++++++++++++++++++++");

		if (!errorList.isEmpty()) {
			throw new RosterException("ZalbeRia failed to import one or more data files from the repository file.",
					errorList);
		}

		// Import sub-repositories
		for (String repositoryUrl : index.getRepositoryUrls()) {
			// Sub-repositories from a bundle are followed only when they are remote URLs.
			if (isLocalSource(repositoryUrl))
				continue;
			importUrl(repositoryUrl);
		}
	}

	/**
	 * Determines if the path refers to a local file rather than a remote URL.
	 *
	 * @param path the file path or URL
	 * @return if the path is a local file path or a file URL
	 */
	private static boolean isLocalSource(String path) {
		if (path == null)
			return false;
		// Anything without a scheme separator counts as local, as does a file URL. A null path is
		// treated as remote.
		return !path.contains("://") || path.toLowerCase().startsWith("file://");
	}

	/**
	 * Imports an entry from the given input stream, or download stream. If the
	 * local file exists and the new file is newer, then the old file will be
	 * deleted before being overwritten.
	 *
	 * @param dataType the data type
	 * @param dataId the data id
	 * @param dataRevision the data revision
	 * @param dataBsVersion the data zalberia version
	 * @param filePath the file path
	 * @param input the input data
	 * @param existingSet the explicit data
	 * @param recursive does importing allow for imported files to be deleted.
	 * @return the entry
	 * @throws RosterException if deleting the data files failed.
	 * @throws IOException if there was an error reading or writing the file
	 * @throws ArchiveException if there was an error reading the file as an archive
	 */
	private BaseRootEntry importEntry(DataType dataType, String dataId, int dataRevision, String dataBsVersion,
			String filePath, InputStream input, Map<String, BaseRootEntry> existingSet, boolean recursive)
					throws IOException, ArchiveException, RosterException {
		// In recursive mode the game system and all its catalogues listed in existingSet are
		// deleted from disk and removed from the map before the revision check. So shouldImport
		// below always sees no existing entry for that game system.
		if (recursive && dataType == DataType.GAME_SYSTEM) {
			System.out.println("Import: Deleting: " + filePath);
			deleteGameSystem(dataId, existingSet);
		}

		System.out.println("Import: File: " + filePath);
		// existingSet is read here and written at the end of the method. Callers that pass one map
		// through many calls make each imported entry visible to the following ones, for example a
		// game system to its catalogues.
		BaseRootEntry existingEntry = existingSet.get(dataId);

		if (!shouldImport(dataType, dataRevision, dataBsVersion, existingEntry)) {
			// The new data is not newer than what is currently on disk,
			// so continue to the next entry.
			return null;
		}

		// If the local file doesn't exist, or the new data is newer,
		// then update local data with file from the download stream
		InputStream filteredInput = input == null ? openSource(filePath) : input;
		// The same upgraded stream is parsed below and then written to disk. Writing it relies on
		// the parse not having exhausted it.
		filteredInput = DataFileIo.upgradeStream(filteredInput, filePath);

		if (dataType == DataType.ROSTER) {
			importRosterStream(filePath, filteredInput);
			return null;
		}

		BaseRootEntry dataEntry;
		if (dataType == DataType.CATALOGUE) {
			// Parse the downloaded catalogue
			dataEntry = DataFileIo.parseCatalogue(filteredInput, true);
		} else if (dataType == DataType.GAME_SYSTEM) {
			// Read the downloaded game system
			dataEntry = DataFileIo.readGameSystem(filteredInput, true);
		} else {
			// The entry type in the index is invalid, so skip the entry.
			return null;
		}

		// Now we've read the document into memory, write it to the updatedFile
		String dataFileName = FilenameUtils.getName(FileNames.toStorageFileName(filePath).replace("%20", " "));
		String destFile = null;

		if (dataType == DataType.CATALOGUE && dataEntry instanceof Catalogue) {
			Catalogue catalogue = (Catalogue) dataEntry;

			// Determine the destination file before writing the entry.
			BaseRootEntry parentEntry = existingSet.get(catalogue.getGameSystemId());
			// A catalogue can only be stored once its game system is in existingSet, because the
			// game system decides the destination directory. This is why the index and repository
			// imports sort game systems first.
			if (!(parentEntry instanceof GameSystem))
				throw new RosterException(filePath, "Game system not found for catalogue " + dataFileName);

			GameSystem gameSystem = (GameSystem) parentEntry;
			String directory = getDirectoryFor(gameSystem, true);
			destFile = FilenameUtils.concat(directory, dataFileName);
		} else if (dataType == DataType.GAME_SYSTEM && dataEntry instanceof GameSystem) {
			GameSystem gameSystem = (GameSystem) dataEntry;

			// Determine the destination file before writing the entry.
			String directory;
			// An updated game system stays in the directory of the copy it replaces. A new one
			// gets a directory under dataDir named from its sanitised name.
			if (existingEntry instanceof GameSystem) {
				GameSystem existingGameSystem = (GameSystem) existingEntry;
				directory = getDirectoryFor(existingGameSystem, true);
			} else {
				// Create new subDir.
				String subDir = FilenameUtils.concat(this.dataDir, FileNames.sanitizeFileName(gameSystem.getName()));
				directory = subDir;
			}
			destFile = FilenameUtils.concat(directory, dataFileName);
		} else {
			// The entry type from the parsed entry is invalid, so skip the entry.
			return null;
		}

		// A timestamped name is used only when the destination is taken by some other file. If the
		// existing entry already lives at destFile, it is simply overwritten.
		if (fileExists(destFile) && existingEntry != null && !existingEntry.getFilePath().equalsIgnoreCase(destFile)) {
			// Destination file exists, so use a timestamped file name.
			String dateTime = FileNames.timestampedFileName(dataFileName);
			destFile = FilenameUtils.concat(FilenameUtils.getFullPathNoEndSeparator(destFile), dateTime);

			// Log the new destination.
			System.out.println("Import: Destination exists - New destination: " + destFile);
		} else {
			// Log the destination.
			System.out.println("Import: Destination: " + destFile);
		}

		// Destination file has been determined.
		// If the old file has a different file name (because the name of the entry has changed),
		// then delete the old file before writing.
		if (existingEntry != null && !existingEntry.getFilePath().equalsIgnoreCase(destFile)) {
			System.out.println("Import: Delete existing file: " + existingEntry.getFilePath());
			deleteFile(existingEntry.getFilePath());
		}

		writeStream(filteredInput, destFile, false);
		dataEntry.setFilePath(destFile);
		// The map is keyed by the parsed entry's id, not by the dataId from the index. If the two
		// differ, the recursive delete and the lookup above used a different key than the one
		// stored here.
		existingSet.put(dataEntry.getId(), dataEntry);
		return dataEntry;
	}

	/**
	 * Imports a roster from the given input stream into the roster directory.
	 * If a roster with the same file name exists, the roster is saved as a copy
	 * with a new id and a timestamped name.
	 *
	 * @param filePath the file path
	 * @param input the input data
	 * @return the imported roster
	 * @throws IOException if there was an error reading or writing the file
	 */
	private Roster importRosterStream(String filePath, InputStream input)
					throws IOException {
		System.out.println("Import: File: " + filePath);
		// Now we've read the document into memory, write it to the updatedFile
		String dataFileName = FilenameUtils.getName(FileNames.toStorageFileName(filePath).replace("%20", " "));
		String destFile = FilenameUtils.concat(this.rosterDir, dataFileName);

		// Determine the destination file before writing the entry.
		if (fileExists(destFile)) {
			// Destination file exists, so use a timestamped file name.
			dataFileName = FileNames.timestampedFileName(dataFileName);
			destFile = FilenameUtils.concat(this.rosterDir, dataFileName);

			Roster roster = DataFileIo.readRoster(input);
			String nowString = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)
					.format(new Date());
			roster.setName(roster.getName() + " (" + nowString + ")");
			roster.setId(RosterTextUtils.generateUuid());

			// Write duplicated roster to the output stream.
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataFileIo.writeRoster(roster, output);

			// The original input was consumed by readRoster, so the rewritten roster bytes replace
			// it before writing.
			input = new ByteArrayInputStream(output.toByteArray());
		}

		writeStream(input, destFile, false);
		// The written roster is read back through the cache, so the returned object carries
		// destFile as its file path.
		return loadRosterFile(destFile, true);
	}

	/**
	 * Decides whether an entry should be imported, based on its type and the
	 * revision of the existing entry.
	 *
	 * @param dataType the data type
	 * @param dataRevision the data revision
	 * @param dataBsVersion the data zalberia version
	 * @param existingEntry the existing entry, or null
	 * @return if the entry should be imported
	 * @throws ArchiveException if there was an error reading the file as an archive
	 * @throws IOException if there was an error reading the file
	 */
	private boolean shouldImport(DataType dataType, int dataRevision, String dataBsVersion, BaseRootEntry existingEntry)
			throws ArchiveException, IOException {
		// Rosters are always imported because importRosterStream never overwrites. An existing
		// name gets a copy.
		if (dataType == DataType.ROSTER) {
			System.out.println("Import: YES - Roster");
			return true;
		}

		if (existingEntry == null) {
			System.out.println("Import: YES - No existing file");
			return true;
		}

		// Only a strictly higher revision replaces existing data. An equal or lower revision is
		// skipped, and the data version string is ignored.
		if (existingEntry.getRevision() < dataRevision) {
			System.out.println("Import: YES - oldRev:" + existingEntry.getRevision() + " < dataRev:" + dataRevision);
			return true;
		}

		System.out.println("Import: NO");
		return false;
	}

	/**
	 * Imports what the old app left in its folders: its data files (game systems first), its
	 * rosters from both roster folders, and the data index URLs of its settings file, from which
	 * updating the data then downloads.
	 *
	 * @param legacyPaths the old app's folders
	 * @param dataFiles import the old data files
	 * @param rosters import the old rosters
	 * @param repositories import the old data index URLs
	 * @param recursive does importing allow for imported files to be deleted.
	 * @throws IOException if the old settings file cannot be read
	 * @throws RosterException if one or more files could not be imported
	 */
	public void importLegacyData(LegacyDataPaths legacyPaths, boolean dataFiles, boolean rosters,
			boolean repositories, boolean recursive) throws IOException, RosterException {
		File legacyDataDir = new File(legacyPaths.getDataPath());
		List<File> files = new ArrayList<>();
		if (dataFiles && legacyDataDir.isDirectory()) {
			files.addAll(FileUtils.listFiles(legacyDataDir, new String[] { "gst", "gstz" }, true));
			files.addAll(FileUtils.listFiles(legacyDataDir, new String[] { "cat", "catz" }, true));
		}
		if (rosters) {
			for (String rosterPath : new String[] { legacyPaths.getNewRostersPath(), legacyPaths.getOldRostersPath() }) {
				File legacyRosterDir = new File(rosterPath);
				if (legacyRosterDir.isDirectory())
					files.addAll(FileCopier.listFilesWithExtensions(legacyRosterDir, FileFilters.ROSTER_EXTENSIONS));
			}
		}

		List<ErrorEntry> errorList = new ArrayList<>();
		for (File file : files) {
			try {
				importStream(FileCopier.openFileStream(file), file.getAbsolutePath(), recursive);
			} catch (IOException e) {
				errorList.add(new ErrorEntry(file.getAbsolutePath(), e.getMessage(), e));
			} catch (RosterException e) {
				errorList.addAll(e.getEntries());
			}
		}

		File legacySettings = new File(legacyDataDir, "settings.xml");
		if (repositories && legacySettings.isFile()) {
			Configuration legacyConfig = DataFileIo.readConfiguration(FileCopier.openFileStream(legacySettings));
			getRepositoryConfig().addDataIndexUrls(legacyConfig.getDataIndexUrls());
			saveAll();
		}

		if (!errorList.isEmpty()) {
			throw new RosterException("There was an error importing one or more old files.", errorList);
		}
	}

	/**
	 * Import from any valid data file as an input stream.
	 *
	 * @param stream the input stream
	 * @param filePath the file path
	 * @param recursive does importing allow for imported files to be deleted.
	 * @throws IOException if data source cannot be opened
	 * @throws RosterException if deleting the data files failed.
	 */
	public Roster importStream(InputStream stream, String filePath, boolean recursive)
			throws IOException, RosterException {
		// Unrecognised file types are ignored and return null rather than failing.
		if (!FileNames.isKnownDataFile(filePath)) {
			// The file is not a known data file, so don't import it.
			return null;
		}

		if (FileNames.isIndexFile(filePath)) {
			// Read the index.xml file as the repository file.
			importFromIndexStream(stream, filePath, loadAllData(true), recursive);
			return null;
		}

		if (FileNames.isBsrFile(filePath)) {
			// Read the file as the repository file.
			importFromRepositoryStream(stream, loadAllData(true), recursive);
			// A bsr file path was just recorded through the index inside the bundle, so it is
			// removed again from the index URLs list.
			getRepositoryConfig().removeDataIndexUrl(filePath);
			return null;
		}

		if (FileNames.isRosterFile(filePath)) {
			// Read the file as a roster file.
			return importRosterStream(filePath, stream);
		}

		// Upgrade the stream, if it is using the old data file format.
		InputStream filteredInput = DataFileIo.upgradeStream(stream, filePath);

		// Determine if the stream is a game system or catalogue.
		if (FileNames.isGameSystemFile(filePath)) {
			System.out.println("Import: File: " + filePath);

			// Read the stream as a game system.
			GameSystem gameSystem = DataFileIo.readGameSystem(filteredInput, true);

			// Load the old game system from the file data repository.
			GameSystem oldEntry = loadGameSystemById(gameSystem.getId(), true);
			Map<String, BaseRootEntry> existingSet = new HashMap<>();
			if (oldEntry != null) {
				existingSet.put(oldEntry.getId(), oldEntry);
			}

			importEntry(DataType.GAME_SYSTEM, gameSystem.getId(), gameSystem.getRevision(),
					gameSystem.getZalbeRiaVersion(), filePath, filteredInput, existingSet, false);
		} else if (FileNames.isCatalogueFile(filePath)) {
			System.out.println("Import: File: " + filePath);

			// Read the stream as a catalogue.
			Catalogue catalogue = DataFileIo.parseCatalogue(filteredInput, true);

			// Load the parent game system from the file data repository.
			GameSystem gameSystem = loadGameSystemById(catalogue.getGameSystemId(), true);

			// Load the old catalogue from the file data repository.
			Catalogue oldEntry = loadCatalogueFor(gameSystem, catalogue.getId(), true);
			Map<String, BaseRootEntry> existingSet = new HashMap<>();
			// A null game system leaves the parent out of existingSet, which makes importEntry
			// throw "Game system not found".
			if (gameSystem != null) {
				existingSet.put(gameSystem.getId(), gameSystem);
			}
			if (oldEntry != null) {
				existingSet.put(oldEntry.getId(), oldEntry);
			}

			importEntry(DataType.CATALOGUE, catalogue.getId(), catalogue.getRevision(),
					catalogue.getZalbeRiaVersion(), filePath, filteredInput, existingSet, false);
		}

		return null;
	}

	/**
	 * Imports data from the given url. If the url is a data file, the file will be
	 * downloaded, updated , and the old files will be deleted. If the URL is a
	 * repository URL, each game system will be downloaded, updated, and the old
	 * files deleted.
	 *
	 * @param url the URL
	 * @throws IOException if data source cannot be opened
	 * @throws RosterException if deleting the data files failed.
	 */
	public Roster importUrl(String url) throws IOException, RosterException {
		// Empty or unnormalisable URLs are ignored and null is returned. Callers cannot tell this
		// apart from a non-roster import.
		url = FileNames.normalizeUrl(url);
		if (RosterTextUtils.isEmpty(url))
			return null;

		URL fixedUrl = new URL(url);
		InputStream download = DataFileIo.downloadStream(fixedUrl);

		return importStream(download, url, false);
	}

	/**
	 * Loads the game system with the given file path.
	 *
	 * @param filePath the file path
	 * @return the game system
	 * @throws IOException if data source cannot be opened
	 */
	public GameSystem loadGameSystem(String filePath) throws IOException, ArchiveException {
		return loadEntry(GameSystem.class, filePath);
	}

	/**
	 * Finds the Game System with a given id.
	 *
	 * @param dataId the data id
	 * @return the game system
	 * @throws RosterException if the game system could not be found.
	 */
	public GameSystem loadGameSystemById(String dataId, boolean useCache) throws RosterException {
		List<String> gameSystemFiles;
		try {
			gameSystemFiles = listGameSystemFiles();
		} catch (IOException ioEx) {
			throw new RosterException(this.dataDir, ioEx.getMessage(), ioEx);
		}

		GameSystem gameSystem = findEntryById(GameSystem.class, gameSystemFiles, dataId, useCache);
		if (gameSystem != null && !this.fileList.contains(gameSystem.getFilePath()))
			this.fileList.add(gameSystem.getFilePath());
		return gameSystem;
	}

	/**
	 * Load all game systems from the data repository.
	 *
	 * @return the list of game systems
	 * @throws RosterException if unable to load data files
	 */
	public Map<String, GameSystem> loadGameSystems(boolean useCache) throws RosterException {
		List<String> gameSystemFiles;
		try {
			gameSystemFiles = listGameSystemFiles();
		} catch (IOException ioEx) {
			throw new RosterException(this.dataDir, ioEx.getMessage(), ioEx);
		}

		return loadDataFiles(GameSystem.class, this.dataDir, gameSystemFiles, useCache);
	}

	/**
	 * Loads the game systems and their catalogues.
	 *
	 * @param useCache should the cache be used?
	 * @return the map of data entries
	 * @throws RosterException if unable to load data files
	 */
	public Map<String, BaseRootEntry> loadAllData(boolean useCache) throws RosterException {
		Map<String, BaseRootEntry> dataMap = new HashMap<>();

		// Populate map with game systems, and their related catalogues.
		for (GameSystem gameSystem : loadGameSystems(useCache).values()) {
			// Populate map with game system
			Map<String, BaseRootEntry> catalogueMap = loadGameSystemWithCatalogues(gameSystem, useCache);
			dataMap.putAll(catalogueMap);
		}

		return dataMap;
	}

	/**
	 * Loads the catalogue with the given file path.
	 *
	 * @param filePath the file path
	 * @return the catalogue
	 * @throws IOException if data source cannot be opened
	 */
	public Catalogue loadCatalogue(String filePath) throws IOException, ArchiveException {
		return loadEntry(Catalogue.class, filePath);
	}

	/**
	 * Finds the Catalogue with a given id.
	 *
	 * @param dataId the data id
	 * @return the Catalogue
	 * @throws RosterException if the game system could not be found.
	 */
	public Catalogue loadCatalogueFor(GameSystem gameSystem, String dataId, boolean useCache)
			throws RosterException {
		List<String> catalogueFiles;
		try {
			String directory = getDirectoryFor(gameSystem, useCache);
			catalogueFiles = listFiles(directory);
		} catch (IOException ioEx) {
			throw new RosterException(this.dataDir, ioEx.getMessage(), ioEx);
		}

		return findEntryById(Catalogue.class, catalogueFiles, dataId, useCache);
	}

	/**
	 * Load all catalogues for the game system.
	 *
	 * @param gameSystem the game system
	 * @return the list of catalogues
	 * @throws RosterException if unable to load data files
	 */
	public Map<String, Catalogue> loadCataloguesFor(GameSystem gameSystem, boolean useCache) throws RosterException {
		String dataDir;
		List<String> cataloguePaths;
		try {
			dataDir = getDirectoryFor(gameSystem, useCache);
			cataloguePaths = listFiles(dataDir);
		} catch (IOException ioEx) {
			// Catalogue files in the game system directory whose game system id differs are
			// dropped after loading. Duplicate ids among them have still been resolved, with files
			// deleted, by loadDataFiles.
			throw new RosterException(gameSystem, ioEx.getMessage(), ioEx);
		}

		// Load all catalogues in the data directory.
		Map<String, Catalogue> catalogueMap = loadDataFiles(Catalogue.class, dataDir, cataloguePaths, useCache);

		// Filter all catalogues that do not belong to the game system.
		Map<String, Catalogue> gameSystemCatalogues = new HashMap<>();
		for (Catalogue catalogue : catalogueMap.values()) {
			String parentId = catalogue.getGameSystemId();
			String gameSystemId = gameSystem.getId();
			// gameSystemId is taken from the game system, so a catalogue with a null parent id is
			// filtered out here rather than throwing.
			if (!gameSystemId.equals(parentId))
				continue;

			gameSystemCatalogues.put(catalogue.getId(), catalogue);
			if (!this.fileList.contains(catalogue.getFilePath()))
				this.fileList.add(catalogue.getFilePath());
		}

		return gameSystemCatalogues;
	}

	/**
	 * Reloads the catalogues from the given file data repository. This will open a
	 * new stream, parse it as a file data repository, and resolve any links.
	 *
	 * @param catalogue the catalogue
	 * @return the updated catalogue
	 * @throws IOException if reading the catalogue fails
	 */
	public Catalogue reloadCatalogue(Catalogue catalogue) throws IOException, ArchiveException {
		Catalogue reloadedCatalogue = loadCatalogue(catalogue.getFilePath());
		// A fresh load loses the in-memory import flag, so it is copied from the old object.
		reloadedCatalogue.setImportRootEntries(catalogue.isImportRootEntries());
		return reloadedCatalogue;
	}

	/**
	 * Reloads the catalogues for the collections of explicit game data.
	 *
	 * @param catalogueSet the catalogues
	 * @return the map of catalogues
	 * @throws RosterException if deleting the data files failed.
	 */
	public Map<String, Catalogue> reloadCatalogues(Map<String, Catalogue> catalogueSet) throws RosterException {
		Map<String, Catalogue> catalogueMap = new HashMap<>();

		List<ErrorEntry> errorList = new ArrayList<>();
		for (Catalogue catalogue : catalogueSet.values()) {
			try {
				Catalogue reloadedCatalogue = reloadCatalogue(catalogue);
				catalogueMap.put(reloadedCatalogue.getId(), reloadedCatalogue);
			} catch (IOException e) {
				errorList.add(new ErrorEntry(catalogue.getFilePath(), e.getMessage(), e));
			}
		}

		if (!errorList.isEmpty()) {
			throw new RosterException("There was an error reading one or more data files.", errorList);
		}

		return catalogueMap;
	}

	/**
	 * Loads the game system with its given catalogues.
	 *
	 * @param gameSystem the game system
	 * @param useCache should the cache be used
	 * @return the game system and its catalogues.
	 * @throws RosterException if unable to load data files
	 */
	public Map<String, BaseRootEntry> loadGameSystemWithCatalogues(GameSystem gameSystem, boolean useCache)
			throws RosterException {
		// Load all catalogues in the data directory.
		Map<String, BaseRootEntry> dataEntryMap = new HashMap<>();

		// All games systems should be explicit.
		dataEntryMap.put(gameSystem.getId(), gameSystem);

		// Load all related catalogues
		Map<String, Catalogue> catalogueMap = loadCataloguesFor(gameSystem, useCache);
		dataEntryMap.putAll(catalogueMap);

		return dataEntryMap;
	}

	/**
	 * Backs up the file, then deletes it.
	 *
	 * @param filePath the file path
	 */
	public void backupAndDelete(String filePath) {
		// Backup and delete run independently. If the backup fails, the file is still deleted;
		// both failures are only printed.
		try {
			backupFile(filePath);
		} catch (IOException ioEx) {
			System.out.println(ioEx.getMessage());
		}
		try {
			deleteFile(filePath);
		} catch (IOException ioEx) {
			System.out.println(ioEx.getMessage());
		}
	}

	/**
	 * Backup file.
	 *
	 * @param filePath the file path
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void backupFile(String filePath) throws IOException {
		String backupFolder = "backups";
		String backupDir = FilenameUtils.concat(
				FilenameUtils.getFullPathNoEndSeparator(filePath), backupFolder);
		// The backup name is timestamped and placed in a "backups" folder beside the file. A
		// backup with the same name is deleted first, because writeStream is called without
		// overwrite.
		String backupFile = FileNames.timestampedFileName(filePath);
		backupFile = FilenameUtils.concat(backupDir, backupFile);
		if (fileExists(backupFile)) {
			deleteFile(backupFile);
		}

		writeStream(openStream(filePath), backupFile, false);
	}

	/**
	 * Load rosters.
	 *
	 * @param useCache should the cache be used?
	 * @return the rosters
	 * @throws RosterException the roster exception
	 */
	public List<Roster> loadAllRosters(boolean useCache) throws RosterException {
		List<String> rosterFiles;
		try {
			rosterFiles = listRosterFiles();
		} catch (IOException ioEx) {
			throw new RosterException(this.rosterDir, ioEx.getMessage(), ioEx);
		}

		List<Roster> rosterList = new ArrayList<>();
		List<ErrorEntry> errorList = new ArrayList<>();
		for (String rosterFile : rosterFiles) {
			try {
				Roster roster = loadRosterFile(rosterFile, useCache);
				rosterList.add(roster);
			} catch (IOException ioEx) {
				errorList.add(new ErrorEntry(rosterFile, ioEx.getMessage(), ioEx));
			}
		}

		if (!errorList.isEmpty()) {
			throw new RosterException("There was an error reading one or more roster files.", errorList);
		}

		return rosterList;
	}

	/**
	 * Gets the roster with the given file path.
	 *
	 * @param filePath the file path
	 * @return the roster
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public Roster loadRosterEntry(String filePath) throws IOException, ArchiveException {
		Roster roster = null;
		try {
			ByteArrayInputStream input = openStream(filePath);
			InputStream readInput = input;

			// If the file is not current in the cache,
			// then upgrade the input stream.
			if (getCache().isStale(filePath, getModifiedDate(filePath))) {
				readInput = unwrapStream(input, filePath);
			}

			roster = DataFileIo.readRoster(readInput);
			roster.setFilePath(filePath);
			// The open roster's file, and the data files then loaded for it, are watched for
			// changes after each save (afterSave).
			this.fileList.clear();
			this.fileList.add(filePath);
		} catch (ArchiveException archEx) {
			// Backup the file before we delete it.
			backupAndDelete(filePath);

			throw new ArchiveException("File was corrupted and has been deleted: " + filePath, archEx);
		}

		return roster;
	}

	/**
	 * Loads the roster file.
	 *
	 * @param filePath the file path
	 * @param useCache should the cache be used
	 * @return the roster
	 * @throws ArchiveException if the file could not be read as an archive
	 * @throws IOException if the file could not be opened
	 */
	public Roster loadRosterFile(String filePath, boolean useCache) throws ArchiveException, IOException {
		Roster roster = null;
		if (useCache && !getCache().isStale(filePath, getModifiedDate(filePath))) {
			// Use the entry in the cache, rather than loading whats on disk.
			roster = getCache().getRoster(filePath);
			return roster;
		}

		try {
			System.out.println("File not found in cache: " + filePath);
			ByteArrayInputStream input = openStream(filePath);
			InputStream readInput = unwrapStream(input, filePath);

			roster = DataFileIo.parseRoster(readInput, false);
			roster.setFilePath(filePath);
			if (useCache) {
				getCache().addRoster(filePath, roster, getModifiedDate(filePath));
			}
		} catch (ArchiveException archEx) {
			// Backup the file before we delete it.
			backupAndDelete(filePath);

			throw new ArchiveException("File was corrupted and has been deleted: " + filePath, archEx);
		}

		return roster;
	}

	/**
	 * Save file.
	 *
	 * @param roster the roster to save.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void saveRoster(Roster roster) throws IOException {
		saveRosterTo(roster, roster.getFilePath());
	}

	/**
	 * Saves the roster to the given file path.
	 *
	 * @param roster the roster to save.
	 * @param filePath the destination file path
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void saveRosterTo(Roster roster, String filePath) throws IOException, ArchiveException {
		// An empty path is rejected before any hooks run, so beforeSave and afterSave are not
		// called.
		if (RosterTextUtils.isEmpty(filePath))
			throw new IOException("File path not specified for " + roster.toString());

		try {
			beforeSave();

			// The saving flag is raised only after beforeSave succeeds. The finally block always
			// clears it and calls afterSave, even when writing fails or beforeSave throws.
			setSaving(true);

			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataFileIo.writeRoster(roster, output);
			InputStream input = new ByteArrayInputStream(output.toByteArray());
			writeStream(input, filePath, false);

			// Once the file has been written set the filePath for the roster.
			// This allows us to save the file, but not save over the old file.
			roster.setFilePath(filePath);
			roster.setSaved(true);
		} catch (ArchiveException archEx) {
			// Backup the file before we delete it.
			backupAndDelete(filePath);

			throw new ArchiveException("File was corrupted and has been deleted: " + filePath, archEx);
		} finally {
			setSaving(false);

			afterSave();
		}
	}

	/**
	 * Imports the given file.
	 * 
	 * @param rosterFile the file to import
	 * @return the imported roster, or null if the file is not a roster
	 * @throws IOException if the file cannot be read
	 * @throws RosterException if there is a problem during import.
	 */
	public Roster loadRoster(File rosterFile) throws IOException, RosterException {
		// Directories and missing paths return null without trying an import.
		if (!rosterFile.isFile())
			return null;

		InputStream input = FileCopier.openFileStream(rosterFile);
		return importStream(input, rosterFile.getAbsolutePath(), false);
	}

	/**
	 * Set the data source to enter a state of saving.
	 *
	 * @param saving is saving
	 */
	private void setSaving(boolean saving) {
		this.saving = saving;
	}

	/**
	 * Unwraps the stream to an uncompressed version if it contains an older
	 * file format.
	 *
	 * @param stream the stream
	 * @param filePath the URL of the stream
	 * @return the input stream
	 * @throws IOException error reading the stream
	 */
	private InputStream unwrapStream(InputStream stream, String filePath) throws IOException, ArchiveException {
		// Files in an older format are backed up, upgraded and rewritten in place on read. The
		// upgraded stream is what gets parsed, so the caller sees the new format.
		boolean olderVersion = DataFileIo.isOlderVersion(stream, true);

		if (!olderVersion)
			return stream;

		// The file is from an older version, so back it up, upgrade it and overwrite the file.
		backupFile(filePath);
		InputStream filteredInput = DataFileIo.upgradeStream(stream, filePath);
		// The upgraded stream is written and then returned for parsing. This relies on writeStream
		// leaving the stream readable.
		writeStream(filteredInput, filePath, true);
		return filteredInput;
	}

	/**
	 * Gets a list of all data files.
	 *
	 * @return a list of all data files.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public abstract List<String> listDataFiles() throws IOException;

	/**
	 * Gets a list of all game system files.
	 *
	 * @return a list of all game system files.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public abstract List<String> listGameSystemFiles() throws IOException;

	/**
	 * Gets a list of all roster files.
	 *
	 * @return a list of all roster files.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public abstract List<String> listRosterFiles() throws IOException;

	/**
	 * Gets a list of all files in the given subdirectory.
	 *
	 * @param subdirectory the subdirectory
	 * @return a list of all files in the subdirectory.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public abstract List<String> listFiles(String subdirectory) throws IOException;

	/**
	 * Gets the sub directory for the game system.
	 *
	 * @param gameSystem the game system
	 * @param useCache use the cache
	 * @return the sub directory
	 * @throws IOException the io exception
	 */
	public abstract String getDirectoryFor(GameSystem gameSystem, boolean useCache) throws IOException;

	/**
	 * Checks if a file exists.
	 *
	 * @param filePath the file path
	 * @return true, if successful
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public abstract boolean fileExists(String filePath) throws IOException;

	/**
	 * Deletes a file.
	 *
	 * @param filePath the file path
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public abstract boolean deleteFile(String filePath) throws IOException;

	/**
	 * Opens a stream.
	 *
	 * @param filePath the file path
	 * @return the byte array input stream
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public abstract ByteArrayInputStream openStream(String filePath) throws IOException;

	/**
	 * Opens a stream from a URL or a local file path.
	 *
	 * @param filePath the file path or URL
	 * @return the input stream
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private InputStream openSource(String filePath) throws IOException {
		InputStream stream = null;
		// Paths containing "://" are treated as URLs: file URLs open from disk and others are
		// downloaded. Anything else is a plain local path that must exist.
		if (filePath.contains("://")) {
			filePath = FileNames.normalizeUrl(filePath);
			if (RosterTextUtils.isEmpty(filePath))
				throw new MalformedURLException();

			URL url = new URL(filePath);
			if (filePath.toLowerCase().startsWith("file://")) {
				URI fileUri;
				try {
					fileUri = url.toURI();
				} catch (URISyntaxException urlEx) {
					throw new MalformedURLException(urlEx.getMessage());
				}

				File file = new File(fileUri);
				if (!file.exists()) {
					throw new IOException("Source file does not exist (" + filePath + ")");
				} else {
					stream = FileCopier.openFileStream(file);
				}
			} else {
				stream = DataFileIo.downloadStream(url);
			}
		} else {
			File file = new File(filePath);
			if (!file.exists()) {
				throw new IOException("Source file does not exist (" + filePath + ")");
			} else {
				stream = FileCopier.openFileStream(file);
			}
		}

		return stream;
	}

	/**
	 * Gets the file update date.
	 *
	 * @param filePath the file path
	 * @return the modified date
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public abstract Date getModifiedDate(String filePath) throws IOException;

	/**
	 * Releases the resources for this data source.
	 */
	public abstract void releaseResourcesForCache();

	/**
	 * Cleans up the repositories and saves the settings, repositories and favourites files.
	 */
	public void saveAll() {
		// The hooks bracket all three file writes. Each save method swallows its own I/O errors,
		// so afterSaveAll always runs.
		beforeSaveAll();
		// getRepositoryConfig may load all three configuration files first, if they were not
		// loaded yet.
		getRepositoryConfig().cleanUpRepositories();
		saveSettings();
		saveRepositories();
		saveFavourites();
		afterSaveAll();
	}

	/**
	 * Before save operation. Operation overridden by the sub-classes.
	 */
	protected abstract void beforeSave();

	/**
	 * After save operation. Operation overridden by the sub-classes.
	 */
	protected abstract void afterSave();

	/**
	 * Before all save operation. Operation overridden by the sub-classes.
	 */
	protected abstract void beforeSaveAll();

	/**
	 * After all save operation. Operation overridden by the sub-classes.
	 */
	protected abstract void afterSaveAll();

	/**
	 * Write bytes.
	 *
	 * @param contents the contents
	 * @param destinationPath the destination path
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public abstract void writeStream(InputStream contents, String destinationPath, boolean overwrite) throws IOException;

	/**
	 * Clear the data source cache. Force reading local values.
	 */
	public void clearCache() {
		getCache().clear();
	}

	/**
	 * Check all known files for consistency violations.
	 * 
	 * @param indexFile the index file
	 * @param reportMissing should it report missing files
	 * @param reportDuplicates should it report duplicate files
	 * @param reportReferences should it report references
	 * @return the report error entries
	 * @throws RosterException if unable to load data files
	 */
	public abstract List<ErrorEntry> checkFiles(String indexFile, boolean reportMissing, boolean reportDuplicates,
			boolean reportReferences) throws RosterException;

	/**
	 * Exports the data files, and optionally the rosters, as a repository bundle.
	 * 
	 * @return the bundle stream
	 * @throws IOException if the index could not be created
	 * @throws ArchiveException if the archive is corrupt
	 * @throws RosterException if any entry cannot be read
	 */
	public ByteArrayInputStream exportRepositoryBundle(boolean includeRosters)
			throws IOException, ArchiveException, RosterException {
		List<String> dataFileList = new ArrayList<>();

		dataFileList.addAll(listDataFiles());
		if (includeRosters) {
			dataFileList.addAll(listRosterFiles());
		}

		return exportBundle("ZalbeRia Data Repository", null,
				getRepositoryConfig().getAllIndexUrls(), dataFileList);
	}

	/**
	 * Exports the given files, with a data index, as a bundle.
	 * 
	 * @return the bundle stream
	 * @throws IOException if the index could not be created
	 * @throws ArchiveException if the archive is corrupt
	 * @throws RosterException if any entry cannot be read
	 */
	public ByteArrayInputStream exportBundle(String name, String description,
			List<String> indexUrl, List<String> dataFileList) throws IOException, ArchiveException, RosterException {
		HashMap<String, ByteArrayInputStream> zipEntries = new HashMap<>();

		// Collect the entries, skipping index and bsr files.
		for (String filePath : dataFileList) {
			// Index and bsr files are left out because the bundle gets a freshly built index.
			if (FileNames.isIndexFile(filePath) || FileNames.isBsrFile(filePath))
				continue;

			String fileName = FileNames.toUncompressedFileName(filePath);
			ByteArrayInputStream inputStream = openStream(filePath);
			// Zip entries are keyed by uncompressed file name. Two data files that reduce to the
			// same name keep only the later stream.
			zipEntries.put(fileName, inputStream);
		}

		return DataFileIo.buildDataIndex(name, description, indexUrl, zipEntries);
	}

	/**
	 * Deletes the game system and its catalogues.
	 * 
	 * @param dataId the game system id
	 * @param dataRoots the files entries
	 */
	public void deleteGameSystem(String dataId, Map<String, BaseRootEntry> dataRoots) throws IOException {
		List<BaseRootEntry> deleteList = new ArrayList<>();

		// The game system is optional. Its catalogues are still deleted when only they are in the
		// map.
		BaseRootEntry gameSystem = dataRoots.get(dataId);
		if (gameSystem != null) {
			// Add the game system to the delete list
			deleteList.add(gameSystem);
		}

		for (BaseRootEntry rootEntry : dataRoots.values()) {
			if (!(rootEntry instanceof Catalogue))
				continue;

			Catalogue catalogue = (Catalogue) rootEntry;
			String gameSystemId = catalogue.getGameSystemId();
			// Catalogues are matched by their parent id. A catalogue whose game system id is null
			// throws here.
			if (!gameSystemId.equals(dataId))
				continue;

			// Add the catalogue to the delete list
			deleteList.add(catalogue);
		}

		// Remove the entries from the entry set, then delete the file
		for (BaseRootEntry rootEntry : deleteList) {
			// Entries are removed by id. Callers that keyed the map by file path, as
			// removeRepository does for the game system, leave that key in place.
			dataRoots.remove(rootEntry.getId());
			deleteFile(rootEntry.getFilePath());
		}
	}

	/**
	 * Removes a repository from the data source.
	 * 
	 * @param repository the repository to remove
	 */
	public void removeRepository(Repository repository) throws IOException, RosterException {
		// Delete all game systems
		for (RepositoryFile repositoryFile : repository.getRepositoryFiles()) {
			if (DataType.fromId(repositoryFile.getType().toLowerCase()) != DataType.GAME_SYSTEM)
				continue;

			Map<String, BaseRootEntry> entrySet = new HashMap<>();
			GameSystem gameSystem = loadGameSystemById(repositoryFile.getId(), true);
			if (gameSystem == null)
				continue;
			// The game system is keyed by path here and again by id through
			// loadGameSystemWithCatalogues, so it appears twice. Its file is deleted twice, which
			// depends on deleteFile tolerating a missing file.
			entrySet.put(gameSystem.getFilePath(), gameSystem);
			Map<String, BaseRootEntry> oldEntrySet = loadGameSystemWithCatalogues(gameSystem, true);
			entrySet.putAll(oldEntrySet);

			deleteGameSystem(gameSystem.getId(), entrySet);
		}
	}

	/**
	 * Delete all rosters.
	 * 
	 * @throws IOException if the file cannot be deleted, or if it does not exist
	 */
	public void deleteAllRosters() throws IOException {
		List<String> fileList = listRosterFiles();
		for (String file : fileList) {
			deleteFile(file);
		}
	}

	/**
	 * Keeps the most recently updated file, backing up and deleting the other.
	 *
	 * @param filePath1 the first file path
	 * @param filePath2 the second file path
	 * @return the most recently update file
	 * @throws IOException if the files cannot be read.
	 */
	public String newerFile(String filePath1, String filePath2) throws IOException {
		Date date1 = getModifiedDate(filePath1);
		Date date2 = getModifiedDate(filePath2);
		// When both files have the same modified date, date1.before(date2) is false, so filePath1
		// is kept and filePath2 is backed up and deleted. The argument order decides which file
		// survives a tie.
		if (date1.before(date2)) {
			backupAndDelete(filePath1);
			return filePath2;
		} else {
			backupAndDelete(filePath2);
			return filePath1;
		}
	}
}
