package com.fendenex.environet.evo;

import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.EvoIOException;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.codec.binary.Base64;

/**
 * Utility methods to write and read to and from the file store. It also contains other utility methods for file objects.
 * The root directory of the file store is maintained as a JNDI resource.
 */
public class FileStore {

    public static final String DEFAULT_SAFE_FILE_NAME = "file"; // used by getSafeUniqueFileName when no suitable file name present

    private static final String FIRMWARE_DIR = "firmware";

    private static final String FILE_STORE_LOCATION;
    private static final String FILE_STORE_LOCATION_JNDI_LOOKUP = "java:comp/env/ds/EvoFileStore";

    static {
        String fileStore = "";
        try {
            fileStore = (String) new InitialContext().lookup(FILE_STORE_LOCATION_JNDI_LOOKUP);
            if (fileStore == null) {
                throw new DataSourceException("File Store location is not set in JNDI as " + FILE_STORE_LOCATION_JNDI_LOOKUP);
            }
            File dir = new File(fileStore);
            if (!dir.exists()) {
                Files.createDirectories(dir.toPath());
            }
            // remove trailing slash from the end if present
            if (fileStore.endsWith("/")) {
                fileStore = fileStore.substring(0, fileStore.length() - 1);
            }
            FILE_STORE_LOCATION = fileStore;
        } catch (NamingException e) {
            throw new DataSourceException("Could not retrieve JNDI entry for File Store Location: " + FILE_STORE_LOCATION_JNDI_LOOKUP, e);
        } catch (IOException e) {
            throw new DataSourceException("Could not create File Store Location at " + fileStore, e);
        }
    }

    public static String saveFirmwareFile(String fileName, String fileNameExtension, byte[] fileBytes) {
        return saveFileAtRelativePath(FIRMWARE_DIR, fileName, fileNameExtension, fileBytes);
    }

    /**
     * Returns the path relative to the store root, e.g. "firmware/fw <timestamp>.bin". The
     * retrieve and delete methods expect this form.
     */
    private static String saveFileAtRelativePath(String relativeDirPath, String fileName, String fileNameExtension, byte[] fileBytes) {
        String relUniqueFilePath = relativeDirPath + "/" + getSafeUniqueFileName(fileName, fileNameExtension);
        String uniqueFilePath = FILE_STORE_LOCATION + "/" + relUniqueFilePath;
        Path path = Paths.get(uniqueFilePath);
        try {
            // Creates the subdirectory on first write. Files.write truncates any existing file of
            // the same name.
            Files.createDirectories(path.getParent());
            Files.write(path, fileBytes);
        } catch (IOException e) {
            throw new EvoIOException("Cannot write file to " + uniqueFilePath, e);
        }
        return relUniqueFilePath;
    }

    public static String retrieveBase64File(String relativeFilePath) {
        byte[] fileBytes = retrieveFileBytes(relativeFilePath);
        return Base64.encodeBase64String(fileBytes);
    }

    /**
     * Returns null, not an empty array, when the file does not exist.
     */
    public static byte[] retrieveFileBytes(String relativeFilePath) {
        File file = retrieveFile(relativeFilePath);
        byte[] fileBytes = null;
        if (file.exists()) {
            try {
                fileBytes = Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                throw new EvoIOException("Cannot read file at " + file.toPath(), e);
            }
        }
        return fileBytes;
    }

    public static File retrieveFile(String relativeFilePath) {
        String uniqueFilePath = FILE_STORE_LOCATION + "/" + relativeFilePath;
        return new File(uniqueFilePath);
    }

    /**
     * delete reports failure by returning false, which is ignored; only a SecurityException is
     * logged.
     */
    public static void deleteFile(String relativeFilePath) {
        File file = retrieveFile(relativeFilePath);
        try {
            file.delete();
        } catch (SecurityException e) {
            EvoLogger.warning("Cannot delete file at " + file.toPath());
        }
    }

    public static String getSafeUniqueFileName(String inputFileName, String fileNameExtension, String defaultNameBase) {
        String uniqueSafeFileName;
        // Null or blank input yields defaultNameBase + "." + extension with no timestamp, so this
        // name is not made unique.
        if (inputFileName == null || inputFileName.trim().isEmpty()) {
            uniqueSafeFileName = defaultNameBase + "." + fileNameExtension;
        }
        else {
            uniqueSafeFileName = FileStore.getSafeUniqueFileName(inputFileName, fileNameExtension);
            if (uniqueSafeFileName.trim().isEmpty() || uniqueSafeFileName.equals(DEFAULT_SAFE_FILE_NAME)) {
                uniqueSafeFileName = defaultNameBase + "." + fileNameExtension;
            }
        }
        return uniqueSafeFileName;
    }

