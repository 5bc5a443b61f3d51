/*
 * Locates the station updater's log file under the home folder's "logs" directory, and creates
 * that directory once when the class loads.
 */
package com.fendenex.environet.updater;

import java.io.File;

import javax.baja.sys.Sys;

/**
 * Where the station updater keeps its files.
 */
public class StationUpdaterUtils {

    /**
     * Name of the station updater's log file, in LOG_FILE_PATH.
     */
    public static final String LOG_FILE_NAME = "StationUpdater.log";

    /**
     * Folder of the station updater's log: "logs" under the home folder. It is made when this
     * class loads, so writers only need to create the file.
     */
    public static final String LOG_FILE_PATH = makeLogFolder(new File(Sys.getNiagaraHome(), "logs")).getAbsolutePath();

    /**
     * Throws so the class cannot be instantiated, even by reflection.
     */
    private StationUpdaterUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * @return the station updater's log file
     */
    public static File getLogFile() {
        // A new File is built on every call; the file itself is not created here.
        return new File(LOG_FILE_PATH, LOG_FILE_NAME);
    }

    private static File makeLogFolder(File folder) {
        // mkdirs also creates a missing home folder. Its result is ignored, so a folder that
        // cannot be made does not stop the class from loading.
        if (!folder.isDirectory()) {
            // A folder that can't be made shows up later, as the writer's failure to create the log.
            folder.mkdirs();
        }
        return folder;
    }
}
