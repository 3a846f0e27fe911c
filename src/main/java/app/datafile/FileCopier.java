package app.datafile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import app.fileext.FileFilters;

/**
 * File system helpers for the local data source. Listings are not recursive, so the backups
 * folder beside the files is never listed with them.
 */
public class FileCopier {

	/**
	 * Returns the directory at the path, creating it if it does not exist yet.
	 */
	public static File directoryOf(String path) throws IOException {
		File directory = new File(path);
		// Creates missing parent directories too; throws IOException when a file stands at the
		// path or the directory cannot be made.
		FileUtils.forceMkdir(directory);
		return directory;
	}

	public static String directoryPath(File directory) {
		return directory.getAbsolutePath();
	}

	/**
	 * Lists the sub-directories of the directory, leaving out the ignored names (such as backups).
	 */
	public static Collection<File> listDirectoryFiles(File directory) {
		List<File> directories = new ArrayList<>();
		File[] files = directory.listFiles();
		// listFiles gives null when the path is no directory or cannot be read; that yields an
		// empty list.
		if (files == null)
			return directories;
		List<String> ignored = Arrays.asList(FileFilters.IGNORED_DIRECTORY_NAMES);
		for (File file : files) {
			// Names are lowercased before the lookup, so IGNORED_DIRECTORY_NAMES must be lowercase
			// to match.
			if (file.isDirectory() && !ignored.contains(file.getName().toLowerCase()))
				directories.add(file);
		}
		return directories;
	}

	/**
	 * Lists the files in the directory whose names end with one of the dotted extensions, in any
	 * case.
	 */
	public static Collection<File> listFilesWithExtensions(File directory, String[] extensions) {
		List<File> matches = new ArrayList<>();
		File[] files = directory.listFiles();
		if (files == null)
			return matches;
		for (File file : files) {
			String name = file.getName().toLowerCase();
			for (String extension : extensions) {
				// Extensions must be lowercase and dotted because only the name is lowercased:
				// "A.XML" matches ".xml", but nothing matches ".XML". The break adds a file once
				// even if two extensions fit.
				if (file.isFile() && name.endsWith(extension)) {
					matches.add(file);
					break;
				}
			}
		}
		return matches;
	}

	public static List<String> toPaths(Collection<File> files) {
		List<String> paths = new ArrayList<>();
		for (File file : files) {
			paths.add(file.getAbsolutePath());
		}
		return paths;
	}

	/**
	 * Writes the stream to the file, creating its directory. A stream that supports mark is
	 * rewound afterwards, so the caller can still read it.
	 *
	 * @param delete delete the file before writing
	 */
	public static void copyStream(InputStream input, File file, boolean delete) throws IOException {
		writeFile(input, file, delete, false);
	}

	/**
	 * Writes the stream to the file, creating its directory. A stream that supports mark is
	 * rewound afterwards, unless it is closed.
	 *
	 * @param delete delete the file before writing
	 * @param close close the stream afterwards
	 */
	public static void writeFile(InputStream input, File file, boolean delete, boolean close) throws IOException {
		if (delete)
			FileUtils.deleteQuietly(file);
		if (input.markSupported())
			input.mark(Integer.MAX_VALUE);
		OutputStream output = FileUtils.openOutputStream(file);
		try {
			IOUtils.copy(input, output);
		} finally {
			// On a failed copy the output is still closed, but the input is neither rewound nor
			// closed.
			output.close();
		}
		if (close)
			input.close();
		else if (input.markSupported())
			input.reset();
	}

	public static void copy(InputStream input, File file, boolean delete, boolean close) throws IOException {
		writeFile(input, file, delete, close);
	}

	public static ByteArrayInputStream readBytes(File file) throws IOException {
		// The whole file is read into memory; the result supports mark, which the rewinding reads
		// and writes rely on.
		return new ByteArrayInputStream(FileUtils.readFileToByteArray(file));
	}

	public static ByteArrayInputStream readFile(File file) throws IOException {
		return readBytes(file);
	}

	public static InputStream openFileStream(File file) throws IOException {
		return readBytes(file);
	}
}
