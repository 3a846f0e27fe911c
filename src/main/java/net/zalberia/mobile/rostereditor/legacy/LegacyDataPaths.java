package net.zalberia.mobile.rostereditor.legacy;

/**
 * Where the old app kept its files: the data folder, the newer rosters folder and the older
 * rosters folder.
 */
public class LegacyDataPaths {

    private final String dataPath;
    private final String newRostersPath;
    private final String oldRostersPath;

    /**
     * Paths are stored as given, and none is checked here.
     */
    public LegacyDataPaths(String dataPath, String newRostersPath, String oldRostersPath) {
        this.dataPath = dataPath;
        this.newRostersPath = newRostersPath;
        this.oldRostersPath = oldRostersPath;
    }

    public String getDataPath() {
        return dataPath;
    }

    public String getNewRostersPath() {
        return newRostersPath;
    }

    public String getOldRostersPath() {
        return oldRostersPath;
    }

}