    /**
     * If filename or extension is null, sets them to be "file" or ""(empty string) respectively.
     * Removes any characters that are not alphanumeric, spaces, underscores(_), hyphens (-) or dots (.) from
     * base filename and extension. If the base file name does not begin with a letter, number or underscore,
     * it is set to "file".
     * </br>File name is appended with timestamp so it is unique
     * </br>One dot (.) is added between base file name and extension.
     */
    public static String getSafeUniqueFileName(String inputFileName, String fileNameExtension) {
        String baseFileName = inputFileName != null ? inputFileName : DEFAULT_SAFE_FILE_NAME;
        String fileExtension = fileNameExtension != null ? fileNameExtension : "";
        // e.g. "my/fw?.bin" becomes "myfw.bin".
        baseFileName = baseFileName.replaceAll("[^A-Za-z0-9_. \\-]", "");   // only allow alphanumeric, spaces, underscores, dot and dashes
        fileExtension = fileExtension.replaceAll("[^A-Za-z0-9_. \\-]", "");
        // matches needs the whole string, but the pattern only constrains the first character;
        // ".x" or "-abc" become "file".
        if (!baseFileName.matches("[A-Za-z0-9_]+.*")) { // must begin with a letter, number or underscore
            baseFileName = DEFAULT_SAFE_FILE_NAME;
        }
        // "bin" and ".bin" both end up as ".bin".
        if (!fileExtension.startsWith(".")) {
            fileExtension = "." + fileExtension;
        }
        // An empty or dot-only extension becomes "", so the name has no trailing dot.
        if (fileExtension.trim().equals(".")) {
            fileExtension = "";
        }
        Date now = new Date();
        // add date and time with milliseconds to make it unique
        String dateStr = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss.SSS z").format(now);
        dateStr = dateStr.replace(":", ""); // remove colons (e.g. from the time zone)
        return baseFileName + " " + dateStr + fileExtension;
    }

    /**
     * Guesses the mime type of a file (using the file name).<br/>
     * Returns null if the mime type is not guessed successfully.
     */
    public static String guessMimeTypeForFile(String fileName) {
        String mimeType = null;
        // Null, one-character names and names without a dot return null.
        if (fileName == null || fileName.length() <= 1 || fileName.lastIndexOf('.') <= -1) {
            // cannot guess the content type
        } else if (fileName.endsWith(".svg") || fileName.endsWith(".svgz")) {
            mimeType = "image/svg+xml";
        } else {
            mimeType = URLConnection.guessContentTypeFromName(fileName);
        }
        return mimeType;
    }

    /**
     * Finds and returns a file's extension by analyzing the filename string.
     * @return file's extension (empty string if extension could not be determined)
     */
    public static String getFileExtension(String filename) {
        String extension = "";
        if (filename == null || filename.length() <= 1 || filename.lastIndexOf('.') <= -1) {
            // no extension found
        } else {
            // Lowercased text after the last dot, e.g. "Fw.Tar.GZ" gives "gz"; "name." gives "".
            extension = filename.substring(filename.lastIndexOf('.') + 1).toLowerCase();
        }
        return extension;
    }

    /**
     * Gets the base file name without the extension.
     * Returns empty string if there is no extension or identifiable extension within the passed in file name
     */
    public static String getFileNameWithoutExtension(String filename) {
        String baseFileName = "";
        if (filename != null && !filename.isEmpty()) {
            String extension = getFileExtension(filename);
            if (extension != null && !extension.isEmpty()) {
                // Cuts at the last case-insensitive match of the extension minus the dot, e.g.
                // "Fw.Tar.GZ" gives "Fw.Tar".
                baseFileName = filename.substring(0 , filename.toLowerCase().lastIndexOf(extension) -1);
            }
        }
        return baseFileName;
    }

    public static byte[] getFileBytesFromBase64(String base64EncodedFileContent) {
        byte[] data = new byte[0]; // return an empty array if the passed in string is null
        if (base64EncodedFileContent != null) {
            Base64 decoder = new org.apache.commons.codec.binary.Base64();
            data = decoder.decode(base64EncodedFileContent);
        }
        return data;
    }
}
