package app.datasource;

/**
 * Listener for changes to the files of a data source.
 */
public interface DataSourceListener {

	/**
	 * Called when a file of the data source has changed.
	 *
	 * @param filePath the changed file
	 */
	void onFileChanged(String filePath);
}
