package com.fendenex.devicedirector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.h2.tools.RunScript;

public class H2Updater {

    // Non-configurable constants.
    private static final String CONNECTION_PROPERTIES_PATH = "/Geist-DeviceDirector/conf/Catalina/localhost/ROOT.xml";
    private static final String DB_SCRIPTS_PATH = "/Geist-DeviceDirector/dbscripts/";
    private static final String UPDATE_FILENAME_PREFIX = "h2updates-";
    private static final String UPDATE_FILENAME_SUFFIX = ".sql";

    // Variables.
    private static String newSchemaVersion;
    private static String basePath;
    private static String user;
    private static String password;
    private static String jdbcUrl;

    /**
     * SimpleDateFormat is shared as a static. It is only reached from the single thread running
     * main.
     */
    private final static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Invokes the updater.
     * @param args The command line args.
     */
    public static void main(String[] args) {
        // Bad arguments only print usage. Exceptions are only logged. In both cases main returns
        // normally.
        if ((args == null) || (args.length != 2)) { // not enough command line args to run
            logError("Usage: " + H2Updater.class.getName() + " <New Schema Version (format: N.N.N)>" +
                    " <Geist Device Director Install Path>");
        }
        else {
            newSchemaVersion = args[0];
            basePath = args[1];
            try {
                init();
                update();
            }
            catch (Exception e) {
                logError(e.getMessage());
            }
        }
    }

    /**
     * Initialize stuff.
     * @throws Exception If there is an issue during initialization of values.
     */
    private static void init() throws Exception {
        Properties props = new Properties();
        try (InputStream is = new FileInputStream(basePath+CONNECTION_PROPERTIES_PATH)) {
            props.load(is);
        }

        user = props.getProperty("user");
        if (user == null) {
            throw new RuntimeException("Could not find 'user' property.");
        }
        // Properties.load keeps the quotes of a key="value" line as part of the value, so they are
        // stripped here.
        user = user.replaceAll("\"", "");

        password = props.getProperty("password");
        if (password == null) {
            throw new RuntimeException("Could not find 'password' property.");
        }
        password = password.replaceAll("\"", "");

        jdbcUrl = props.getProperty("jdbcUrl");
        if (jdbcUrl == null) {
            throw new RuntimeException("Could not find 'jdbcUrl' property.");
        }
        jdbcUrl = jdbcUrl.replaceAll("\"", "");
        // The relative path prefix is replaced with the install path, so the database location
        // does not depend on the working directory.
        jdbcUrl = jdbcUrl.replace("./../..", basePath);
    }

    /**
     * Runs any necessary H2 database updater scripts.
     * @throws Exception If there is an issue finding or running the updater scripts.
     */
    private static void update() throws Exception {
        String originalSchemaVersion = getSchemaVersion();
        logMessage("Starting Schema Version: " + originalSchemaVersion);

        // If there is no schema version, or the schema version is 4.8.1,
        // then use 0.0.0 as the schema version for purposes of checking needed schema update scripts.
        String starterVersion = "0.0.0";
        // A null version or 4.8.1 falls back to 0.0.0, so every script in the directory runs.
        if ((originalSchemaVersion != null) && (!originalSchemaVersion.equals("4.8.1"))) {
            starterVersion = originalSchemaVersion;
        }

        Set<String> updateNames = getUpdateFileNames();
        if (updateNames != null) {
            boolean updated = false;
            for (String updateName : updateNames) {
                String foundVersion = getVersionFromFileName(updateName);
                // Scripts arrive sorted by version, so once one script runs, every later one runs
                // too. Only versions strictly above the starter version trigger this. With starter
                // 4.9.0 and scripts 4.8.5, 4.9.0 and 4.9.1, only 4.9.1 runs.
                if (updated || (compareVersions(starterVersion, foundVersion) < 0)) {
                    updated = true;
                    String fullPath = basePath + DB_SCRIPTS_PATH + updateName;
                    logMessage("Starting update script: " + fullPath);
                    // With continueOnError false, the first failing statement throws. Later
                    // scripts are then skipped and the schema version is left unchanged.
                    RunScript.execute(jdbcUrl, user, password, fullPath, null, false);
                    logMessage("Finished update script: " + fullPath);
                }
            }
            if (!updated) {
                logMessage("No updates needed.");
            }
        }
        else {
            logMessage("No update files found.");
        }

        String finalSchemaVersion = originalSchemaVersion;
        // Also true when the stored version is null, so a missing version gets written.
        if (!newSchemaVersion.equals(originalSchemaVersion)) {
            logMessage("Setting final schema version to: " + newSchemaVersion);
            setSchemaVersion();
            finalSchemaVersion = newSchemaVersion;
        }

        logMessage("Final Schema Version: " + finalSchemaVersion);
    }

