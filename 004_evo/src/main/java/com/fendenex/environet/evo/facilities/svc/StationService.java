/*
 * Connects the web application to its one station in two ways. NiagaraClient requests cover
 * configuration, actions, e-mail, file paths and alarm classes, while the control script, run as a
 * child process, starts and stops the station. A restart raises IS_RESTART_IN_PROGRESS and hands
 * off to a daemon watcher that polls until the station goes down and answers again, then clears
 * the flag. The flag and watcher are guarded by the service's monitor, and starts and stops by
 * processLock. lastStationName is taken from each read or update and names the station in start
 * logs.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.jaxrs.dto.NiagaraSendEmailDto;
import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationsDto;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBException;

import org.springframework.stereotype.Service;

/**
 * The web application's side of the station: its configuration, name and unit conversion, the
 * actions it takes (save, restart), the e-mail it sends for the web application, the files it keeps
 * (read and written on this host, which is the station's host too), its alarm classes, and the
 * station process itself, which is started and stopped with the station control script.
 * <p>
 * There is one station, the primary one; its id is {@link #PRIMARY_STATION_ID}. Every request to it
 * goes through {@link NiagaraClient} to the station's {@code /stations} and {@code /alarm-classes}
 * routes.
 */
@Service
public class StationService {

    /**
     * Id of the one station the web application works with.
     */
    public static final String PRIMARY_STATION_ID = "primary";

    /**
     * True from a restart request until the station answers again. Static, so the request filters
     * and the system status can read it; while it is set they refuse writes and logins and report
     * the system as restarting.
     */
    public static volatile boolean IS_RESTART_IN_PROGRESS = false;

    /**
     * Station control script: system property, else environment variable, else
     * {@code <repository>/scripts/station.sh}, the repository found from the locale folder.
     */
    public static final String STATION_SCRIPT_PROPERTY = "environet.station.script";
    /**
     * The system property is read first, so a value given on the command line wins over the
     * environment.
     */
    public static final String STATION_SCRIPT_ENV = "ENVIRONET_STATION_SCRIPT";

    /**
     * Run folder handed to the control script: environment variable, else system property, else
     * two levels above the working directory, where the code's {@code ../../niagara} paths lead.
     */
    public static final String RUN_DIR_ENV = "ENVIRONET_RUN";
    /**
     * For the run folder the environment variable comes first, the reverse of the script's order.
     * The folder found is also passed to the script in RUN_DIR_ENV unless the environment already
     * sets it.
     */
    public static final String RUN_DIR_PROPERTY = "environet.run";

    /**
     * Every route below starts with /stations except the alarm-class route.
     */
    static final String STATIONS_PATH = "/stations";
    static final String PERFORM_ACTION_PATH = STATIONS_PATH + "/perform-action";
    static final String EMAIL_PATH = STATIONS_PATH + "/email";
    static final String FILE_PATH = STATIONS_PATH + "/file";
    static final String ALARM_CLASSES_PATH = "/alarm-classes";
    /**
     * Query parameter names sent on the file route.
     */
    static final String FILE_DIRECTORY_PARAM = "directory";
    static final String FILE_NAME_PARAM = "name";

    private static final String LOCALE_DIR_PROPERTY = "environet.locale.dir";
    private static final String STATION_LOCALE_DIR_ENV = "STATION_LOCALE_DIR";
    /**
     * Resolved against the working directory and made canonical in getRunDir.
     */
    private static final String RUN_DIR_DEFAULT = "../..";

    /** Longest wait for the control script to return, in seconds; it has timeouts of its own. */
    private static final long SCRIPT_TIMEOUT_SECONDS = 300;
    /** Longest wait for the station to answer after a start, or to stop answering after a stop. */
    private static final long START_STOP_WAIT_MILLIS = 120_000;
    /** After a restart request, how long to watch for the station to go down before it counts as restarted. */
    private static final long RESTART_DOWN_WAIT_MILLIS = 10_000;
    /** Longest a restart may keep {@link #IS_RESTART_IN_PROGRESS} set. */
    private static final long RESTART_UP_WAIT_MILLIS = 600_000;
    /**
     * Each liveness probe may take up to 5000 ms, so one poll round lasts from 500 to 5500 ms and
     * a deadline can be passed by up to one probe.
     */
    private static final int PING_TIMEOUT_MILLIS = 5000;
    private static final long POLL_MILLIS = 500;

