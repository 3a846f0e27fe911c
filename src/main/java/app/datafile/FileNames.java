package app.datafile;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.zalberia.model.roster.Roster;

import org.apache.commons.io.FilenameUtils;

import app.roster.RosterTextUtils;

public class FileNames
{

	public static String normalizeUrl(final String url)
	{
		if (RosterTextUtils.isEmpty(url) || url.equals("http://") || url.equals("https://"))
		{
			return null;
		}

		String outUrl = url;
		if (!url.contains("://"))
		{
			outUrl = "http://" + url;
		}

		// Spaces are encoded before validation because the URL constructor is used only as a parse
		// check and its object is discarded.
		outUrl = outUrl.trim().replace(" ", "%20");

		try
		{
			URL validateUrl = new URL(outUrl);
		}
		catch(MalformedURLException e)
		{
			return null;
		}

		return outUrl;
	}

	/**
	 * Shared by every call to timestampedFileName; the pattern gives a 15-digit stamp running from
	 * two-digit year down to milliseconds.
	 */
	private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyMMddHHmmssSSS");

	public static String accountFileName(final String accountName, final boolean compressed)
	{
		if (compressed)
		{
			return "account_" + accountName + ".bsaz";
		}

		return "account_" + accountName + ".bsa";
	}

	public static String accountFileNameWithExtension(final String accountName, final String oldName)
	{
		final String extension = FilenameUtils.getExtension(oldName);

		return "account_" + accountName + "." + extension;
	}

	/**
	 * Inserts a space and the current timestamp between base name and extension, e.g. "list.ros"
	 * becomes "list yyMMddHHmmssSSS.ros" with the digits filled in; any directory part is dropped.
	 */
	public static String timestampedFileName(final String fileName)
	{
		return FilenameUtils.getBaseName(fileName) + " " + timestampFormat.format(new Date()) + "." + FilenameUtils.getExtension(fileName);

	}

	public static String sanitizeFileName(final String name)
	{
		return sanitizeFileNameWithSuffix(name, null);
	}

	/**
	 * Returns null when the name is empty or nothing survives cleaning, so callers must handle
	 * null instead of an empty name.
	 */
	public static String sanitizeFileNameWithSuffix(final String name, final String suffix)
	{
		if (RosterTextUtils.isEmpty(name))
		{
			return null;
		}

		// Only recognised data file names lose their extension, so "My Army.ros" becomes "My Army"
		// while "notes.txt" keeps ".txt" before cleaning.
		String cleaned = isKnownDataFile(name) ? FilenameUtils.getBaseName(name) : name;
		// Strip characters that are not allowed in file names
		cleaned = cleaned.trim().replaceAll("[\\\\~#%&\\*/:\\<\\>?\\|\"]", "");

		if (RosterTextUtils.isEmpty(cleaned))
		{
			return null;
		}

		// Example: "A/B: C" with suffix ".rosz" becomes "AB C.rosz".
		return RosterTextUtils.isEmpty(suffix) ? cleaned : cleaned + suffix;
	}

	/**
	 * Maps a name to its compressed form: "Army.cat" becomes "Army.catz" and "index.xml" becomes
	 * "index.bsi", while already compressed names are only stripped of directories. A name
	 * matching no type loses its extension, so "notes.txt" yields "notes".
	 */
	public static String toStorageFileName(final String fileName)
	{
		if (isCompressedDataFile(fileName))
		{
			return FilenameUtils.getName(fileName);
		}

		String relativePath = FilenameUtils.getBaseName(fileName);

		if (isGameSystemFile(fileName))
		{
			relativePath += ".gstz";
		}
		else if (isCatalogueFile(fileName))
		{
			relativePath += ".catz";
		}
		else if (isRosterFile(fileName))
		{
			relativePath += ".rosz";
		}
		else if (isIndexFile(fileName))
		{
			relativePath += ".bsi";
		}
		else if (isBsaFile(fileName))
		{
			relativePath += ".bsaz";
		}

		return relativePath;
	}

	/**
	 * Matching is case-insensitive after trimming; "application/octet-stream" and any unknown type
	 * return null.
	 */
	public static String extensionForMimeType(final String mimeType)
	{
		if (mimeType == null)
		{
			return null;
		}

		final String cleaned = mimeType.trim().toLowerCase();

		if (cleaned.equals("application/zalberia.bsr"))
		{
			return ".bsr";
		}

		if (cleaned.equals("application/zalberia.bsi"))
		{
			return ".bsi";
		}

		if (cleaned.equals("application/zalberia.rosz"))
		{
			return ".rosz";
		}

		if (cleaned.equals("application/zalberia.catz"))
		{
			return ".catz";
		}

		if (cleaned.equals("application/zalberia.gstz"))
		{
			return ".gstz";
		}

		return null;
	}

	/**
	 * Builds the name from the roster's display name, so a name that cleans to nothing gives null.
	 */
	public static String rosterFileNameFromName(final String name, final boolean compressed)
	{
		if (compressed)
		{
			return sanitizeFileNameWithSuffix(name, ".rosz");
		}

		return sanitizeFileNameWithSuffix(name, ".ros");
	}

