/*
 * Writes and reads files under JndiService.FILE_STORE_LOCATION, and callers keep only the relative
 * path that each save method returns. Save methods decode Base64 where needed and pick a category
 * directory. User images, thumbnails, archived reports and view images also get two time-derived
 * subdirectories. saveFileAtRelativePath then adds a sanitized, timestamped name and writes the
 * bytes. Reads and deletes go through retrieveFile, which rejects paths containing
 * parent-directory segments. The remaining static helpers clean names and derive extensions and
 * MIME types.
 */
package com.fendenex.environet.evo;

import com.fendenex.environet.evo.jaxrs.EvoIOException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.svc.JndiService;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;

public class FileStore {
  public static final String DEFAULT_SAFE_FILE_NAME = "file";
  public static final String VIEW_IMAGE_DIR = "view_images";
  public static final String DEVICE_TEMPLATES_DIR = "device_templates";
  private static final String USER_IMAGE_DIR = "reportlet_images";
  private static final String THUMBNAIL_DIR = "dshbd_html_thumb_images";
  private static final String ARCHIVED_REPORT_DIR = "archived_reports";
  private static final String FIRMWARE_DIR = "firmware";

  public static String saveBase64UserImage(
      String fileName, String fileExtension, String base64Image) {
    byte[] fileBytes = Base64.decodeBase64(base64Image);
    String relativePath = USER_IMAGE_DIR + "/" + getRandomRelativePath();

    return saveFileAtRelativePath(relativePath, fileName, fileExtension, fileBytes);
  }

  public static String saveBase64ThumbnailImage(
      String fileName, String fileExtension, String base64Image) {
    byte[] fileBytes = Base64.decodeBase64(base64Image);
    String relativePath = THUMBNAIL_DIR + "/" + getRandomRelativePath();

    return saveFileAtRelativePath(relativePath, fileName, fileExtension, fileBytes);
  }

  public static String saveArchivedReportFile(
      String fileName, String fileExtension, byte[] fileBytes) {

    String relativePath = ARCHIVED_REPORT_DIR + "/" + getRandomRelativePath();

    return saveFileAtRelativePath(relativePath, fileName, fileExtension, fileBytes);
  }

  /**
   * Firmware, like device templates, goes straight into its category directory with no time-based
   * subdirectories, so distinct names depend only on the timestamp in the file name.
   */
  public static String saveFirmwareFile(String fileName, String fileExtension, byte[] fileBytes) {
    return saveFileAtRelativePath(
        FIRMWARE_DIR, fileName, fileExtension, fileBytes);
  }

  public static String saveBase64ViewImage(
      String fileName, String fileExtension, String base64Image) {
    byte[] fileBytes = Base64.decodeBase64(base64Image);
    String relativePath = VIEW_IMAGE_DIR + "/" + getRandomRelativePath();

    return saveFileAtRelativePath(relativePath, fileName, fileExtension, fileBytes);
  }

  public static String saveBase64DeviceTemplate(
      String fileName, String fileExtension, String base64File) {
    byte[] fileBytes = Base64.decodeBase64(base64File);

    return saveFileAtRelativePath(
        DEVICE_TEMPLATES_DIR, fileName, fileExtension, fileBytes);
  }

  /**
   * Missing parent directories are created before the write, so the first file in a new time
   * bucket does not fail. Files.write replaces any existing file at that path. An IOException
   * becomes an EvoIOException naming the absolute path, and the relative path such as firmware/fw
   * <timestamp>.bin is returned.
   */
  private static String saveFileAtRelativePath(
      String relativePath, String fileName, String fileExtension, byte[] fileBytes) {
    String relativeFilePath = relativePath + "/" + getSafeUniqueFileName(fileName, fileExtension);
    String absFilePath = JndiService.FILE_STORE_LOCATION + "/" + relativeFilePath;

    Path path = Paths.get(absFilePath);
    try {
      Files.createDirectories(path.getParent());
      Files.write(path, fileBytes);
    } catch (IOException e) {
      throw new EvoIOException("Cannot write file to " + absFilePath, e);
    }

    return relativeFilePath;
  }

  /**
   * Splits the last four digits of the epoch milliseconds into two levels, e.g. 1700000012345
   * gives 23/45, spreading files over at most 100 by 100 directories.
   */
  private static String getRandomRelativePath() {
    String now = String.valueOf(System.currentTimeMillis());

    String dirName = now.substring(now.length() - 4, now.length() - 2);
    String subDirName = now.substring(now.length() - 2, now.length());

    return dirName + "/" + subDirName;
  }

  public static String retrieveBase64File(String relativeFilePath) {
    byte[] fileBytes = retrieveFileBytes(relativeFilePath);
    return Base64.encodeBase64String(fileBytes);
  }

