package app.datasource;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.settings2.AppConstants;

import net.zalberia.model.data.BaseRootEntry;
import net.zalberia.model.dataindex.DataIndexEntry;
import net.zalberia.model.roster.Roster;

/**
 * Caches root entries and rosters by file path.
 */
public class DataCache {

    /**
     * Each path maps to at most one index entry, held in either rootEntries or rosters. The other
     * two maps are keyed by that entry object, so a lookup always goes through this map first.
     */
    private final Map<String, DataIndexEntry> entriesByPath = new HashMap<String, DataIndexEntry>();
    private final Map<DataIndexEntry, BaseRootEntry> rootEntries = new HashMap<DataIndexEntry, BaseRootEntry>();
    private final Map<DataIndexEntry, Roster> rosters = new HashMap<DataIndexEntry, Roster>();

    /**
     * Add a RootEntry to the data index.
     *
     * @param entry The RootEntry instance.
     * @param lastModified The last modified date for
     * the resource.
     */
    public void addRootEntry(String filePath, BaseRootEntry entry, Date lastModified) {

        // A non-flat entry is rejected before the cache is touched, so whatever is cached for the
        // path stays as it was.
        if(!entry.isFlat()) {

            // The RootEntry is not a flat
            // data type.
            throw new IllegalArgumentException(
                    "Root entry not flat: " + entry.getName()
            );
        }

        // Remove existing index for file path
        remove(filePath);

        // The earlier remove means that adding a path again replaces the old entry, even if it was
        // a roster.
        DataIndexEntry indexEntry =
                new DataIndexEntry(filePath, entry, lastModified);

        rootEntries.put(indexEntry, entry);
        // The path key is read back from the index entry, so lookups must use the same path
        // string.
        entriesByPath.put(indexEntry.getFilePath(), indexEntry);
    }

    /**
     * Add a Roster to the data index.
     *
     * @param roster The Roster instance.
     * @param lastModified The last modified date for
     * the resource.
     */
    public void addRoster(String filePath, Roster roster, Date lastModified) {

        if(!roster.isFlat()) {

            // The Roster is not a flat
            // data type.
            throw new IllegalArgumentException(
                    "Roster not flat: " + roster.getName()
            );
        }

        // Remove existing index for file path
        remove(filePath);

        DataIndexEntry entry =
                new DataIndexEntry(filePath, roster, lastModified);

        rosters.put(entry, roster);
        entriesByPath.put(entry.getFilePath(), entry);
    }

    /**
     * Clears all caches.
     */
    public final void clear() {
        entriesByPath.clear();
        rootEntries.clear();
        rosters.clear();
    }

    /**
     * Check if the index contains a resource.
     *
     * @param filePath The resource file name.
     * @return True, contains the resource, false
     * otherwise.
     */
    public boolean contains(String filePath) {
        return entriesByPath.containsKey(filePath);
    }

    /**
     * Check if the data index is missing a file,
     * or the data time stamp differs from the
     * <code>actual</code> date.
     *
     * @param filePath The resource file name.
     * @param actual The date to compare with.
     * @return True, the cache is invalid, false otherwise.
     */
    public boolean isStale(String filePath, Date actual) {

        // Containment check.
        if(!contains(filePath)) {
            return true;
        }

        DataIndexEntry entry = entriesByPath.get(filePath);
        // Times are compared to the millisecond, and any difference in either direction counts as
        // stale. For example, 1000 cached against 1001 actual is stale.
        return entry.getLastModified().getTime() != actual.getTime();
    }

    /**
     * Retrieve a RootEntry by file path. Returns
     * null if missing.
     *
     * @param filePath The file path.
     * @return The RootEntry instance.
     */
    public BaseRootEntry getRootEntry(String filePath) {

        if(!contains(filePath)) {
            // Null means nothing is cached for the path.
            return null; // No such RootEntry.
        }

        DataIndexEntry entry =
                entriesByPath.get(filePath);
        // Also null when the path holds a roster, since that entry is only in rosters.
        return rootEntries.get(entry);
    }

    /**
     * Retrieve a Roster by resource file name. Returns
     * null if missing.
     *
     * @param filePath The resource file name.
     * @return The Roster instance.
     */
    public Roster getRoster(String filePath) {

        if(!contains(filePath)) {
            return null; // No such Roster.
        }

        DataIndexEntry entry =
                entriesByPath.get(filePath);
        // Also null when the path holds a root entry.
        return rosters.get(entry);
    }

    /**
     * Removes an entry from the data index.
     *
     * @param filePath The resource file name.
     *
     */
    public void remove(String filePath) {

        // Containment check.
        if(!contains(filePath)) {
            // An unknown path is a no-op, not an error.
            return;
        }

        DataIndexEntry entry =
                entriesByPath.get(filePath);

        // Remove entries from cache
        entriesByPath.remove(entry.getFilePath());

        //
        // Remove relationships.
        //
        rootEntries.remove(entry);

        // The entry's data type decides which relationship map holds it.
        if(AppConstants.DataType.fromId(
                entry.getDataType()) == AppConstants.DataType.ROSTER) {
            rosters.remove(entry);
        }
        else {
            rootEntries.remove(entry);
        }
    }
}
