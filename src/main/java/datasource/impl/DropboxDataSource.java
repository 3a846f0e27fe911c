/*
 * Keeps roster, settings and game data files in step between the local file system and a Dropbox
 * account, while every read, write and listing is served from local copies held by a private
 * LocalDataRepository. checkFiles drives a full sync: one-time housekeeping, listing remote
 * folders, downloading newer remote files in parallel, then uploading newer or missing local files
 * through upload sessions that are committed in one batch. openStream, fileExists and
 * getModifiedDate pull a single file first, and writeStream uploads right after the local write.
 * The instance shares a lazily built client (dropped when the token is refused), a syncing flag
 * and a three-minute back-off window that starts after a sync with no errors. toRemotePath and
 * toLocalPath map local paths onto the fixed remote folders /data, /settings and /rosters and
 * back.
 */
package datasource.impl;

import app.datafile.FileCopier;
import app.datafile.FileNames;

import android.content.SharedPreferences;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.ListFolderContinueErrorException;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadSessionAppendV2Uploader;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionFinishArg;
import com.dropbox.core.v2.files.UploadSessionFinishBatchJobStatus;
import com.dropbox.core.v2.files.UploadSessionFinishBatchLaunch;
import com.dropbox.core.v2.files.UploadSessionFinishBatchResult;
import com.dropbox.core.v2.files.UploadSessionFinishBatchResultEntry;
import com.dropbox.core.v2.files.UploadSessionStartResult;
import com.dropbox.core.v2.files.UploadSessionStartUploader;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.sharing.ListSharedLinksBuilder;
import com.dropbox.core.v2.sharing.ListSharedLinksResult;
import com.dropbox.core.v2.sharing.RequestedVisibility;
import com.dropbox.core.v2.sharing.SharedLinkMetadata;
import com.dropbox.core.v2.sharing.SharedLinkSettings;

import app.datasource.DataSource;
import app.datasource.LocalDataRepository;
import app.datasource.DataSourceListener;
import app.roster.ElapsedTimer;
import app.roster.ErrorEntry;
import app.roster.RosterException;
import app.roster.RosterTextUtils;
import util.AppUtils;
import app.fileext.FileFilters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.zalberia.model.data.GameSystem;
import net.zalberia.model.roster.Roster;
import net.zalberia.server.DropboxServer;

import org.apache.commons.io.FilenameUtils;

/**
 * For accessing Roster files on Dropbox.<br> Accesses the local file system via a private
 * {@link LocalDataRepository}.
 */
public class DropboxDataSource extends DataSource {
    /**
     * Built on first use by getDateFormat and shared by all instances; only used to format dates
     * in log messages.
     */
    private static DateFormat dateFormat = null;

    /**
     * Cached client; null means not connected. getClient rebuilds it from the stored token on
     * demand, and clearToken resets it.
     */
    private DbxClientV2 client;
    /**
     * Set only when housekeeping ends connected and with no errors, so a failed or offline run is
     * tried again on the next checkFiles.
     */
    private boolean housekeepingDone;

    /**
     * Together with backoffUntil this forms the throttle read by canSync: after a sync with no
     * errors, automatic syncs and single-file pulls are skipped until backoffUntil passes.
     */
    private boolean backedOff;
    private long backoffUntil;
    /**
     * Makes checkFiles return at once while a sync is already running; finishSync clears it.
     */
    private boolean syncing;

    /**
     * Holds the access token under the key "dropbox-access-token".
     */
    private final SharedPreferences prefs;
    /**
     * All local file access goes through this repository; the Dropbox side only mirrors its files.
     */
    private final LocalDataRepository localSource;
    /**
     * Remote counterparts of the local directories, fixed absolute Dropbox paths set in the
     * constructor whatever local directories are passed.
     */
    private final String dataDir2;
    private final String favouritesFile2;
    private final String settingsDir2;
    private final String repositoriesFile2;
    private final String rostersDir;
    /**
     * Pool size for concurrent downloads and uploads in downloadBatch and uploadBatch.
     */
    private final int threadCount;
    private final String settingsFile2;

    public DropboxDataSource(SharedPreferences prefs, String dataDir, String settingsDir, String rosterDir, int threadCount) {
        // The same local directories go to the superclass and to the private LocalDataRepository,
        // so both resolve paths alike.
        super(DataSourceType.DROPBOX, dataDir, settingsDir, rosterDir);

        this.prefs = prefs;
        localSource = new LocalDataRepository(dataDir, settingsDir, rosterDir);
        housekeepingDone = false;

        this.threadCount = threadCount;
        backedOff = false;
        syncing = false;
        // backoffUntil starts at the current time, but canSync ignores it until backedOff becomes
        // true.
        backoffUntil = System.currentTimeMillis();

        dataDir2 = "/data";
        settingsDir2 = "/settings";
        rostersDir = "/rosters";
        // The three settings files sit together in the remote settings folder, e.g. settingsFile2
        // is "/settings/settings.xml".
        settingsFile2 = settingsDir2 + "/" + "settings.xml";
        repositoriesFile2 = settingsDir2 + "/" + "repositories.xml";
        favouritesFile2 = settingsDir2 + "/" + "favourites.xml";

        StringBuilder sb = new StringBuilder();
        sb.append("\n++++++++++++++++++++++++++++++");
        sb.append("\n+++ New Dropbox DataSource +++");
        sb.append("\n++ Remote DataDir=").append(dataDir2);
        sb.append("\n++ Remote SettingsDir=").append(settingsDir2);
        sb.append("\n++ Remote RosterDir=").append(rostersDir);
        sb.append("\n++++++++++++++++++++++++++++++\n");
        System.out.println(sb.toString());
    }