  /**
   * Returns null, not an empty array, when nothing exists at the path.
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

  /**
   * Only paths containing ../ or ..\ are rejected. The path is then joined to the store location
   * by string concatenation, without checking that the file exists. A null path skips the check
   * and is concatenated as the text null.
   */
  public static File retrieveFile(String relativeFilePath) {
    // Reject parent-directory references, so that we're not referencing files outside of the
    // file store.
    if (relativeFilePath != null
        && (relativeFilePath.contains("../") || relativeFilePath.contains("..\\"))) {
      throw new InvalidParameterException(
          MessageKeys.FILE_PATH_INVALID_REFERENCE, new Object[] {relativeFilePath});
    }

    String absFilePath = JndiService.FILE_STORE_LOCATION + "/" + relativeFilePath;
    return new File(absFilePath);
  }

  public static void deleteFile(String relativeFilePath) {
    File file = retrieveFile(relativeFilePath);
    try {
      // File.delete reports a missing or undeletable file through its boolean result, so only a
      // SecurityException reaches the log.
      file.delete();
    } catch (SecurityException e) {
      EvoLogger.warning("Cannot delete file at " + file.toPath());
    }
  }

  /**
   * Blank or null names become fallback + "." + extension, with no timestamp and no cleaning, e.g.
   * report and pdf give report.pdf. Other names go through the two-argument overload.
   */
  public static String getSafeUniqueFileName(
      String fileName, String fileExtension, String fallback) {
    String safeFileName;
    if (fileName == null || fileName.trim().isEmpty()) {
      safeFileName = fallback + "." + fileExtension;
    } else {
      safeFileName = getSafeUniqueFileName(fileName, fileExtension);
      if (safeFileName.trim().isEmpty() || safeFileName.equals(FileStore.DEFAULT_SAFE_FILE_NAME)) {
        safeFileName = fallback + "." + fileExtension;
      }
    }
    return safeFileName;
  }

  /**
   * Strips everything but letters, digits, underscore, dot, space and hyphen, and uses file when
   * the name does not then start with a letter, digit or underscore. An extension that is empty or
   * only a dot is dropped. E.g. ../a b with png becomes ..a b, fails the start check, and ends as
   * file <timestamp>.png.
   */
  public static String getSafeUniqueFileName(String fileName, String fileExtension) {
    if (null == fileName) {
      fileName = DEFAULT_SAFE_FILE_NAME;
    }
    if (null == fileExtension) {
      fileExtension = "";
    }
    fileName = fileName.replaceAll("[^A-Za-z0-9_. \\-]", "");
    fileExtension = fileExtension.replaceAll("[^A-Za-z0-9_. \\-]", "");

    // Most systems are looking for files names that match "word_characters"
    if (!fileName.matches("[A-Za-z0-9_]+.*")) {
      // Fall back to the default file name
      fileName = DEFAULT_SAFE_FILE_NAME;
    }

    // Add a dot at the beginning of the extension if necessary
    if (!fileExtension.startsWith(".")) {
      fileExtension = "." + fileExtension;
    }

    if (fileExtension.trim().equals(".")) {
      fileExtension = "";
    }

    Date now = new Date();
    // A new formatter per call avoids shared formatter state in this static method. Only a numeric
    // zone such as GMT+05:00 can add colons, and the next line removes them.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss.SSS z");
    String dateFormatted = sdf.format(now);
    dateFormatted = dateFormatted.replace(":", "");

    return fileName + " " + dateFormatted + fileExtension;
  }

  public static String guessMimeTypeForFile(String fileName) {
    String mimeType = null;
    // Returns null for names without a dot or of one character, and URLConnection may also return
    // null for an unknown extension. The SVG check is case-sensitive.
    if ((fileName != null) && (fileName.length() > 1) && (fileName.lastIndexOf('.') > -1)) {

      // Java class resolves mime type for svg and svgz incorrectly as text/xml
      if (fileName.endsWith(".svg") || fileName.endsWith(".svgz")) {
        mimeType = "image/svg+xml";
      } else {
        // Otherwise, the URLConnection resolves the mime type to the best of its ability
        mimeType = URLConnection.guessContentTypeFromName(fileName);
      }
    }
    return mimeType;
  }

  public static String getFileExtension(String fileName) {
    String extension = "";

    if ((fileName != null) && (fileName.length() > 1) && (fileName.lastIndexOf('.') > -1)) {
      // Takes the lower-cased text after the last dot: Report.Final.PDF gives pdf, and name. gives
      // an empty string.
      extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
    }

    return extension;
  }

  public static String getFileNameWithoutExtension(String fileName) {
    String fileNameWithoutExtension = "";

    if ((fileName != null) && (!fileName.isEmpty())) {
      String fileExtension = FileStore.getFileExtension(fileName);
      if (fileExtension != null && !fileExtension.isEmpty()) {
        // Cuts one character before the last match of the extension in the lower-cased name to
        // drop the dot, so Report.PDF gives Report. A name without an extension yields an empty
        // string, not the name itself.
        fileNameWithoutExtension =
            fileName.substring(0, fileName.toLowerCase().lastIndexOf(fileExtension) - 1);
      }
    }

    return fileNameWithoutExtension;
  }

  /**
   * Returns an empty array for null input, unlike retrieveFileBytes, which can return null.
   */
  public static byte[] getFileBytesFromBase64(String base64) {
    byte[] bytes = new byte[0];

    if (base64 != null) {
      Base64 decoder = new Base64();
      bytes = decoder.decode(base64);
    }

    return bytes;
  }
}