    private final NiagaraClient niagaraClient;

    /** Guards the station process: one start or stop at a time. */
    private final Object processLock = new Object();

    /** The restart watcher running, if any. */
    private Thread restartWatcher;

    /** The last station name the station reported, for starts while it is down. */
    private volatile String lastStationName;

    public StationService(NiagaraClient niagaraClient) {
        this.niagaraClient = niagaraClient;
    }

    /* The station's configuration */

    /**
     * All the stations the web application works with: the one primary station, as
     * {@link #getStation(String)} gives it.
     */
    public StationsDto getStations() {
        // Always a one-element list; any exception from getStation passes through unchanged.
        StationsDto stationsDto = new StationsDto();
        List<StationDto> stations = new ArrayList<>();
        stations.add(getStation(PRIMARY_STATION_ID));
        stationsDto.setStations(stations);
        return stationsDto;
    }

    /**
     * The station's configuration and platform as the station reports them, with its id.
     *
     * @throws InvalidParameterException if the id is missing or names no station
     */
    public StationDto getStation(String stationId) {
        // A blank id and an unknown id get different messages.
        if (StringUtils.isNullOrBlank(stationId)) {
            throw new InvalidParameterException(MessageKeys.STATION_MISSING_ID);
        }
        if (!stationIdIsValid(stationId)) {
            throw new InvalidParameterException(MessageKeys.STATION_ID_NOT_FOUND, stationId);
        }
        // The id plays no part in the request: there is a single configuration route, and the id
        // is checked only here.
        StationDto stationDto = niagaraClient.sendRequest(NiagaraRequestBuilder.get(STATIONS_PATH).build(), StationDto.class);
        if (stationDto == null) {
            throw new DataSourceException("The station answered " + STATIONS_PATH + " with no configuration.");
        }
        // Whatever id the station's answer holds is replaced by primary.
        setIdToPrimary(stationDto);
        // A blank name is not cached, so an earlier known name survives an answer without one.
        if (!StringUtils.isNullOrBlank(stationDto.getStationName())) {
            lastStationName = stationDto.getStationName();
        }
        return stationDto;
    }

    /**
     * The station's name as the station reports it; it is also the name of the station's folder
     * under {@code niagara/daemonhome/stations}.
     */
    public String getStationName() {
        // Makes a full request on every call; lastStationName is not used here.
        return getStation(PRIMARY_STATION_ID).getStationName();
    }

    /**
     * True when the id names the one station there is ({@link #PRIMARY_STATION_ID}, in any case,
     * blanks around it ignored).
     */
    public boolean stationIdIsValid(String stationId) {
        // Example: " Primary " passes, while "primary2" and null do not.
        return stationId != null && PRIMARY_STATION_ID.equalsIgnoreCase(stationId.trim());
    }

    /**
     * Gives the station the primary station's id. Null is ignored.
     */
    public void setIdToPrimary(StationDto stationDto) {
        if (stationDto != null) {
            stationDto.setStationId(PRIMARY_STATION_ID);
        }
    }

    /**
     * Changes the station's name and unit conversion: a blank name or a null unit conversion leaves
     * that one unchanged.
     *
     * @throws InvalidParameterException if the update is null or its id names no station
     */
    public void updateStation(StationDto stationDto) {
        checkStationDto(stationDto);
        // The whole DTO is sent and the response body is ignored, since no result class is given.
        niagaraClient.sendRequest(entityRequest(NiagaraRequestBuilder.put(STATIONS_PATH), stationDto), null);
        if (!StringUtils.isNullOrBlank(stationDto.getStationName())) {
            // Cached trimmed, whereas getStation caches the name exactly as reported.
            lastStationName = stationDto.getStationName().trim();
        }
    }

