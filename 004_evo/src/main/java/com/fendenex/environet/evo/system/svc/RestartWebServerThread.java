/*
 * Stops the web server service, starts it again and then checks that an httpd.exe process is
 * listed, all on the calling thread. Any failure surfaces as a RuntimeException, which the restart
 * thread in HttpsConfigService treats as the signal to roll back.
 */
package com.fendenex.environet.evo.system.svc;

import com.fendenex.environet.evo.EvoLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;

/**
 * Class holding the code that restarts the Apache web server and checks that it is running again.
 */
public class RestartWebServerThread
{

    private static final String SERVICE_NAME = "EnvironetWeb";
    private static final String WEB_SERVER_EXE_FILE_NAME = "httpd.exe";
    private static final String WEB_SERVER_EXE_PATH = HttpsConfigService.WEB_SERVER_HOME_PATH + "/bin/" + WEB_SERVER_EXE_FILE_NAME;

    void restartWebServer()
    {
        // The stop must succeed before the start is tried, because a failing stop throws before
        // the second command runs.
        executeWebServerCommand("stop");
        executeWebServerCommand("start");

        if (!isWebServerRunning())
        {
            throw new RuntimeException("Web server failed to start.");
        }

        EvoLogger.info("Web server restart succeeded.");
    }

    private void executeWebServerCommand(String command)
    {
        try
        {
            // Runs the server executable with -k and the command for the service named
            // SERVICE_NAME, then waits for it to exit. A nonzero exit throws, and the catch below
            // wraps that exception again with the command name.
            ProcessBuilder pb = new ProcessBuilder(WEB_SERVER_EXE_PATH, "-k", command, "-n", SERVICE_NAME);
            Process proc = pb.start();
            int exitCode = proc.waitFor();
            if (exitCode != 0)
            {
                throw new RuntimeException("Web server " + command + " failed with exit code: " + exitCode);
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException("Failed to execute web server command: " + command, e);
        }
    }

    private boolean isWebServerRunning()
    {
        // Locates cmd.exe through the windir environment variable and runs tasklist filtered by
        // image name, with error output merged into standard output.
        String system32Path = System.getenv("windir") + "\\system32\\";
        String cmdExePath = system32Path + "cmd.exe";
        boolean isRunning = false;

        try
        {
            ProcessBuilder pb = new ProcessBuilder(cmdExePath, "/C", "tasklist",
                                       "/FI", "\"IMAGENAME eq " + WEB_SERVER_EXE_FILE_NAME + "\"", "2>NUL");
            pb.redirectErrorStream(true);
            Process proc = pb.start();
            String processOutput;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream())))
            {
                // The output is read to the end before waitFor. The server counts as running if
                // the exe name appears anywhere in that output.
                processOutput = IOUtils.toString(reader);
            }

            if (processOutput.contains(WEB_SERVER_EXE_FILE_NAME))
            {
                isRunning = true;
            }

            // A nonzero exit throws even when the name was found.
            int exitCode = proc.waitFor();
            if (exitCode != 0)
            {
                throw new RuntimeException("Tasklist command failed with exit code: " + exitCode);
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException("Failed to determine if web server is running.", e);
        }

        return isRunning;
    }
}
