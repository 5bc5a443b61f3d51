package com.fendenex.environet.util;

import com.fendenex.environet.Environet;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.updater.StationUpdaterUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.baja.file.BDataFile;

public class LogFileUtils {

    /**
     * All timestamps in this class use this one shared format instance.
     */
    private static SimpleDateFormat logFileDateFormat = Environet.formatYMDS;

    /**
     * Appends a message to the contents of a log file component and writes the result to the station updater log.
     *
     * @param logFile The log file component whose contents are read.
     * @param message The message to write.
     * @param addDate A flag indicating whether to add the date/time at the beginning of the entry.
     */
    public static void writeMessageToLogFile(BDataFile logFile, String message, boolean addDate) {
        // Format the log message if required
        if (addDate) {
            // The date is added only to the new message, not to the existing contents.
            message = getFormattedLogMessage(message);
        }
        // The whole existing contents plus the new line are written to the fixed
        // StationUpdater.log path, not back to the given component.
        try {
            // Get the current contents of the log file
            String logFileContents = new String(logFile.read());

            // Append the new message to the old contents
            logFileContents += "\n" + message;

            // Parse the log file path
            Path path = Paths.get(StationUpdaterUtils.LOG_FILE_PATH + "/" + "StationUpdater.log");

            // Write new contents
            Files.write(path, logFileContents.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            EnvironetLogging.coreError(null, "IOException writing to log file.  " + e.getMessage());
        }
    }

    /**
     * Writes a message to a specified log file.
     *
     * @param logFile The log file to write to.
     * @param message The message to write to the log file.
     * @param addDate A flag indicating whether to add the date/time at the beginning of the entry.
     */
    public static void writeMessageToLogFile(File logFile, String message, boolean addDate) {
        // If the specified log file exists, write the message to the file
        if (logFile.exists() && logFile.canWrite()) {
            try {
                // The writer opens in append mode, so earlier entries are kept.
                PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(logFile, true)));
                if (addDate) {
                    message = getFormattedLogMessage(message);
                }
                out.println(message);

                out.close();
            } catch (IOException e) {
                EnvironetLogging.coreWarning(null, "IOException writing message to log.");
            }
        } else {
            EnvironetLogging.coreWarning(null, "Cannot find log file, log file does not exist or log file is not writable.  Log file: " + logFile.getPath());
        }
    }

    /**
     * Prefixes the message with the current timestamp.
     *
     * @param message The message to write to the log file.
     * @return The formatted message
     */
    private static String getFormattedLogMessage(String message) {
        // Get the current timestamp
        Date rightNow = new Date();
        // The result is the timestamp, one space, then the message.
        String dateStr;
        synchronized (logFileDateFormat) {
            dateStr = logFileDateFormat.format(rightNow);
        }
        // Create the timestamped message that will be written to the log file
        String formattedMessage = dateStr + " " + message;
        return formattedMessage;
    }
}
