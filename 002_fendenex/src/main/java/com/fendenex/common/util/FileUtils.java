/*
 * Static helpers for text files, byte streams and file-name extensions. updateFileKeepBackup
 * chains writeTextFile and renameFile: the new content is written to a temp file, the original is
 * renamed to the backup name, and then the temp file takes the original path. getFileLines reads
 * through LineReader, so each line keeps its terminator. writeTextFile adds no separators, so
 * lines read by getFileLines are written back with their own terminators.
 */
package com.fendenex.common.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {
	public static File writeTextFile(String outPath, List<String> outputLines) throws IOException {
		PrintWriter pr = new PrintWriter(outPath);
		for (String line : outputLines) {
			pr.print(line);
		}
		pr.close();
		// PrintWriter does not throw on write errors, so checkError is the only way a failed write
		// becomes an IOException. Its error flag is still set after close.
		if (pr.checkError()) {
			throw new IOException("Error writing text to file: " + outPath);
		}
		return new File(outPath);
	}

	public static void renameFile(File oldFile, String newPath) throws IOException {
		if (!oldFile.exists()) {
			throw new IOException(String.format("Cannot rename: source file %s does not exists", oldFile.toString()));
		}
		File newFile = new File(newPath);
		if (newFile.exists()) {
			throw new IOException(String.format("Cannot rename %s: %s exists", oldFile.toString(), newPath));
		}
		// renameTo reports failure by returning false rather than throwing, so the result is
		// turned into an IOException here.
		boolean succ = oldFile.renameTo(newFile);
		if (!succ) {
			throw new IOException(String.format("Error renaming file: %s", oldFile.toString()));
		}
	}

	public static void updateFileKeepBackup(File fileToUpdate, List<String> outputLines, String tempSuffix, String backupSuffix) throws IOException {
		File tempFile = writeTextFile(fileToUpdate.getAbsolutePath() + tempSuffix, outputLines);
		String filePath = fileToUpdate.getAbsolutePath();
		// If this rename fails, the original is untouched and the temp file is left behind. If the
		// next one fails, the original is left under the backup name. An existing backup file
		// makes this call throw.
		renameFile(fileToUpdate, filePath + backupSuffix);
		renameFile(tempFile, filePath);
	}

	public static byte[] readAllBytes(InputStream is) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		int nRead;
		byte[] data = new byte[16384];

		// read returns -1 at end of stream, and only the nRead bytes filled on each pass are
		// copied. The caller still owns the stream and must close it.
		while ((nRead = is.read(data, 0, data.length)) != -1) {
			buffer.write(data, 0, nRead);
		}

		buffer.flush();

		return buffer.toByteArray();
	}

	/**
	 *
	 * @param filename - The file name or path
	 * @return The extension of <code>filename</code> without the dot, or null if no extension
	 */
	public static String getExtension(String filename) {
		String extension = null;

		if (filename != null) {
			int i = filename.lastIndexOf('.');
			int p = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));

			// The dot must come after the last '/' or '\' separator. For example, "a.tar.gz" gives
			// "gz", "dir.v2/file" gives null (dot at 3, separator at 6), and "name." gives "".
			if (i > p) {
				extension = filename.substring(i + 1);
			}
		}
		return extension;
	}

	public static String removeExtension(String filename) {
		String filenameNoExt = filename;
		// "." and ".." are returned unchanged. Otherwise text from the last dot onward is cut, but
		// only if that dot comes after the last separator. For example, "archive.tar.gz" gives
		// "archive.tar" and ".bashrc" gives "".
		if (filenameNoExt != null && !filenameNoExt.equals(".") && (!filenameNoExt.equals("..")) ) {
			int dotIndex = filenameNoExt.lastIndexOf('.');
			int delimterIndex = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
			if (dotIndex > -1 && dotIndex > delimterIndex) {
				filenameNoExt = filenameNoExt.substring(0, dotIndex);
			}
		}
		return filenameNoExt;
	}

	/**
	 * Loads the contents of a file into a {@link List}. The lines of the file are the strings of the list.
	 * 
	 * @param filename - The full path of the file to load
	 * 
	 * @throws IOException 
	 */
	public static List<String> getFileLines(String filename) throws IOException {
		List<String> lines = new ArrayList<String>();

		FileReader fileReader = null;
		BufferedReader bufferedReader = null;
		LineReader lineReader = null;
		try {
			File file = new File(filename);
			fileReader = new FileReader(file);
			bufferedReader = new BufferedReader(fileReader);
			lineReader = new LineReader(bufferedReader);
			String line;
			// An empty file yields an empty list.
			while ( (line=lineReader.readLine()) != null) {
				lines.add(line);
			}
		} finally {
			if (fileReader != null) fileReader.close();
			if (bufferedReader != null) bufferedReader.close();
			if (lineReader != null) lineReader.close();
		}
		return lines;
	}
}