    /**
     * Retrieves a sorted Set of update file names.
     *
     * @return A sorted Set of update file names, or null if none were found.
     */
    private static Set<String> getUpdateFileNames() {
        Set<String> updateNames = null;
        String path = basePath + DB_SCRIPTS_PATH;
        // listFiles returns null when the directory is missing, which is handled the same as
        // finding no scripts.
        File pathDir = new File(path);
        File[] pathContents = pathDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Only names that yield a version get through, so the comparator never receives a
                // null version.
                return getVersionFromFileName(name) != null;
            }
        });
        if ((pathContents != null) && (pathContents.length > 0)) {
            // The comparator sorts numerically, so 4.10.0 comes after 4.9.0. Names whose versions
            // compare equal count as duplicates and only the first is kept. For example,
            // h2updates-01.2.3.sql and h2updates-1.2.3.sql both compare as 1.2.3.
            updateNames = new TreeSet<>(new FileNameVersionComparator());
            for (File file : pathContents) {
                updateNames.add(file.getName());
            }
        }
        return updateNames;
    }

    /**
     * Compare version 1 and version 2.
     *
     * @param version1 Version 1.
     * @param version2 Version 2.
     * @return Less than 0 when version 1 less than version 2. Zero when version 1 and version 2 are equal.
     * Greater than 0 when version 1 is greater than version 2.
     */
    private static int compareVersions(String version1, String version2) {
        String[] version1parts = version1.split("\\.");
        String[] version2parts = version2.split("\\.");
        int maxParts = version1parts.length > version2parts.length ? version1parts.length : version2parts.length;
        for (int i=0; i < maxParts; i++) {
            int v1 = getVersionNumberAt(version1parts,  i);
            int v2 = getVersionNumberAt(version2parts, i);
            if (v1 < v2) {
                return -1;
            } else if (v1 > v2) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Retrieves the version as a number at the specified index from version parts.
     * @param versionParts The version parts.
     * @param index The index into the version parts.
     * @return The integer value at the index. If no value is present, zero is returned.
     */
    private static int getVersionNumberAt(String[] versionParts, int index) {
        // A missing part counts as zero, so 1.2 equals 1.2.0. A non-numeric part throws
        // NumberFormatException. This also covers a stored schema version such as 4.8.1-beta.
        return (versionParts.length > index) ? Integer.parseInt(versionParts[index]) : 0;
    }

    /**
     * Retrieves the update script version from the file name.
     * @param fileName The file name.
     * @return The version, or null if no version could be found.
     */
    private static String getVersionFromFileName(String fileName) {
        String version = null;
        String prefix = UPDATE_FILENAME_PREFIX;
        String suffix = UPDATE_FILENAME_SUFFIX;
        if (fileName.startsWith(prefix) && fileName.endsWith(suffix)) {
            String afterPrefix = fileName.replace(prefix, "");
            String afterSuffix = afterPrefix.replace(suffix, "");
            // Accepts exactly three dot-separated digit groups, for example h2updates-4.9.1.sql
            // gives 4.9.1.
            version = afterSuffix.matches("\\d+\\.\\d+\\.\\d+") ? afterSuffix : null;
        }
        return version;
    }

    /**
     * Retrieve the schema version.
     * @return The schema version.
     * @throws Exception If there is a problem during retrieval of the schema version.
     */
    private static String getSchemaVersion() throws Exception {
        String schemaVersion = null;
        String query = "select schemaVersion from admin";
        try (Connection connection = DriverManager.getConnection(jdbcUrl, user, password);
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(query)) {
            // Only the first row is read. An empty table yields null.
            if (resultSet.next()) {
                schemaVersion = resultSet.getString(1);
            }
        }
        return schemaVersion;
    }

    /**
     * Sets the new schema version.
     * @throws Exception If there is a problem during setting of the schema version.
     */
    private static void setSchemaVersion() throws Exception {
        String update = "update admin set schemaVersion=?";
        try (Connection connection = DriverManager.getConnection(jdbcUrl, user, password);
                PreparedStatement statement = connection.prepareStatement(update)) {
            statement.setString(1, newSchemaVersion);
            statement.executeUpdate();
        }
        // Reads the value back. If the admin table has no rows, the update changes nothing, the
        // read returns null, and this throws.
        String verifyVersion = getSchemaVersion();
        if (!(newSchemaVersion.equals(verifyVersion))) {
            throw new RuntimeException("Unable to set final schema version '" + newSchemaVersion +
                "' in the database.");
        }
    }

    /**
     * Logs an error to stderr.
     * @param message The error message.
     */
    private static void logError(String message) {
        System.err.println(SDF.format(new Date())+" "+message);
    }

    /**
     * Logs a message to stdout.
     * @param message The message to log.
     */
    private static void logMessage(String message) {
        System.out.println(SDF.format(new Date())+" "+message);
    }

    /**
     * Comparator used to sort update script file names properly.
     */
    private static class FileNameVersionComparator implements Comparator<String> {
        @Override
        public int compare(String n1, String n2) {
            return compareVersions(getVersionFromFileName(n1), getVersionFromFileName(n2));
        }
    }
}
