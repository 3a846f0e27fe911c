/*
 * Sorts data index entries so game system files come before catalogue files; every other pair
 * compares equal, so a stable sort keeps their existing order.
 */
package app.datafile;

import java.util.Comparator;

import net.zalberia.model.dataindex.DataIndexEntry;

public class DataIndexEntryComparator implements Comparator<DataIndexEntry>
{
	@Override
	public int compare(DataIndexEntry o1, DataIndexEntry o2)
	{
		if (FileNames.isGameSystemFile(o1.getFilePath()) && FileNames.isCatalogueFile(o2.getFilePath()))
		{
			return -1;
		}

		if (FileNames.isGameSystemFile(o2.getFilePath()) && FileNames.isCatalogueFile(o1.getFilePath()))
		{
			return 1;
		}

		return 0;
	}
}