    /**
     * Has the station perform the DTO's action (a StationDto.Action name in any case): SAVE saves
     * the station; RESTART restarts it, and {@link #IS_RESTART_IN_PROGRESS} stays set from the
     * request until the station answers again (or ten minutes have passed).
     *
     * @throws InvalidParameterException if the DTO is null, its id names no station, or its action
     *         is missing or unknown
     */
    public void performStationAction(StationDto stationDto) {
        checkStationDto(stationDto);
        if (StringUtils.isNullOrBlank(stationDto.getAction())) {
            throw new InvalidParameterException(MessageKeys.STATION_MISSING_ACTION);
        }
        // An unknown name gives null, which is rejected next.
        StationDto.Action action = CommonUtils.enumLookup(stationDto.getAction(), StationDto.Action.class);
        if (action == null) {
            throw new InvalidParameterException(MessageKeys.STATION_INVALID_ACTION, stationDto.getAction());
        }
        // Built before the branch, so a body that cannot be written fails with DataSourceException
        // before the restart flag is touched.
        NiagaraRequestDto request = entityRequest(NiagaraRequestBuilder.post(PERFORM_ACTION_PATH), stationDto);

        // Every action except RESTART is sent synchronously and leaves the flag alone.
        if (action != StationDto.Action.RESTART) {
            niagaraClient.sendRequest(request, null);
            return;
        }
        // The flag, the send and the watcher check share the lock the watcher takes when it
        // finishes, so two concurrent restart requests cannot both start a watcher.
        synchronized (this) {
            // Raised before the request is sent, so filters refuse writes while the station is
            // still handling it.
            IS_RESTART_IN_PROGRESS = true;
            try {
                EvoLogger.info("Restarting the station.");
                niagaraClient.sendRequest(request, null);
            } catch (RuntimeException e) {
                // The station did not take the request: no restart to wait for, unless one was
                // already being watched.
                if (restartWatcher == null || !restartWatcher.isAlive()) {
                    IS_RESTART_IN_PROGRESS = false;
                }
                throw e;
            }
            // A restart requested while a watcher still runs reuses that watcher, whose deadlines
            // count from its own start.
            if (restartWatcher == null || !restartWatcher.isAlive()) {
                restartWatcher = new Thread(this::watchRestart, "StationRestartWatcher");
                // Daemon, so a waiting watcher does not keep the JVM from exiting.
                restartWatcher.setDaemon(true);
                restartWatcher.start();
            }
        }
    }

