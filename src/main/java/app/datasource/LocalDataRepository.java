package app.datasource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.zalberia.model.data.GameSystem;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;

import app.datafile.FileCopier;
import app.datafile.FileNames;
import app.fileext.FileFilters;
import app.roster.ErrorEntry;
import app.roster.RosterException;
import app.roster.RosterTextUtils;

/**
 * A data repository backed by the local file system.
 *
 */
public class LocalDataRepository extends DataSource {

    // File monitors. Used to detect file changes.
    private FileAlterationMonitor dataMonitor;
    /**
     * Watches only the settings file. Created by afterSaveAll and cleared by beforeSaveAll.
     */
    private FileAlterationMonitor settingsMonitor;
    /**
     * Set only after a housekeeping run with no errors. After that, housekeep returns at once.
     */
    private boolean housekeepingDone = false;
    /**
     * While set, checkFiles returns an empty list without housekeeping, resetting or saving.
     */
    private boolean importing = false;

    /**
     * The settings monitor runs from construction on.
     */
    public LocalDataRepository(String repoDir, String dataDir, String sourceDir) {
        super(DataSourceType.LOCAL, repoDir, dataDir, sourceDir);

        // Start watching the settings file.
        afterSaveAll();
    }

    private Collection<File> listSourceFiles() throws IOException {
        return FileCopier.listDirectoryFiles(
                FileCopier.directoryOf(getDataDir())
        );
    }

    /**
     * A null monitor is a no-op. Each observer built by afterSave and afterSaveAll carries exactly
     * one listener, and only the first listener is removed.
     */
    private void stopMonitor(FileAlterationMonitor monitor) throws Exception {

        if(monitor == null) {
            return;
        }

        Iterable<FileAlterationObserver> observers =
                monitor.getObservers();
        Iterator<FileAlterationObserver> it =
                observers.iterator();

        while(it.hasNext()) {

            // Get the next observer instance, remove existing
            // listeners, then remove the observer from monitor.
            FileAlterationObserver observer = it.next();
            // Throws if an observer has no listener, so every observer added here needs one.
            FileAlterationListener listener =
                    observer.getListeners().iterator().next();
            observer.removeListener(listener);
            monitor.removeObserver(observer);
        }

        // Stop the monitor.
        monitor.stop();
    }

    /**
     * Housekeeps the received files, then resets the configuration
     * and saves all. Returns the errors that occurred.
     */
    @Override
    public List<ErrorEntry> checkFiles(String postPath, boolean deleteZipEntry, boolean verified, boolean binary) throws RosterException {

        List<ErrorEntry> entries =
                new ArrayList<ErrorEntry>();

        if(importing) {
            return entries;
        }

        importing = true;

        try {

            // Housekeep imported files.
            housekeep(postPath);
        }
        catch(RosterException ex) {
            // Housekeeping errors are returned, not thrown. The config reset and the full save
            // still run after a failure.
            entries.addAll(ex.getEntries());
        }

        try {

            // Reset app configuration.
            resetConfig();

            // Force full save
            saveAll();
        }
        finally {
            importing = false;
        }
        return entries;
    }

    /**
     * List all the roster files. Returns an empty
     * list if there are no saved roster files.
     *
     * @return A list of saved roster file names.
     */
    @Override
    public List<String> listRosterFiles() throws IOException {

        // Get the roster directory
        File directory = FileCopier.directoryOf(getRosterDir());

        // Filter roster formats.
        String[] extensions = FileFilters.ROSTER_EXTENSIONS;

        // List the files, convert to string paths.
        return FileCopier.toPaths(
                FileCopier.listFilesWithExtensions(directory, extensions)
        );
    }

    /**
     * Write a stream input to a resource file.
     *
     * @param stream The stream input.
     * @param resourceFilePath The resource file name.
     */
    @Override
    public void writeStream(InputStream stream, String resourceFilePath, boolean delete) throws IOException {

        // Copy the stream to file.
        FileCopier.copyStream(
                stream, new File(resourceFilePath), delete
        );
    }

    /**
     * Resolve a resource name to a file URL.
     *
     * @param resourceFilePath The resource file name.
     * @return The file URL.
     */
    @Override
    public URL resolveUrl(String resourceFilePath) throws IOException {
        // A relative path is resolved against the process working directory.
        return new File(resourceFilePath).toURI().toURL();
    }

