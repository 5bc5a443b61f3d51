/*
 * Turns a failed external process into an exception: callers check for a nonzero exit code first
 * and then call throwProcessException, which never returns normally.
 */
package com.fendenex.environet.evo.system.svc;

import com.fendenex.environet.evo.EvoLogger;

import java.io.BufferedInputStream;
import java.io.IOException;

public class BackupRestoreUtils
{

    static final String FILE_STORE = "filestore";
    static final String DUMP_FILE_NAME = "dump.sql";

    public static void throwProcessException(String outerMessage, Process process) throws RuntimeException
    {
        // Get the error output from the process for logging.
        StringBuilder output = new StringBuilder();
        try (BufferedInputStream stdError = new BufferedInputStream(process.getErrorStream()))
        {
            int s;
            while ((s = stdError.read()) != -1)
            {
                output.append((char)s);
            }
        }
        catch (IOException e)
        {
            EvoLogger.warning("Error logging process output error message", e);
        }

        // This throw is reached even if reading stderr failed; the captured text, possibly
        // partial, becomes the cause's message under outerMessage.
        throw new RuntimeException(outerMessage, new Exception(output.toString()));
    }

}