    /**
     * Waits a little for the restarting station to stop answering, then until it answers again,
     * and clears {@link #IS_RESTART_IN_PROGRESS}.
     */
    private void watchRestart() {
        try {
            // Phase one gives the station up to 10 s to stop answering. If it never goes down in
            // that time, the loop ends and phase two finds it up at once, so the restart counts as
            // finished.
            long downDeadline = System.currentTimeMillis() + RESTART_DOWN_WAIT_MILLIS;
            while (System.currentTimeMillis() < downDeadline && niagaraClient.isRunning(PING_TIMEOUT_MILLIS)) {
                Thread.sleep(POLL_MILLIS);
            }
            // Phase two waits up to 600 s for an answer; a timeout only logs a warning.
            if (waitForStation(true, RESTART_UP_WAIT_MILLIS)) {
                EvoLogger.info("The station answers again after its restart.");
            } else {
                EvoLogger.warning("The station did not answer within " + RESTART_UP_WAIT_MILLIS / 1000 + " s of its restart.");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt status; the finally block still clears the flag.
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            EvoLogger.warning("Watching the station's restart failed.", e);
        } finally {
            // Whatever the outcome, the flag is cleared and the watcher slot freed, under the same
            // lock performStationAction holds.
            synchronized (this) {
                IS_RESTART_IN_PROGRESS = false;
                restartWatcher = null;
            }
        }
    }

    /* E-mail, files and alarm classes */

    /**
     * Has the station send the e-mail, with its settings (the station's e-mail service).
     *
     * @throws InvalidParameterException if the e-mail is null
     */
    public void sendEmail(NiagaraSendEmailDto niagaraSendEmailDto) {
        if (niagaraSendEmailDto == null) {
            throw new InvalidParameterException(MessageKeys.EMAIL_NULL_DEFINITION);
        }
        // The response body is ignored.
        niagaraClient.sendRequest(entityRequest(NiagaraRequestBuilder.post(EMAIL_PATH), niagaraSendEmailDto), null);
    }

    /**
     * A file of the station's installation, by its folder relative to the station's home folder
     * (blank for the home itself) and its name. The station gives its absolute path; its content is
     * read from that path on this host, as Base64, and stays null when there is no such file.
     *
     * @throws InvalidParameterException if the folder or the name is missing
     */
    public StationFileDto getStationFile(String stationDirectory, String fileName) {
        // Null is rejected, but an empty folder is allowed and means the station's home.
        if (stationDirectory == null) {
            throw new InvalidParameterException(MessageKeys.STATION_MISSING_DIRECTORY);
        }
        if (fileName == null) {
            throw new InvalidParameterException(MessageKeys.STATION_MISSING_FILE_NAME);
        }
        NiagaraRequestDto request = NiagaraRequestBuilder.get(FILE_PATH)
                .setParam(FILE_DIRECTORY_PARAM, stationDirectory)
                .setParam(FILE_NAME_PARAM, fileName)
                .build();
        StationFileDto stationFileDto = niagaraClient.sendRequest(request, StationFileDto.class);
        // Without a path there is nothing to read, and the station's answer, possibly null, is
        // returned as is.
        if (stationFileDto == null || StringUtils.isNullOrBlank(stationFileDto.getPath())) {
            return stationFileDto;
        }
        Path path = Paths.get(stationFileDto.getPath());
        // A missing path, or one that names a folder, leaves the content null instead of failing.
        if (Files.isRegularFile(path)) {
            try {
                // The whole file is read into memory before encoding.
                stationFileDto.setBytesAsBase64(Base64.getEncoder().encodeToString(Files.readAllBytes(path)));
            } catch (IOException e) {
                throw new DataSourceException("The station file " + path + " could not be read.", e);
            }
        }
        return stationFileDto;
    }

    /**
     * Writes Base64 content to a file of the station's installation on this host, such as a
     * license or MIB file at the path the station gave for it; missing folders are created and an
     * existing file is replaced.
     *
     * @throws InvalidParameterException if the path is missing
     * @throws IOException if there is no content or the file cannot be written
     */
    public void writeFile(String path, String bytesAsBase64) throws IOException {
        if (StringUtils.isNullOrBlank(path)) {
            throw new InvalidParameterException(MessageKeys.STATION_MISSING_FILE_NAME);
        }
        if (bytesAsBase64 == null) {
            throw new IOException("There is no content to write to " + path + ".");
        }
        byte[] bytes;
        try {
            // The MIME decoder ignores line breaks and other characters outside the Base64
            // alphabet, so content wrapped into lines is accepted.
            bytes = Base64.getMimeDecoder().decode(bytesAsBase64);
        } catch (IllegalArgumentException e) {
            throw new IOException("The content for " + path + " is not valid Base64.", e);
        }
        // Made absolute first, so a bare file name still has a parent folder, the working
        // directory.
        Path target = Paths.get(path).toAbsolutePath().normalize();
        Path folder = target.getParent();
        Files.createDirectories(folder);
        // The temporary file sits in the target's folder, so the move stays on one file system.
        // For license.lic it is named .license.lic followed by a random part and .tmp.
        Path temp = Files.createTempFile(folder, "." + target.getFileName(), ".tmp");
        try {
            Files.write(temp, bytes);
            try {
                // With the atomic move, readers see either the old file or the whole new one. File
                // systems without atomic moves fall back to a plain replacing move.
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failure it removes the partial file.
            Files.deleteIfExists(temp);
        }
    }

    /**
     * The station's alarm classes that match the query.
     */
    public QueryResult<AlarmClassDto> getAlarmClasses(Query query) {
        // A null query becomes an empty Query, so the builder always gets one.
        NiagaraRequestDto request = NiagaraRequestBuilder.get(ALARM_CLASSES_PATH)
                .withQuery(query == null ? new Query() : query)
                .build();
        return niagaraClient.sendRequest(request, QueryResult.class, AlarmClassDto.class);
    }

    /* The station process */

    /**
     * Starts the station process with the control script ({@code station.sh start}) and waits
     * until the station answers. A station that answers already is left as it is.
     *
     * @param stationName the station expected, for the log; the station's own settings name it
     * @throws IOException if the script fails or the station does not answer in time
     */
    public void startStation(String stationName) throws InterruptedException, IOException {
        // The name serves only the log line. It falls back to the cached name, and if that is also
        // null it is left out of the message.
        String name = stationName != null ? stationName : lastStationName;
        // Holding processLock through the script and the wait keeps a stop from running between
        // this start and its check.
        synchronized (processLock) {
            EvoLogger.info("Starting station " + (name == null ? "" : "'" + name + "' ") + "with " + getStationScript());
            runStationScript("start");
            // Up to 120 s, probing about every 500 ms.
            if (!waitForStation(true, START_STOP_WAIT_MILLIS)) {
                throw new IOException("The station did not answer at " + niagaraClient.getNiagaraServerUrl()
                        + " within " + START_STOP_WAIT_MILLIS / 1000 + " s of its start.");
            }
            EvoLogger.info("The station answers at " + niagaraClient.getNiagaraServerUrl() + ".");
        }
    }

    /**
     * Stops the station process with the control script ({@code station.sh stop}) and waits until
     * the station no longer answers, so that its files can be replaced.
     *
     * @throws IOException if the script fails or the station still answers
     */
    public void stopStation() throws InterruptedException, IOException {
        synchronized (processLock) {
            EvoLogger.info("Stopping the station with " + getStationScript());
            runStationScript("stop");
            // Succeeds as soon as one probe finds the station not answering.
            if (!waitForStation(false, START_STOP_WAIT_MILLIS)) {
                throw new IOException("The station at " + niagaraClient.getNiagaraServerUrl() + " still answers after its stop.");
            }
            EvoLogger.info("The station is stopped.");
        }
    }

    /**
     * Waits until the station answers (running true) or no longer answers (running false).
     *
     * @return whether it did so within the time
     */
    private boolean waitForStation(boolean running, long maxMillis) throws InterruptedException {
        // The probe runs before the deadline check, so even maxMillis 0 makes one probe, and the
        // last probe may end after the deadline.
        long deadline = System.currentTimeMillis() + maxMillis;
        while (true) {
            if (niagaraClient.isRunning(PING_TIMEOUT_MILLIS) == running) {
                return true;
            }
            if (System.currentTimeMillis() >= deadline) {
                return false;
            }
            Thread.sleep(POLL_MILLIS);
        }
    }

    /**
     * Runs the control script with the command; its output is appended to
     * {@code <run folder>/logs/station-control.log}.
     */
    private void runStationScript(String command) throws InterruptedException, IOException {
        File script = getStationScript();
        // Checked before any folder is created, so a missing script changes nothing on disk.
        if (!script.isFile()) {
            throw new IOException("The station control script " + script + " does not exist; set the system property "
                    + STATION_SCRIPT_PROPERTY + " or the environment variable " + STATION_SCRIPT_ENV + ".");
        }
        File runDir = getRunDir();
        File logFile = new File(runDir, "logs/station-control.log");
        // The logs folder must exist for the append redirect, which creates the file itself when
        // it is missing.
        Files.createDirectories(logFile.getParentFile().toPath());

        // Running through bash means the script needs no execute permission. Stderr is merged into
        // the appended log, and stdin comes from /dev/null so the script cannot wait for input.
        ProcessBuilder processBuilder = new ProcessBuilder("bash", script.getAbsolutePath(), command)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(logFile))
                .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
        Map<String, String> environment = processBuilder.environment();
        // putIfAbsent keeps a value inherited from this JVM's environment; getRunDir reads that
        // same variable first, so the two agree.
        environment.putIfAbsent(RUN_DIR_ENV, runDir.getAbsolutePath());
        String localeDir = System.getProperty(LOCALE_DIR_PROPERTY);
        if (!StringUtils.isNullOrBlank(localeDir)) {
            // Passed to the script as an absolute path, and only when the property is set.
            environment.putIfAbsent(STATION_LOCALE_DIR_ENV, new File(localeDir).getAbsolutePath());
        }

        Process process = processBuilder.start();
        // waitFor with a timeout returns false when the script is still running.
        if (!process.waitFor(SCRIPT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            // No wait follows destroy, so the script may still be ending when the IOException is
            // thrown.
            process.destroy();
            throw new IOException("'" + script + " " + command + "' did not return within " + SCRIPT_TIMEOUT_SECONDS + " s.");
        }
        // Any nonzero exit is a failure; the script's output is only in the log file.
        if (process.exitValue() != 0) {
            throw new IOException("'" + script + " " + command + "' failed with exit code " + process.exitValue()
                    + "; see " + logFile.getAbsolutePath() + ".");
        }
    }

    /**
     * The station control script: the system property, else the environment variable, else
     * {@code scripts/station.sh} of the repository that holds the locale folder
     * ({@code <repository>/004_evo/src/main/locale}).
     */
    File getStationScript() {
        // Here the system property is read before the environment variable.
        String script = System.getProperty(STATION_SCRIPT_PROPERTY);
        if (StringUtils.isNullOrBlank(script)) {
            script = System.getenv(STATION_SCRIPT_ENV);
        }
        if (!StringUtils.isNullOrBlank(script)) {
            return new File(script).getAbsoluteFile();
        }
        String localeDir = System.getProperty(LOCALE_DIR_PROPERTY);
        if (!StringUtils.isNullOrBlank(localeDir)) {
            File repository = new File(localeDir).getAbsoluteFile().toPath().normalize().toFile();
            // Four parent steps lead from <repository>/004_evo/src/main/locale to the repository:
            // locale, main, src, 004_evo. For example, /opt/repo/004_evo/src/main/locale gives
            // /opt/repo/scripts/station.sh. A shorter path runs out to null and falls through to
            // the default.
            for (int i = 0; i < 4 && repository != null; i++) {
                repository = repository.getParentFile();
            }
            if (repository != null) {
                return new File(repository, "scripts/station.sh");
            }
        }
        // Last resort, relative to the working directory.
        return new File("scripts/station.sh").getAbsoluteFile();
    }

    /**
     * The run folder: the environment variable, else the system property, else two levels above the
     * working directory.
     */
    File getRunDir() throws IOException {
        String runDir = System.getenv(RUN_DIR_ENV);
        if (StringUtils.isNullOrBlank(runDir)) {
            runDir = System.getProperty(RUN_DIR_PROPERTY);
        }
        if (StringUtils.isNullOrBlank(runDir)) {
            runDir = RUN_DIR_DEFAULT;
        }
        // getCanonicalFile resolves the relative ../.. and any symbolic links, and may throw
        // IOException.
        return new File(runDir).getCanonicalFile();
    }

    /* Helpers */

    /**
     * A station update or action must be given, and an id it carries must be the station's.
     */
    private void checkStationDto(StationDto stationDto) {
        if (stationDto == null) {
            throw new InvalidParameterException(MessageKeys.STATION_NULL_DEFINITION);
        }
        // A null id is accepted, so an update or action without an id goes to the primary station.
        if (stationDto.getStationId() != null && !stationIdIsValid(stationDto.getStationId())) {
            throw new InvalidParameterException(MessageKeys.STATION_ID_NOT_FOUND, stationDto.getStationId());
        }
    }

    /**
     * Wraps the checked JAXBException raised while writing the body in the unchecked
     * DataSourceException, so callers need not declare it.
     */
    private static NiagaraRequestDto entityRequest(NiagaraRequestBuilder builder, Object entity) {
        try {
            return builder.entity(entity).build();
        } catch (JAXBException e) {
            throw new DataSourceException("The request to the station could not be written.", e);
        }
    }
}
