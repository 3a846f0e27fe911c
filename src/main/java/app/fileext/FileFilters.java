/*
 * Constant string lists that file listings use to filter by extension, each entry keeping its
 * leading dot, plus directory names that are usually skipped.
 */
package app.fileext;

public class FileFilters {

    /**
     * The names of directories that are normally
     * ignored.
     */
    // @formatter:off
    public static final String IGNORED_DIRECTORY_NAMES[] = {
        "cvs", ".svn", ".git", ".hg", "backups", "temp"
    };

    public static final String ROSTER_EXTENSIONS[] =
            new String[] { ".ros", ".rosz" };
    public static final String CATALOGUE_EXTENSIONS[] =
            new String[] { ".cat", ".catz" };
    public static final String GAME_SYSTEM_EXTENSIONS[] =
            new String[] { ".gst", ".gstz" };
    /**
     * Union of the catalogue and game system lists, so one listing pass finds both kinds.
     */
    public static final String CATALOGUE_AND_GAME_SYSTEM_EXTENSIONS[] =
            new String[] { ".cat", ".catz", ".gst", ".gstz" };
    public static final String ALL_DATA_EXTENSIONS[] =
            new String[] { ".ros", ".rosz", ".cat", ".catz", ".gst", ".gstz", ".bsr", ".bsi" };
}