    /**
     * Moves the imported settings.xml file to the settings file if that
     * does not exist yet, otherwise deletes the imported one. Then moves
     * all imported roster files to the rosters folder, giving a new name
     * to those whose name is already taken.
     *
     * A failure on one file does not stop the others. The collected
     * errors are thrown together at the end.
     */
    public void housekeep(String postPath) throws RosterException {

        // Runs at most once successfully per repository instance.
        if(housekeepingDone) {
            return;
        }

        // Receiving directory
        if(RosterTextUtils.isEmpty(postPath)) {
            // Returning here leaves housekeepingDone unset, so a later call with a real path still
            // housekeeps.
            return;
        }

        // Received data directory
        File rosz = new File(postPath);

        // Errors collected during housekeeping.
        List<ErrorEntry> entries =
                new java.util.ArrayList<ErrorEntry>();

        // A missing receiving directory is not an error and leaves housekeepingDone unset.
        if(!rosz.isDirectory()) {

            // Directory does not exist.
            // No imported resources to copy.
            return;
        }

        try {

            // Get the "data/" and "settings.xml" file.
            File data = new File(rosz, "data");
            File imported = new File(data, "settings.xml");
            File settings = new File(getSettingsFile());

            // If there is no imported settings.xml, neither branch runs and the settings file is
            // left as it is.
            if(imported.exists() && !settings.exists()) {

                // The settings file does not yet exist.
                // Move the imported settings.xml file there.
                FileUtils.moveFile(imported, settings);
            }
            else if(imported.exists() && settings.exists()) {

                // A settings file already exists.
                // Delete imported configurations.
                FileUtils.deleteQuietly(imported);
            }
        }
        catch(IOException ex) {

            // Track cause of exception. Does not prevent
            // other files from being copied
            entries.add(new ErrorEntry(ex));
        }

        // Runs even when the settings step failed, so rosters are still moved.
        try {

            // Get all roster files
            // @formatter:off
            Collection<File> imported = FileCopier.listFilesWithExtensions(
                    rosz, FileFilters.ROSTER_EXTENSIONS
            );
            File rosters = FileCopier.directoryOf(getRosterDir());

            for(File iroster : imported) {

                try {

                    // Resolve file path in rosters directory.
                    File target = new File(rosters, iroster.getName());

                    // Existing rosters are never overwritten. The import is moved under a
                    // timestamped name instead.
                    if(target.exists()) {

                        // Name taken, use another name.
                        target = new File(
                          rosters, FileNames.timestampedFileName(iroster.getName())
                        );
                    }

                    // Move the roster file.
                    FileUtils.moveFile(iroster, target);
                }
                catch(IOException ex) {

                    // Track exception, keep copying.
                    entries.add(new ErrorEntry(ex));
                }
            }
        }
        catch(IOException ex) {
            // A failure to list the files or to resolve the rosters directory skips all roster
            // moves.
            entries.add(new ErrorEntry(ex));
        }

        // housekeepingDone stays false, so the next call retries whatever was not moved.
        if(!entries.isEmpty()) {
            throw new RosterException(
                    "Errors during file housekeeping", entries
            );
        }
        // Done, report success.
        housekeepingDone = true;
    }

    /**
     * Open an input stream to a resource.
     *
     * @param filePath The resource file name.
     * @return The stream input.
     */
    @Override
    public ByteArrayInputStream openStream(String filePath) throws IOException {

        // Stream out the file as a byte array.
        // @formatter:off
        return FileCopier.readBytes(
                new File(filePath)
        );
    }

    /**
     * Delete a resource file.
     *
     * @param resourceFilePath The resource file name.
     * @return true if and only if the file or directory is successfully deleted,
     */
    @Override
    public boolean deleteFile(String resourceFilePath) throws IOException {

        // Remove from cache
        getCache().remove(resourceFilePath);

        // Delete silently
        return FileUtils.deleteQuietly(
                new File(resourceFilePath)
        );
    }

    /**
     * Return whether a file exists for the name.
     *
     * @param resourceFilePath The resource file name
     * @return True, if the file exists, false otherwise.
     */
    @Override
    public boolean fileExists(String resourceFilePath) throws IOException {

        // A null or empty path is reported as missing instead of resolving to a directory.
        if(RosterTextUtils.isEmpty(resourceFilePath)) {
            return false;
        }

        return new File(resourceFilePath).exists();
    }

    /**
     * Get the list of catalogue files for a dir path.
     *
     * @param directory The directory name.
     * @return A list of saved file names.
     */
    @Override
    public List<String> listFiles(String directory) throws IOException {

        File dir = FileCopier.directoryOf(directory);
        Collection<File> files =
                FileCopier.listFilesWithExtensions(dir, FileFilters.CATALOGUE_EXTENSIONS);

        return FileCopier.toPaths(files);
    }

    /**
     * Returns the save directory for a game system.
     *
     * @param gameSystem The game system model.
     * @param remote True, for a remote system path, false otherwise.
     * @return The data directory path.
     */
    @Override
    public String getDirectoryFor(GameSystem gameSystem, boolean remote) throws IOException {

        File gstDir =
                new File(gameSystem.getFilePath());
        // The remote flag has no effect here. The result is always the directory that holds the
        // game system file.
        return FileCopier.directoryPath(gstDir.getParentFile());
    }

