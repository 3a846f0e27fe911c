package app.datafile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.zalberia.model.config.Configuration;
import net.zalberia.model.config.FavouritesConfiguration;
import net.zalberia.model.config.RepositoriesConfiguration;
import net.zalberia.model.config.Repository;
import net.zalberia.model.config.RepositorySource;
import net.zalberia.model.data.BaseRootEntry;
import net.zalberia.model.data.Catalogue;
import net.zalberia.model.data.GameSystem;
import net.zalberia.model.dataindex.DataIndex;
import net.zalberia.model.dataindex.DataIndexEntry;
import net.zalberia.model.roster.Force;
import net.zalberia.model.roster.Roster;

import org.apache.commons.io.IOUtils;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.NodeBuilder;

import app.roster.RosterManager;

/**
 * Reads and writes the XML files (data files, rosters, configuration, data index) with simple-xml.
 * Every file may be plain XML or a zip holding one XML entry; the content decides, not the file
 * name, because imports are stored under the compressed name whatever their content. Parse and
 * serialise failures are thrown as ArchiveException, which callers treat as a corrupt file.
 */
public class DataFileIo {

	/**
	 * The data version this code reads and writes (the default of the model classes).
	 */
	private static final String CURRENT_VERSION = "2.03";

	/**
	 * One Persister serves every read and write.
	 */
	private static final Persister persister = new Persister();

	public static Configuration readConfiguration(InputStream input) throws IOException {
		return read(Configuration.class, input);
	}

	public static void writeConfiguration(Configuration configuration, OutputStream output) throws IOException {
		write(configuration, output);
	}

	public static RepositoriesConfiguration readRepositories(InputStream input) throws IOException {
		return read(RepositoriesConfiguration.class, input);
	}

	public static void writeRepositories(RepositoriesConfiguration repositories, OutputStream output) throws IOException {
		write(repositories, output);
	}

	public static FavouritesConfiguration readFavourites(InputStream input) throws IOException {
		return read(FavouritesConfiguration.class, input);
	}

	public static void writeFavourites(FavouritesConfiguration favourites, OutputStream output) throws IOException {
		write(favourites, output);
	}

	public static DataIndex readDataIndex(InputStream input) throws IOException {
		return read(DataIndex.class, input);
	}

	/**
	 * Reads the whole entry.
	 */
	public static <T extends BaseRootEntry> T readRootEntry(Class<T> cls, InputStream input) throws IOException {
		return parseRootEntry(cls, input, true);
	}

	/**
	 * With full false the entry is flat: it keeps its header and the lists read before the full
	 * load (cost types, force and category entries, catalogue links), but not the entry trees.
	 */
	public static <T extends BaseRootEntry> T parseRootEntry(Class<T> cls, InputStream input, boolean full) throws IOException {
		T entry = read(cls, input);
		// The flat form still parses the whole file and only drops the trees afterwards, so it
		// saves memory, not parse time.
		if (!full) {
			entry.getSelectionEntries().clear();
			entry.getEntryLinks().clear();
			entry.getRules().clear();
			entry.getInfoLinks().clear();
			entry.getSharedSelectionEntries().clear();
			entry.getSharedSelectionEntryGroups().clear();
			entry.getSharedProfiles().clear();
			entry.getSharedRules().clear();
			entry.getSharedInfoGroups().clear();
			// Marks the entry so a flat one can be told from a full one.
			entry.setFlat(true);
		}
		return entry;
	}

	public static GameSystem readGameSystem(InputStream input, boolean full) throws IOException {
		return parseRootEntry(GameSystem.class, input, full);
	}

	public static Catalogue parseCatalogue(InputStream input, boolean full) throws IOException {
		return parseRootEntry(Catalogue.class, input, full);
	}

	public static Roster readRoster(InputStream input) throws IOException {
		return parseRoster(input, true);
	}

	/**
	 * A flat roster keeps its header, costs, limits, tags and forces (the roster list shows their
	 * names), but no selections.
	 */
	public static Roster parseRoster(InputStream input, boolean full) throws IOException {
		Roster roster = read(Roster.class, input);
		if (!full) {
			for (Force force : RosterManager.flattenForces(roster)) {
				force.getSelections().clear();
			}
			roster.setFlat(true);
		}
		return roster;
	}

	/**
	 * Writes the roster zipped (the .rosz form), in one entry named after the uncompressed file.
	 */
	public static void writeRoster(Roster roster, OutputStream output) throws IOException {
		// A saved roster names its entry after its own path in uncompressed form; an unsaved one
		// gets a name built from the roster.
		String entryName = roster.getFilePath() != null
				? FileNames.toUncompressedFileName(roster.getFilePath()) : FileNames.rosterFileName(roster, false);
		ZipOutputStream zip = new ZipOutputStream(output);
		zip.putNextEntry(new ZipEntry(entryName));
		write(roster, zip);
		zip.closeEntry();
		// finish, not close: the zip is completed but the caller's output stream stays open.
		zip.finish();
	}