    /**
     * Uploads one file into an upload session without committing it and returns the finish
     * argument (closed cursor plus commit info) that uploadBatch later commits together with the
     * others. Returns null when disconnected or when shouldUpload finds the remote copy is not
     * older. The whole file is read into memory before sending.
     */
    private UploadSessionFinishArg uploadInSession(final String localPath, final FileMetadata remoteMetadata) throws DbxException, IOException {
        if (!isConnected())
            return null;

        if (!shouldUpload(localPath, remoteMetadata, false))
            return null;

        String sessionId;
        File file = new File(localPath);
        long size = file.length();

        ByteArrayInputStream in = FileCopier.readFile(file);

        // Start session
        UploadSessionStartUploader uploader = getClient().files().uploadSessionStartBuilder().withClose(false).start();
        UploadSessionStartResult startResult = uploader.finish();
        sessionId = startResult.getSessionId();
        long uploaded = 0L;

        // Upload chunk/finish
        UploadSessionCursor cursor = new UploadSessionCursor(sessionId, uploaded);
        UploadSessionAppendV2Uploader uploaderx = getClient().files().uploadSessionAppendV2(cursor);
        uploaderx.uploadAndFinish(in);
        // The offset advances by the file length, e.g. a 2048-byte file gives offset 2048 for the
        // closing append.
        uploaded += size;

        cursor = new UploadSessionCursor(sessionId, uploaded);
        // An empty append with the close flag seals the session at the final offset, so the cursor
        // handed to the batch commit points past the last byte.
        UploadSessionAppendV2Uploader uploader2 = getClient().files().uploadSessionAppendV2Builder(cursor).withClose(true).start();
        uploader2.finish();

        String remotePath = toRemotePath(localPath);
        // The commit records the local modification time as the client time; OVERWRITE replaces
        // any remote file, and with autorename off no renamed copy is created.
        Date clientModified = localSource.getModifiedDate(localPath);
        CommitInfo commitInfo = CommitInfo.newBuilder(remotePath)
                .withClientModified(clientModified)
                .withAutorename(false).withMute(false)
                .withMode(WriteMode.OVERWRITE)
                .build();
        return new UploadSessionFinishArg(cursor, commitInfo);
    }

    /**
     * After this, isConnected returns false until a new token is stored; commit writes the
     * preference removal synchronously.
     */
    private void clearToken() {
        client = null;
        prefs.edit().remove("dropbox-access-token").commit();
    }