	public static String rosterFileName(final Roster roster, final boolean compressed)
	{
		return rosterFileNameFromName(roster.getName(), compressed);
	}

	/**
	 * Inverse of toStorageFileName: "Army.catz" becomes "Army.cat" and "data.bsi" becomes
	 * "data.xml"; names that are not compressed keep their extension and only lose directories.
	 */
	public static String toUncompressedFileName(final String fileName)
	{
		if (!isCompressedDataFile(fileName))
		{
			return FilenameUtils.getName(fileName);
		}

		String relativePath = FilenameUtils.getBaseName(fileName);

		if (isGameSystemFile(fileName))
		{
			relativePath += ".gst";
		}
		else if (isCatalogueFile(fileName))
		{
			relativePath += ".cat";
		}
		else if (isRosterFile(fileName))
		{
			relativePath += ".ros";
		}
		else if (isIndexFile(fileName))
		{
			relativePath += ".xml";
		}
		else if (isBsaFile(fileName))
		{
			relativePath += ".bsa";
		}

		return relativePath;
	}

	public static boolean isBsaFile(final String fileName)
	{
		final String cleanedFileName = fileName.trim().toLowerCase();

		return cleanedFileName.endsWith(".bsa") || cleanedFileName.endsWith(".bsaz");
	}

	public static boolean isCatalogueFile(final String fileName)
	{
		final String cleanedFileName = fileName.trim().toLowerCase();

		return cleanedFileName.endsWith(".cat") || cleanedFileName.endsWith(".catz");
	}

	public static boolean isCompressedDataFile(final String fileName)
	{
		final String cleanedFileName = fileName.trim().toLowerCase();

		return cleanedFileName.endsWith(".catz") ||
				cleanedFileName.endsWith(".gstz") ||
				cleanedFileName.endsWith(".rosz") ||
				cleanedFileName.endsWith(".bsi") ||
				cleanedFileName.endsWith(".bsaz");
	}

	public static boolean isGameOrCatalogueFile(final String fileName)
	{
		final String cleanedFileName = fileName.trim().toLowerCase();

		return isGameSystemFile(cleanedFileName) || isCatalogueFile(cleanedFileName);
	}

	public static boolean isGameSystemFile(final String fileName)
	{
		final String cleanedFileName = fileName.trim().toLowerCase();

		return cleanedFileName.endsWith(".gst") || cleanedFileName.endsWith(".gstz");
	}

	/**
	 * Despite the parameter name, the argument is a MIME type; the generic
	 * "application/octet-stream" is accepted alongside the application-specific types.
	 */
	public static boolean isZalbeRiaMimeType(final String fileName)
	{
		if (RosterTextUtils.isEmpty(fileName))
		{
			return false;
		}

		final String cleanedFileName = fileName.trim().toLowerCase();

		return "application/zalberia.bsr".equals(cleanedFileName) ||
				"application/zalberia.gstz".equals(cleanedFileName) ||
				"application/zalberia.catz".equals(cleanedFileName) ||
				"application/zalberia.rosz".equals(cleanedFileName) ||
				"application/zalberia.bsr".equals(cleanedFileName) ||
				"application/zalberia.bsi".equals(cleanedFileName) ||
				"application/octet-stream".equals(cleanedFileName);
	}

	/**
	 * Account (".bsa"/".bsaz") files are not part of this set, so sanitizeFileName keeps their
	 * extension.
	 */
	public static boolean isKnownDataFile(final String fileName)
	{
		final String cleanedFileName = fileName.trim().toLowerCase();

		return isGameSystemFile(cleanedFileName) ||
				isCatalogueFile(cleanedFileName) ||
				isRosterFile(cleanedFileName) ||
				isBsrFile(cleanedFileName) ||
				isIndexFile(cleanedFileName);

	}

	/**
	 * Any name ending in "index.xml" counts, including "myindex.xml", because the check is a plain
	 * suffix match.
	 */
	public static boolean isIndexFile(final String fileName)
	{
		final String cleanedFileName = fileName.trim().toLowerCase();

		return cleanedFileName.endsWith(".bsi") || cleanedFileName.endsWith("index.xml");
	}

	public static boolean isBsrFile(final String fileName)
	{
		final String cleanedFileName = fileName.trim().toLowerCase();

		return cleanedFileName.endsWith(".bsr");
	}

	public static boolean isRosterFile(final String fileName)
	{
		final String cleanedFileName = fileName.trim().toLowerCase();

		return cleanedFileName.endsWith(".ros") || cleanedFileName.endsWith(".rosz");
	}


	/**
	 * Each replace removes every occurrence, not just a prefix, so ".xml" inside a path is removed
	 * too.
	 */
	private static String normalizeForComparison(final String name)
	{
		return name.toLowerCase()
				.replace("http://", "")
				.replace("https://", "")
				.replace("www.",    "")
				.replace(".xml",    "")
				.replace(".bsi",    "");
	}

	public static boolean isSameSource(final String name1, final String name2)
	{
		return normalizeForComparison(name1).equals(normalizeForComparison(name2));
	}
}