	/**
	 * Reads the id attribute of the root element.
	 *
	 * @param reset rewind the stream afterwards, so it can be parsed again
	 */
	public static String readId(InputStream input, boolean reset) throws IOException {
		return readRootAttribute(input, "id", reset);
	}

	/**
	 * Determines if the file's data version is lower than the current one.
	 *
	 * @param reset rewind the stream afterwards, so it can be parsed again
	 */
	public static boolean isOlderVersion(InputStream input, boolean reset) throws IOException {
		String version = readRootAttribute(input, "zalbeRiaVersion", reset);
		try {
			// Versions compare as decimal numbers: "2.02" is older, while "2.1" reads as 2.10 and
			// is not. A missing or unparsable version counts as current, so the file is left
			// alone.
			return version != null && Double.parseDouble(version) < Double.parseDouble(CURRENT_VERSION);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Returns the content as a re-readable stream. No older element layout is known to this code,
	 * so an older file is upgraded only by unpacking it and raising its version to the current
	 * one, which stops it from being upgraded again.
	 */
	public static InputStream upgradeStream(InputStream input, String filePath) throws IOException {
		// Buffered whole so the stream can be read once for the version and again for the content.
		ByteArrayInputStream stream = new ByteArrayInputStream(IOUtils.toByteArray(input));
		if (!isOlderVersion(stream, true))
			return stream;

		// openXml unpacks a zip, so the upgraded stream is always plain XML. The content is read
		// as UTF-8.
		String xml = IOUtils.toString(openXml(stream), StandardCharsets.UTF_8);
		// Only the first match in the text is raised; a file without the attribute is not older
		// and never gets here.
		xml = xml.replaceFirst("zalbeRiaVersion=\"[^\"]*\"", "zalbeRiaVersion=\"" + CURRENT_VERSION + "\"");
		return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads every entry of a zip (a .bsr bundle), keyed by entry name.
	 */
	public static HashMap<String, ByteArrayInputStream> readZipEntries(InputStream input) throws IOException {
		HashMap<String, ByteArrayInputStream> entries = new HashMap<>();
		try {
			ZipInputStream zip = new ZipInputStream(input);
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				// Each entry is held in memory. A name seen twice keeps the later content.
				if (!entry.isDirectory())
					entries.put(entry.getName(), new ByteArrayInputStream(IOUtils.toByteArray(zip)));
			}
		} catch (ZipException e) {
			// A malformed zip is reported as ArchiveException, the corrupt-file case.
			throw new ArchiveException(e);
		}
		return entries;
	}

	/**
	 * Builds a bundle (.bsr): a zip of the given entries plus an index.xml listing them. The index
	 * URLs go in as the bundle's repository URLs.
	 */
	public static ByteArrayInputStream buildDataIndex(String name, String description, List<String> indexUrls,
			HashMap<String, ByteArrayInputStream> entries) throws IOException {
		DataIndex index = new DataIndex(name, description, indexUrls);

		// All index entries share one timestamp.
		Date now = new Date();
		for (Map.Entry<String, ByteArrayInputStream> entry : entries.entrySet()) {
			String fileName = entry.getKey();
			ByteArrayInputStream stream = entry.getValue();
			stream.mark(0);
			if (FileNames.isRosterFile(fileName)) {
				// Only the header goes into the index, so entries are parsed flat. Files of none
				// of the three kinds are zipped but not indexed.
				index.getDataIndexEntries().add(new DataIndexEntry(fileName, parseRoster(stream, false), now));
			} else if (FileNames.isGameSystemFile(fileName)) {
				index.getDataIndexEntries().add(new DataIndexEntry(fileName, readGameSystem(stream, false), now));
			} else if (FileNames.isCatalogueFile(fileName)) {
				index.getDataIndexEntries().add(new DataIndexEntry(fileName, parseCatalogue(stream, false), now));
			}
			// Rewinds to where reading started, so the copy below writes the whole content.
			stream.reset();
		}

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(output);
		// The entries must not hold a key named index.xml: ZipOutputStream rejects a second entry
		// of the same name.
		zip.putNextEntry(new ZipEntry("index.xml"));
		write(index, zip);
		zip.closeEntry();
		for (Map.Entry<String, ByteArrayInputStream> entry : entries.entrySet()) {
			zip.putNextEntry(new ZipEntry(entry.getKey()));
			IOUtils.copy(entry.getValue(), zip);
			zip.closeEntry();
		}
		// Closing a ByteArrayOutputStream has no effect, so its bytes can still be taken
		// afterwards.
		zip.close();
		return new ByteArrayInputStream(output.toByteArray());
	}

	/**
	 * Downloads the whole content of the URL into memory.
	 */
	public static InputStream downloadStream(URL url) throws IOException {
		URLConnection connection = url.openConnection();
		if (connection instanceof HttpURLConnection) {
			HttpURLConnection http = (HttpURLConnection) connection;
			int code = http.getResponseCode();
			// Any status outside 2xx fails with the code and message instead of returning an error
			// body as content.
			if (code < 200 || code >= 300)
				throw new IOException("Download failed (" + code + " " + http.getResponseMessage() + "): " + url);
		}
		// Non-HTTP connections skip the status check.
		InputStream input = connection.getInputStream();
		try {
			// The body is read whole so the connection closes before returning and the stream
			// supports mark, which read relies on to rewind.
			return new ByteArrayInputStream(IOUtils.toByteArray(input));
		} finally {
			input.close();
		}
	}

	public static Repository loadRepository(String url) throws IOException {
		return read(Repository.class, downloadStream(new URL(url)));
	}

	public static RepositorySource loadRepositorySource(String url) throws IOException {
		return read(RepositorySource.class, downloadStream(new URL(url)));
	}

	public static String readText(InputStream input) throws IOException {
		return IOUtils.toString(input, StandardCharsets.UTF_8);
	}

	/**
	 * Reads a text resource from the classpath.
	 */
	public static String loadResourceText(String path) throws IOException {
		// A path without a leading slash is resolved relative to this class's package.
		InputStream input = DataFileIo.class.getResourceAsStream(path);
		if (input == null)
			throw new IOException("Resource not found: " + path);
		try {
			return readText(input);
		} finally {
			input.close();
		}
	}

	public static void copyStream(InputStream input, OutputStream output, boolean closeInput, boolean closeOutput)
			throws IOException {
		IOUtils.copy(input, output);
		// Flushed even when the output stays open, so buffered bytes reach it.
		output.flush();
		if (closeInput)
			input.close();
		if (closeOutput)
			output.close();
	}

	/**
	 * Returns the XML content of the stream: the first entry if it is a zip, else the stream.
	 */
	private static InputStream openXml(InputStream input) throws IOException {
		if (!input.markSupported())
			input = new ByteArrayInputStream(IOUtils.toByteArray(input));
		byte[] magic = new byte[4];
		PushbackInputStream pushback = new PushbackInputStream(input, 4);
		int count = IOUtils.read(pushback, magic);
		// Pushes the peeked bytes back so the returned stream starts at the first byte either way.
		pushback.unread(magic, 0, count);
		input = pushback;
		// "PK" followed by bytes 3 and 4 starts a zip local file header; anything shorter than
		// four bytes, empty input included, is passed on as XML.
		if (count < 4 || magic[0] != 'P' || magic[1] != 'K' || magic[2] != 3 || magic[3] != 4)
			return input;

		ZipInputStream zip = new ZipInputStream(input);
		try {
			// Only the first entry is read; an archive with none is corrupt.
			if (zip.getNextEntry() == null)
				throw new ArchiveException("The archive holds no file");
		} catch (ZipException e) {
			throw new ArchiveException(e);
		}
		return zip;
	}

	private static String readRootAttribute(InputStream input, String name, boolean reset) throws IOException {
		// With reset true the stream must support mark; otherwise mark does nothing and reset
		// throws. The limit is unbounded because the parser may read ahead any distance.
		input.mark(Integer.MAX_VALUE);
		try {
			InputNode root = NodeBuilder.read(openXml(input));
			InputNode attribute = root.getAttribute(name);
			return attribute == null ? null : attribute.getValue();
		} catch (IOException e) {
			// I/O failures stay IOException; only content failures become ArchiveException.
			throw e;
		} catch (Exception e) {
			throw new ArchiveException(e);
		} finally {
			if (reset)
				input.reset();
		}
	}

	/**
	 * A stream that supports mark is rewound afterwards, because callers write the same stream
	 * after parsing it.
	 */
	private static <T> T read(Class<T> cls, InputStream input) throws IOException {
		input.mark(Integer.MAX_VALUE);
		try {
			// Non-strict: elements and attributes the model does not declare are skipped instead
			// of failing the read.
			return persister.read(cls, openXml(input), false);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new ArchiveException(e);
		} finally {
			// Checked because mark does nothing on such a stream and reset would throw.
			if (input.markSupported())
				input.reset();
		}
	}

	private static void write(Object source, OutputStream output) throws IOException {
		try {
			persister.write(source, output);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new ArchiveException(e);
		}
	}
}