    /**
     * List all the catalogue and game system files. Returns an empty
     * list if there are no saved data files.
     *
     * @return A list of saved data file names.
     */
    @Override
    public List<String> listDataFiles() throws IOException {

        // Each listed entry is searched as its own directory.
        Collection<File> directories = listSourceFiles();
        List<File> files = new ArrayList<File>();

        for(File directory : directories) {

            Collection<File> dirFiles =
                    FileCopier.listFilesWithExtensions(directory, FileFilters.CATALOGUE_AND_GAME_SYSTEM_EXTENSIONS);
            files.addAll(dirFiles);
        }

        return FileCopier.toPaths(files); // List of all catalogues and game systems.
    }

    /**
     * Starts monitoring the data files for changes.
     *
     */
    @Override
    public void afterSave() {

        // Attach a file observer.
        dataMonitor = new FileAlterationMonitor(1000);

        // Monitor data file changes
        for(String filePath : super.getFileList()) {

            // Empty paths in the file list get no observer.
            if(RosterTextUtils.isEmpty(filePath)) {
                continue;
            }

            File file = new File(filePath);
            NameFileFilter filter = new NameFileFilter(file.getName());
            // One observer per file. The name filter limits it to that single file in its parent
            // directory, and the monitor polls every 1000 ms.
            FileAlterationObserver observer = new FileAlterationObserver(file.getParentFile(), filter);

            // Add a listener.
            observer.addListener(new FileAlterationListenerAdaptor() {

                // Reports the absolute path, whatever form the path had in the file list.
                @Override
                public void onFileChange(File file) {

                    // Notify the file has changed.
                    notifyListeners(file.getAbsolutePath());
                }
            });

            // Adds the file observer.
            dataMonitor.addObserver(observer);
        }

        // Start the file monitor.
        try {
            dataMonitor.start();
        }
        catch(Exception ex) {
            // If starting fails, the monitor is stopped and cleared, so dataMonitor is null
            // afterwards.
            beforeSave();
        }
    }

    /**
     * Starts monitoring the settings file for changes.
     */
    @Override
    public final void afterSaveAll() {

        // Monitor settings file.
        settingsMonitor = new FileAlterationMonitor(1000);
        File settingsFile =
                new File(getSettingsFile());
        // Only the settings file itself is watched, not the rest of its directory.
        NameFileFilter filter = new NameFileFilter(settingsFile.getName());
        FileAlterationObserver observer = new FileAlterationObserver(
                settingsFile.getParentFile(), filter
        );

        // Add a file change listener.
        observer.addListener(new FileAlterationListenerAdaptor() {

            @Override
            public void onFileChange(File file) {

                // Update app config when settings change.
                resetConfig();
            }
        });

        settingsMonitor.addObserver(observer);

        // Start the settings monitor.
        try {
            settingsMonitor.start();
        }
        catch(Exception ex) {
            // On failure, settingsMonitor ends up null.
            beforeSaveAll();
        }
    }

    /**
     * List all the game system files. Returns an empty
     * list if there are no saved game system files.
     *
     * @return A list of saved game system file names.
     */
    @Override
    public List<String> listGameSystemFiles() throws IOException {

        Collection<File> directories = listSourceFiles();
        List<File> files = new ArrayList<File>();

        for(File directory : directories) {

            Collection<File> dirFiles =
                    FileCopier.listFilesWithExtensions(directory, FileFilters.GAME_SYSTEM_EXTENSIONS);
            files.addAll(dirFiles);
        }

        return FileCopier.toPaths(files); // List of all game systems.
    }

    /**
     * Stops the data file monitor.
     *
     */
    @Override
    public void beforeSave() {

        // Failures while stopping are ignored, and the field is always cleared so afterSave can
        // build a new monitor.
        try {

            // Stop monitor.
            stopMonitor(dataMonitor);
        }
        catch(Exception ex) {
            // Ignore failures while stopping.
        }

        // Un-initialize field.
        dataMonitor = null;
    }

    /**
     * Get the last modified date of a resource.
     *
     * @param resourceFilePath The resource file name.
     * @return The last modified date.
     */
    @Override
    public Date getModifiedDate(String resourceFilePath) throws IOException {

        // Get the modified date.
        File resource = new File(resourceFilePath);
        // File.lastModified returns 0 for a missing file, so this gives the epoch date, not an
        // exception.
        return new Date(resource.lastModified());
    }

    /**
     * Stops the settings file monitor.
     */
    @Override
    public void beforeSaveAll() {

        // Same rule as beforeSave: errors are ignored and the field is always nulled.
        try {

            // Stop settingsMonitor
            stopMonitor(settingsMonitor);
        }
        catch(Exception ex) {
            // Ignore failures while stopping.
        }

        // Uninitialize
        settingsMonitor = null;
    }

    /**
     * Releases resources. Local files hold none.
     */
    @Override
    public void releaseResourcesForCache() {
        // An empty implementation.
    }

    /**
     * The app keeps its folders on external storage, outside its private storage; the app asks this to learn
     * whether that storage is there (ZalbeRiaApplication.isDataSourceAvailable).
     */
    @Override
    public boolean isRemote() {
        return new File(getDataDir()).isDirectory() || new File(getDataDir()).mkdirs();
    }
}