    /**
     * Overwrites the local file only when shouldDownload agrees, buffering the whole remote
     * content in memory. A DbxException is logged, may clear the token through handleError, and is
     * rethrown as an IOException.
     */
    private void downloadFile(FileMetadata remoteMetadata, String localPath) throws IOException {
        if (!shouldDownload(remoteMetadata, localPath))
            return;

        String remotePath = remoteMetadata.getPathDisplay();
        Log.d("BS_IO", "Dropbox Downloading: " + remotePath + " to " + localPath);

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            getClient().files().downloadBuilder(remotePath).download(out);
            File file = new File(localPath);
            InputStream in = new ByteArrayInputStream(out.toByteArray());
            FileCopier.writeFile(in, file, false, false);
            // The local file takes the server's modification time, e.g. remote 10:00:05 gives
            // local 10:00:05, so neither shouldDownload nor shouldUpload sees a difference on the
            // next sync and the file is not sent back.
            file.setLastModified(remoteMetadata.getServerModified().getTime());
        } catch (DbxException e) {
            handleError(e);
            throw new IOException(e);
        }

    }

    /**
     * Brings one file up to date before a local read. It does nothing when disconnected, inside
     * the back-off window, or when shouldSync excludes the path; a missing remote file gives null
     * metadata, which downloadFile ignores.
     */
    private void pullFile(String localPath) throws IOException {
        if (!isConnected() || !canSync())
            return;

        if (!shouldSync(localPath))
            return;

        FileMetadata remoteMetadata;

        try {
            remoteMetadata = getRemoteMetadata(localPath);
        } catch (DbxException dbxEx) {
            handleError(dbxEx);
            throw new IOException(dbxEx);
        }

        downloadFile(remoteMetadata, localPath);
    }

    /**
     * Keys are local paths and values their remote metadata. Each file is attempted even if others
     * fail, and all failures are thrown together as one RosterException at the end.
     */
    private void downloadBatch(Map<String, FileMetadata> files, boolean concurrent) throws RosterException {
        if (!isConnected())
            return;

        ElapsedTimer timer = new ElapsedTimer();

        List<ErrorEntry> errors;

        if (concurrent) {
            // Tasks add to this list from several pool threads at once, hence the synchronized
            // wrapper.
            errors = Collections.synchronizedList(new ArrayList<ErrorEntry>());

            List<Callable<Void>> tasks = new ArrayList<>();
            for (final String key : files.keySet()) {
                tasks.add(new Callable<Void>() {
                    @Override
                    public Void call() {
                        try {
                            FileMetadata metadata = files.get(key);
                            downloadFile(metadata, key);
                        } catch (IOException e) {
                            errors.add(new ErrorEntry(e));
                        }

                        return null;
                    }
                });
            }

            // invokeAll blocks until every task has finished, so the pool is shut down only after
            // the downloads are done.
            ExecutorService execService = Executors.newFixedThreadPool(threadCount);
            try {
                execService.invokeAll(tasks);
            } catch (InterruptedException e) {
                // An interrupted wait is recorded as an error instead of being rethrown.
                errors.add(new ErrorEntry(e));
            } finally {
                execService.shutdown();
            }

        } else {
            errors = new ArrayList<>();

            for (String localPath : files.keySet()) {
                try {
                    FileMetadata metadata = files.get(localPath);
                    downloadFile(metadata, localPath);
                } catch (IOException e) {
                    errors.add(new ErrorEntry(e));
                }
            }
        }

        Log.d("BS_TIME", "++ Download batch: " + timer.getElapsedTime());

        if (!errors.isEmpty()) {
            throw new RosterException("Errors uploading to Dropbox", errors);
        }
    }

    /**
     * Keeps file entries whose lowercased name ends with one of fileFilters, dropping folders and
     * any entry whose name contains "conflicted copy". Because names are lowercased before the
     * check, only lowercase filter strings can match.
     */
    private List<FileMetadata> filterFilesByExtension(List<Metadata> entries, String[] fileFilters) {
        List<FileMetadata> result = new ArrayList<>();

        for (Metadata metadata : entries) {
            if (metadata instanceof FolderMetadata)
                // exclude folders
                continue;

            if(metadata.getName().toLowerCase().contains("conflicted copy"))
                continue;

            for (String ext : fileFilters) {
                if (metadata.getName().toLowerCase().endsWith(ext)) {
                    result.add((FileMetadata) metadata);
                    // Stops at the first matching extension so an entry is added once even when
                    // several filters match.
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Keeps folder entries except hidden ones (name starting with a dot) and those whose name
     * equals, ignoring case, an entry of FileFilters.IGNORED_DIRECTORY_NAMES.
     */
    private List<FolderMetadata> filterFolders(List<Metadata> entries) {
        List<FolderMetadata> result = new ArrayList<>();

        for (Metadata metadata : entries) {
            if (metadata instanceof FileMetadata)
                continue;

            String folderName = metadata.getName();

            if (folderName.startsWith("."))
                continue;

            boolean ignore = false;

            for (String folderToSkip : FileFilters.IGNORED_DIRECTORY_NAMES) {
                if (folderName.equalsIgnoreCase(folderToSkip)) {
                    ignore = true;
                    break;
                }
            }

            if (!ignore)
                result.add((FolderMetadata) metadata);
        }

        return result;
    }

    /**
     * Ends a sync: logs the total time and clears syncing. With errors it throws only when the
     * client has been lost; otherwise the caller returns the error list. With no errors it starts
     * the back-off: 3 * 60 * 1000 = 180000 ms, so automatic syncs resume three minutes later.
     */
    private void finishSync(List<ErrorEntry> errors, ElapsedTimer timer) throws RosterException {
        Log.d("BS_TIME", "++ Sync Dropbox Total: " + timer.getElapsedTime());
        Log.d("BS_TIME", "\n++++++++++++++++++++");

        syncing = false;

        if (!errors.isEmpty()){
            if(!isConnected())
                throw new RosterException("No longer connected to Dropbox", errors);
        } else {
            backedOff = true;
            backoffUntil = System.currentTimeMillis() + (3 * 60 * 1000);
        }
    }

    /**
     * The pattern prints the milliseconds after the seconds, which helps compare modification
     * times in the download and upload logs.
     */
    private static DateFormat getDateFormat() {
        if (dateFormat == null)
            dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss:S");

        return dateFormat;
    }

    /**
     * Returns the cached client or builds one from the stored token, then checks the token with a
     * current-account request. Any DbxException there drops the client, and handleError deletes
     * the token only if it was refused; after a network failure the token stays and the next call
     * tries again. With no cached client, every isConnected call goes through this check.
     */
    private DbxClientV2 getClient() {
        if (client != null)
            return client;

        String accessToken = prefs.getString("dropbox-access-token", null);

        // A missing or empty token leaves client null, which callers read as not connected.
        if (RosterTextUtils.isEmpty(accessToken))
            client = null;
        else {
            // The client identifier sent to Dropbox includes the app version from AppUtils.
            DbxRequestConfig.Builder config = DbxRequestConfig.newBuilder("ZalbeRia/" + AppUtils.getVersionName());
            // With dropbox.folder set, the stand-in for Dropbox's server (stubs/) answers from that folder.
            if (System.getProperty("dropbox.folder") != null)
                config.withHttpRequestor(new DropboxServer(new File(System.getProperty("dropbox.folder"))));
            client = new DbxClientV2(config.build(), accessToken);

            // Test
            try {
                client.users().getCurrentAccount();
            } catch (DbxException e) {
                client = null;
                handleError(e);
            }
        }

        return client;
    }

    /**
     * Inverse of toRemotePath: roster files go under the local roster directory, game and
     * catalogue files under the local data directory keeping their subfolder, and the three
     * settings files by exact match. E.g. "/rosters/<name>" becomes "<name>" joined to the local
     * roster directory.
     */
    private String toLocalPath(String remotePath) {
        if (FileNames.isRosterFile(remotePath)) {
            // The leading slash left after removing the folder must go, because
            // FilenameUtils.concat returns the second path by itself when it is absolute.
            remotePath = remotePath.replace(rostersDir, "");

            if (remotePath.startsWith("/"))
                remotePath = remotePath.substring(1);

            return FilenameUtils.concat(localSource.getRosterDir(), remotePath);
        }

        if (FileNames.isGameOrCatalogueFile(remotePath)) {
            remotePath = remotePath.replace(dataDir2, "");

            if (remotePath.startsWith("/"))
                remotePath = remotePath.substring(1);

            return FilenameUtils.concat(localSource.getDataDir(), remotePath);
        }

        if (remotePath.equals(settingsFile2))
            return localSource.getSettingsFile();

        if (remotePath.equals(repositoriesFile2))
            return localSource.getRepositoriesFile();

        if (remotePath.equals(favouritesFile2))
            return localSource.getFavouritesFile();

        // Paths of no known kind fail here; checkFiles only passes paths from filtered listings
        // and the known settings files.
        throw new IllegalArgumentException("Unrecognized file extension getting local file path from: " + remotePath);
    }

    /**
     * Returns the metadata only when the path is a file. A folder at the path, a not-found error
     * or an empty path give null; any other error propagates.
     */
    private FileMetadata findRemoteFile(String remotePath) throws DbxException {
        FileMetadata file = null;
        if (RosterTextUtils.isEmpty(remotePath))
            return null;

        try {
            Metadata metadata = getClient().files().getMetadata(remotePath);
            if (metadata instanceof FileMetadata) {
                Log.d("BS_IO", "Dropbox Find: Remote file found at " + remotePath);
                file = (FileMetadata) metadata;
            } else {
                Log.d("BS_IO", "Dropbox Find: No remote file found at " + remotePath);
            }

        } catch (GetMetadataErrorException e) {
            // Only a path-not-found error means "no remote file"; other lookup errors are rethrown
            // to the caller.
            if (e.errorValue.isPath() && e.errorValue.getPathValue().isNotFound()) {
                file = null;
            } else {
                throw e;
            }
        }

        return file;
    }

    private String toRemotePath(String localPath) {
        if (FileNames.isRosterFile(localPath)) {
            localPath = localPath.replace(localSource.getRosterDir(), "");

            if (localPath.startsWith("/"))
                localPath = localPath.substring(1);

            return FilenameUtils.concat(rostersDir, localPath);
        }

        if (FileNames.isGameOrCatalogueFile(localPath)) {
            localPath = localPath.replace(localSource.getDataDir(), "");

            if (localPath.startsWith("/"))
                localPath = localPath.substring(1);

            return FilenameUtils.concat(dataDir2, localPath);
        }

        if (localPath.equals(localSource.getSettingsFile()))
            return settingsFile2;

        if (localPath.equals(localSource.getRepositoriesFile()))
            return repositoriesFile2;

        if (localPath.equals(localSource.getFavouritesFile()))
            return favouritesFile2;

        throw new IllegalArgumentException("Unrecognized file extension getting remote file path from: " + localPath);
    }

    /**
     * Logs every Dropbox error; only an invalid-token error drops the client and stored token, so
     * transient failures keep the connection for the next attempt.
     */
    private void handleError(DbxException e) {
        Log.d("BS_IO", e.getMessage(), e);

        if (e instanceof InvalidAccessTokenException)
            clearToken();
    }

    /**
     * May make a network request through getClient when no client is cached.
     */
    private boolean isConnected() {
        return getClient() != null;
    }

    /**
     * Gathers the entries of one folder, following cursor pages while getHasMore is true. A
     * missing folder yields an empty list, and a cursor reset or the folder vanishing mid-listing
     * returns the entries gathered so far.
     */
    private List<Metadata> listRemoteEntries(String remotePath) throws DbxException {
        List<Metadata> result = new ArrayList<>();

        ListFolderResult response;
        try {
            response = getClient().files().listFolder(remotePath);
        } catch (ListFolderErrorException e) {
            if (e.errorValue.isPath() && e.errorValue.getPathValue().isNotFound()) {
                return result;
            } else {
                throw e;
            }
        }

        result.addAll(response.getEntries());

        while (response.getHasMore()) {
            try {
                response = getClient().files().listFolderContinue(response.getCursor());
                result.addAll(response.getEntries());
            } catch (ListFolderContinueErrorException e) {
                if (e.errorValue.isReset()) {
                    return result;
                } else if (e.errorValue.isPath() && e.errorValue.getPathValue().isNotFound()) {
                    return result;
                } else {
                    throw e;
                }
            }
        }

        return result;
    }

    private List<FolderMetadata> listRemoteFolders(String remotePath) throws DbxException {
        List<Metadata> entries = listRemoteEntries(remotePath);
        return filterFolders(entries);
    }

    private List<FileMetadata> listRemoteFiles(String remotePath, String[] fileFilters) throws DbxException {
        List<Metadata> entries = listRemoteEntries(remotePath);
        return filterFilesByExtension(entries, fileFilters);
    }

    /**
     * Downloads when there is no local file or when the server time is strictly later than the
     * local modification time, e.g. local 10:00 and remote 10:02 gives yes. Equal times give no,
     * which is why downloaded and uploaded files take the server time.
     */
    private boolean shouldDownload(FileMetadata remoteMetadata, String localPath) throws IOException {
        if (!isConnected())
            return false;

        if (remoteMetadata == null)
            return false;

        if (!localSource.fileExists(localPath)) {
            Log.d("BS_IO", "Dropbox Download: YES - No local file");
            return true;
        }

        Date localModified = localSource.getModifiedDate(localPath);
        Date remoteModified = remoteMetadata.getServerModified();

        if (remoteModified.after(localModified)) {
            Log.d("BS_IO", "Dropbox Download: YES - Remote modified: " + getDateFormat().format(remoteModified) +
                    ", Local modified: " + getDateFormat().format(localModified));
            return true;
        }

        Log.d("BS_IO", "Dropbox Download: NO");
        return false;
    }

    /**
     * True outside the back-off window, e.g. a clean sync at time T sets backoffUntil to T +
     * 180000, so calls before then return false; checkFiles can bypass this with forceSync.
     */
    private boolean canSync() {
        return !backedOff || System.currentTimeMillis() > backoffUntil;
    }

    /**
     * Needs an existing local file. withoutDownloading forces an upload with no comparison; a
     * missing remote file also uploads; otherwise the local time must be strictly after the server
     * time.
     */
    private boolean shouldUpload(String localPath, FileMetadata remoteMetadata, boolean withoutDownloading) throws IOException {
        if (!isConnected())
            return false;

        if (!localSource.fileExists(localPath))
            return false;

        if (withoutDownloading) {
            Log.d("BS_IO", "Dropbox Upload: YES - Force");
            return true;
        }

        if (remoteMetadata == null) {
            Log.d("BS_IO", "Dropbox Upload: YES - No remote file");
            return true;
        }

        Date localModified = localSource.getModifiedDate(localPath);
        Date remoteModified = remoteMetadata.getServerModified();

        if (localModified.after(remoteModified)) {
            Log.d("BS_IO", "Dropbox Upload: YES - Local modified: " + getDateFormat().format(localModified) +
                    ", Remote modified: " + getDateFormat().format(remoteModified));
            return true;
        }

        Log.d("BS_IO", "Dropbox Upload: NO");
        return false;
    }

    /**
     * An empty path gives null without a request; toRemotePath throws IllegalArgumentException for
     * paths of no known kind.
     */
    private FileMetadata getRemoteMetadata(String localPath) throws DbxException {
        if (RosterTextUtils.isEmpty(localPath))
            return null;

        String remotePath = toRemotePath(localPath);

        return findRemoteFile(remotePath);
    }

    /**
     * Decides which paths the single-file operations touch. Game and catalogue files are excluded
     * here and only move in checkFiles batches; an existing file whose parent folder is named
     * "backups" is excluded too.
     */
    private boolean shouldSync(String localPath) {
        if (FileNames.isGameOrCatalogueFile(localPath)) {
            Log.d("BS_IO", "Dropbox Sync: NO - Data file");
            return false;
        }

        File file = new File(localPath);
        // The backup check only applies to files present locally; a path with no local file
        // passes.
        if(file.exists()){
            // Backup files are not synced
            File backupDir = file.getParentFile();
            if(backupDir.getName().equals("backups")){
                Log.d("BS_IO", "Dropbox Sync: NO - Backup file");
                return false;
            }
        }

        Log.d("BS_IO", "Dropbox Sync: YES");
        return true;
    }

    /**
     * Single-file upload used by writeStream (forced) and resolveUrl. Returns the uploaded file's
     * metadata, the existing remote metadata when no upload is needed (null if there is none), or
     * null when disconnected or excluded by shouldSync. A forced upload skips the remote lookup
     * entirely.
     */
    private FileMetadata uploadFile(String localPath, boolean withoutDownloading) throws IOException {
        if (!isConnected())
            return null;

        if (!shouldSync(localPath))
            return null;

        FileMetadata remoteMetadata = null;

        if (!withoutDownloading) {
            try {
                remoteMetadata = getRemoteMetadata(localPath);
            } catch (DbxException e) {
                handleError(e);
                throw new IOException(e);
            }
        }

        if (!shouldUpload(localPath, remoteMetadata, withoutDownloading)) {
            return remoteMetadata;
        }

        String remotePath = toRemotePath(localPath);
        Log.d("BS_IO", "Dropbox Uploading: " + localPath + " to " + remotePath);
        try {
            File file = new File(localPath);
            InputStream in = FileCopier.readFile(file);
            FileMetadata uploaded = getClient().files().uploadBuilder(remotePath)
                    .withMode(WriteMode.OVERWRITE)
                    .withClientModified(localSource.getModifiedDate(localPath))
                    .uploadAndFinish(in);
            // Same server-time step as in downloadFile, so the file is not downloaded again on the
            // next sync.
            file.setLastModified(uploaded.getServerModified().getTime());

            return uploaded;

        } catch (DbxException e) {
            handleError(e);
            throw new IOException(e);
        }
    }

    /**
     * Works in two phases: each file is sent into its own session (concurrently or one by one) to
     * collect finish arguments, then a single finish-batch call commits them all. Files that
     * shouldUpload rejects give null and are left out; all errors are thrown together at the end.
     */
    private void uploadBatch(Map<String, FileMetadata> localToUpload, boolean concurrent) throws RosterException {
        if (!isConnected()) {
            return;
        }

        ElapsedTimer timer = new ElapsedTimer();
        List<UploadSessionFinishArg> finishArgs;
        List<ErrorEntry> errors;

        if (concurrent) {
            errors = Collections.synchronizedList(new ArrayList<ErrorEntry>());
            finishArgs = Collections.synchronizedList(new ArrayList<UploadSessionFinishArg>());

            List<Callable<Void>> tasks = new ArrayList<>();
            for (final String localPath : localToUpload.keySet()) {
                tasks.add(new Callable<Void>() {
                    @Override
                    public Void call() {
                        try {
                            FileMetadata metadata = localToUpload.get(localPath);
                            // Each task handles its own exceptions so one failed file does not
                            // stop the others.
                            UploadSessionFinishArg finish = uploadInSession(localPath, metadata);
                            if (finish != null)
                                finishArgs.add(finish);

                        } catch (DbxException e) {
                            handleError(e);
                            errors.add(new ErrorEntry(e));
                        } catch (IOException e) {
                            errors.add(new ErrorEntry(e));
                        }

                        return null;
                    }
                });
            }

            ExecutorService execService = Executors.newFixedThreadPool(threadCount);
            try {
                execService.invokeAll(tasks);
            } catch (InterruptedException e) {
                errors.add(new ErrorEntry(e));
            } finally {
                execService.shutdown();
            }

        } else {
            errors = new ArrayList<>();
            finishArgs = new ArrayList<>();

            for (String localPath : localToUpload.keySet()) {
                try {
                    UploadSessionFinishArg finish = uploadInSession(localPath, localToUpload.get(localPath));
                    if (finish != null)
                        finishArgs.add(finish);
                } catch (DbxException e) {
                    handleError(e);
                    errors.add(new ErrorEntry(e));
                } catch (IOException e) {
                    errors.add(new ErrorEntry(e));
                }
            }
        }

        // The commit runs only if still connected; a refused token during the first phase drops
        // the client, and the collected sessions are then not committed.
        if(isConnected()) {
            // Finish batch
            try {
                UploadSessionFinishBatchLaunch launch = getClient().files().uploadSessionFinishBatch(finishArgs);
                // Each committed file takes the server's time locally, as in uploadFile, or the next
                // sync downloads back what was just uploaded.
                UploadSessionFinishBatchResult batchResult = null;
                // The batch either finishes at once or returns a job id, which is polled once a
                // second while in progress. A job that ends without completing leaves batchResult
                // null, so no local times are changed.
                if (launch.isComplete()) {
                    batchResult = launch.getCompleteValue();
                } else if (launch.isAsyncJobId()) {
                    UploadSessionFinishBatchJobStatus status = getClient().files().uploadSessionFinishBatchCheck(launch.getAsyncJobIdValue());
                    while (status.isInProgress()) {
                        Thread.sleep(1000);
                        status = getClient().files().uploadSessionFinishBatchCheck(launch.getAsyncJobIdValue());
                    }
                    if (status.isComplete())
                        batchResult = status.getCompleteValue();
                }
                if (batchResult != null) {
                    for (UploadSessionFinishBatchResultEntry entry : batchResult.getEntries()) {
                        // Failed entries are skipped; toLocalPath maps each committed remote path
                        // back to its local file.
                        if (entry.isSuccess())
                            new File(toLocalPath(entry.getSuccessValue().getPathDisplay())).setLastModified(entry.getSuccessValue().getServerModified().getTime());
                    }
                }
            } catch (DbxException e) {
                handleError(e);
                errors.add(new ErrorEntry(e));
            } catch (InterruptedException e) {
                // Restores the interrupt flag cleared by the interrupted sleep.
                Thread.currentThread().interrupt();
                errors.add(new ErrorEntry(e));
            }
        }

        Log.d("BS_TIME", "++ Upload batch: " + timer.getElapsedTime());

        if (!errors.isEmpty()) {
            throw new RosterException("Errors uploading to Dropbox", errors);
        }
    }

    @Override
    public List<ErrorEntry> checkFiles(String currentRoster, boolean sync, boolean data, boolean forceSync) throws RosterException {
        List<ErrorEntry> errors = new ArrayList<>();

        if(syncing)
            return errors;

        if(!forceSync && !canSync())
            return errors;

        Log.d("BS_TIME", "\n++++++++++++++++++++");
        Log.d("BS_TIME", "+++ Sync Dropbox +++");

        ElapsedTimer timer = new ElapsedTimer();
        syncing = true;
        // Recorded before housekeeping because getClient may delete a refused token on the way.
        boolean hadToken = prefs.contains("dropbox-access-token");

        try {
            housekeeping(currentRoster);
        } catch (RosterException housekeepingEx) {
            errors.addAll(housekeepingEx.getEntries());
        }

        // finishSync sees a non-empty list here whenever a token was held, so it throws; with no
        // token at all the call returns quietly.
        if (!isConnected()) {
            // A stored token the server refused (getClient forgets it) is an error, so the sync
            // ends with "No longer connected to Dropbox" instead of quietly doing nothing.
            if (hadToken)
                errors.add(new ErrorEntry("Dropbox refused the access token: connect again"));
            finishSync(errors, timer);
            return errors;
        }

        Map<String, FileMetadata> remote = new HashMap<>();
        try {
            // Remote data and rosters
            List<FileMetadata> remoteFiles = new ArrayList<>();
            if (data) {
                // Data files are read one level down: each kept subfolder of /data is listed, so
                // files placed directly in /data are not picked up.
                List<FolderMetadata> remoteSubfolders = listRemoteFolders(dataDir2);
                for (FolderMetadata subfolder : remoteSubfolders)
                    remoteFiles.addAll(listRemoteFiles(subfolder.getPathDisplay(), FileFilters.CATALOGUE_AND_GAME_SYSTEM_EXTENSIONS));
            }
            // Rosters are always listed, even when data is false.
            remoteFiles.addAll(listRemoteFiles(rostersDir, FileFilters.ROSTER_EXTENSIONS));

            for (FileMetadata remote1 : remoteFiles)
                remote.put(toLocalPath(remote1.getPathDisplay()), remote1);

            // Remote settings, master repositories list and favourites
            FileMetadata remoteSettings = findRemoteFile(settingsFile2);
            if (remoteSettings != null)
                remote.put(localSource.getSettingsFile(), remoteSettings);

            FileMetadata remoteRepos = findRemoteFile(repositoriesFile2);
            if (remoteRepos != null)
                remote.put(localSource.getRepositoriesFile(), remoteRepos);

            FileMetadata remoteFavourites = findRemoteFile(favouritesFile2);
            if (remoteFavourites != null)
                remote.put(localSource.getFavouritesFile(), remoteFavourites);

            // Download remote files
            downloadBatch(remote, true);

        } catch (DbxException dbxEx) {
            handleError(dbxEx);
            errors.add(new ErrorEntry(dbxEx));
        } catch (RosterException downloadEx) {
            errors.addAll(downloadEx.getEntries());
        }

        // Skips the upload phase when the download phase lost the connection.
        if (!isConnected()) {
            finishSync(errors, timer);
            return errors;
        }

        if (sync) {
            try {
                List<String> localAll = new ArrayList<>();

                if (data)
                    localAll.addAll(localSource.listDataFiles());

                localAll.addAll(localSource.listRosterFiles());
                localAll.add(localSource.getSettingsFile());
                localAll.add(localSource.getRepositoriesFile());
                localAll.add(localSource.getFavouritesFile());

                // Local files with no remote copy get a null value, which shouldUpload treats as
                // "no remote file"; files already in the map keep their metadata, so only those
                // newer locally are uploaded.
                for (String path : localAll) {
                    if (remote.containsKey(path))
                        continue;

                    remote.put(path, null);
                }

                uploadBatch(remote, true);

            }  catch (IOException e) {
                errors.add(new ErrorEntry(e));
            } catch (RosterException uploadEx) {
                errors.addAll(uploadEx.getEntries());
            }
        }

        // Listeners are notified even when some steps failed.
        notifyDataChanged();

        notifyRostersChanged();

        finishSync(errors, timer);
        
        return errors;
    }

    @Override
    public List<String> listRosterFiles() throws IOException {
        return localSource.listRosterFiles();
    }

    /**
     * Writes locally first, then forces an upload with no time comparison. Upload failures are
     * only logged so the local write still counts, and backedOff is cleared so the next checkFiles
     * is not throttled.
     */
    @Override
    public void writeStream(InputStream inputStream, String rosterPath, boolean overwrite) throws IOException {
        localSource.writeStream(inputStream, rosterPath, overwrite);

        try {
            uploadFile(rosterPath, true);
        } catch (IOException clientEx) {
            backedOff = false;
            Log.d("BS_IO", clientEx.getMessage());
        }
    }

    /**
     * Returns a public shared link for the roster, uploading it first when the local copy is newer
     * so the link shows current content. Falls back to the local URL when disconnected or when no
     * remote file results. An existing direct link is reused (the first one listed); otherwise a
     * public link is created.
     */
    @Override
    public URL resolveUrl(String rosterPath) throws IOException {
        if (!isConnected())
            return localSource.resolveUrl(rosterPath);

        try {
            FileMetadata metadata = uploadFile(rosterPath, false);
            if (metadata == null)
                return localSource.resolveUrl(rosterPath);

            ListSharedLinksBuilder filesListSharedLinksBuilder = getClient().sharing().listSharedLinksBuilder();
            ListSharedLinksResult result = filesListSharedLinksBuilder.withPath(metadata.getPathDisplay()).withDirectOnly(true).start();
            SharedLinkMetadata shareMeta = result.getLinks().isEmpty() ? getClient().sharing().createSharedLinkWithSettings(metadata.getPathDisplay(),
                    SharedLinkSettings.newBuilder().withRequestedVisibility(RequestedVisibility.PUBLIC).build())
                    : result.getLinks().get(0);

            return new URL(shareMeta.getUrl());

        } catch (DbxException dbxEx) {
            handleError(dbxEx);
            throw new IOException(dbxEx);
        }
    }

    /**
     * Imports locally, then runs a forced sync with uploads, without data files and with no
     * current roster, so housekeeping is skipped. Sync failures that are thrown are only logged.
     */
    @Override
    public Roster importStream(InputStream inputStream, String rosterPath, boolean overwrite) throws IOException, RosterException {
        Roster imported = localSource.importStream(inputStream, rosterPath, overwrite);

        try {
            checkFiles(null, true, false, true);
        } catch (RosterException uploadEx) {
            Log.d("BS_IO", uploadEx.getMessage());
        }

        return imported;
    }

    @Override
    public boolean isRemote() {
        return localSource.isRemote();
    }

    /**
     * One-time migration of older layouts. Local files are housekept first; then on Dropbox the
     * settings file in /data is moved to /settings, or deleted when /settings already has one, and
     * roster files in the account root are moved into /rosters. The connection is checked between
     * steps, and housekeepingDone is set only when every step ran with no errors. An empty
     * currentRoster skips everything.
     */
    public void housekeeping(String currentRoster) throws RosterException {
        if (housekeepingDone)
            return;

        if (RosterTextUtils.isEmpty(currentRoster))
            return;

        ElapsedTimer housekeepingTimer = new ElapsedTimer();

        // move local files
        localSource.housekeep(currentRoster);

        List<ErrorEntry> errors = new ArrayList<>();

        // errors is still empty at this point, so this branch only logs and returns;
        // housekeepingDone stays false so the remote steps run on a later call.
        if (!isConnected()) {
            if (!errors.isEmpty())
                throw new RosterException("Errors moving old roster files", errors);

            Log.d("BS_TIME", "++ Housekeeping: " + housekeepingTimer.getElapsedTime());
            return;
        }

        // move settings file
        try {
            String oldSettingsFile = dataDir2 + "/" + "settings.xml";
            FileMetadata oldSettings = findRemoteFile(oldSettingsFile);
            FileMetadata newSettings = findRemoteFile(settingsFile2);

            if (oldSettings != null && newSettings == null) {
                // old but no new
                getClient().files().move(oldSettingsFile, settingsFile2);
            } else if (oldSettings != null && newSettings != null) {
                // new and old
                getClient().files().delete(oldSettingsFile);
            }

        } catch (DbxException dbxEx) {
            handleError(dbxEx);
            errors.add(new ErrorEntry(dbxEx));
        }

        if (!isConnected()) {
            if (!errors.isEmpty())
                throw new RosterException("Errors moving old roster files", errors);

            Log.d("BS_TIME", "++ Housekeeping: " + housekeepingTimer.getElapsedTime());
            return;
        }

        // move roster files
        try {
            // The empty path lists the root of the account; only roster-extension files there are
            // moved.
            List<FileMetadata> toMove = listRemoteFiles("", FileFilters.ROSTER_EXTENSIONS);
            for (FileMetadata roster : toMove) {
                if (!isConnected())
                    break;

                try {
                    String remotePath = roster.getPathDisplay();
                    String destination = FilenameUtils.concat(rostersDir, FilenameUtils.getName(remotePath));

                    // When the name is already taken in /rosters, the moved file gets a
                    // timestamped name so the existing remote roster is not overwritten.
                    if (findRemoteFile(destination) != null) {
                        String timestamped = FileNames.timestampedFileName(remotePath);
                        destination = FilenameUtils.concat(rostersDir, timestamped);
                    }

                    getClient().files().move(remotePath, destination);

                } catch (DbxException dbxEx) {
                    // A failed move is recorded and the loop goes on, unless handleError dropped
                    // the client, which ends the loop at the next connection check.
                    errors.add(new ErrorEntry(dbxEx));
                    handleError(dbxEx);
                }
            }

        } catch (DbxException dbxEx2) {
            handleError(dbxEx2);
            errors.add(new ErrorEntry(dbxEx2));
        }

        Log.d("BS_TIME", "++ Housekeeping: " + housekeepingTimer.getElapsedTime());

        if (!errors.isEmpty())
            throw new RosterException("Errors during file housekeeping", errors);

        housekeepingDone = true;
    }

    @Override
    public void addListener(DataSourceListener listener) {
        localSource.addListener(listener);
    }

    @Override
    public ByteArrayInputStream openStream(String path) throws IOException {
        try {
            pullFile(path);
        } catch (IOException dbxEx) {
            Log.d("BS_IO", dbxEx.getMessage());
        }

        return localSource.openStream(path);
    }

    @Override
    public boolean deleteFile(String filePath) throws IOException {
        boolean deleted = localSource.deleteFile(filePath);

        if (!isConnected())
            return deleted;

        if (!shouldSync(filePath))
            return deleted;

        try {
            FileMetadata remoteMetadata = getRemoteMetadata(filePath);
            if (remoteMetadata == null)
                return deleted;

            getClient().files().delete(remoteMetadata.getPathDisplay());

        } catch (DbxException dbxEx) {
            handleError(dbxEx);
        }

        return deleted;
    }

    @Override
    public void releaseResourcesForCache() {
        if (!isConnected()) {
            localSource.releaseResourcesForCache();
            return;
        }

        try {
            getClient().auth().tokenRevoke();
        } catch (DbxException e) {
            Log.d("BS_IO", e.getMessage(), e);
        }

        clearToken();
        localSource.releaseResourcesForCache();
    }

    @Override
    public boolean fileExists(String filePath) throws IOException {
        try {
            pullFile(filePath);
        } catch (IOException dbxEx) {
            Log.d("BS_IO", dbxEx.getMessage());
        }

        return localSource.fileExists(filePath);
    }

    @Override
    public List<String> listFiles(String dir) throws IOException {
        return localSource.listFiles(dir);
    }

    @Override
    public String getDirectoryFor(GameSystem gameSystem, boolean local) throws IOException {
        return localSource.getDirectoryFor(gameSystem, local);
    }

    @Override
    public List<String> listDataFiles() throws IOException {
        return localSource.listDataFiles();
    }

    @Override
    public void afterSave() {
        localSource.afterSave();
    }

    @Override
    public void afterSaveAll() {
        localSource.afterSaveAll();
    }

    @Override
    public List<String> listGameSystemFiles() throws IOException {
        return localSource.listGameSystemFiles();
    }

    @Override
    public void beforeSave() {
        localSource.beforeSave();
    }

    @Override
    public Date getModifiedDate(String path) throws IOException {
        try {
            pullFile(path);
        } catch (IOException dbxEx) {
            Log.d("BS_IO", dbxEx.getMessage());
        }

        return localSource.getModifiedDate(path);
    }

    @Override
    public void beforeSaveAll() {
        localSource.beforeSaveAll();
    }
}
