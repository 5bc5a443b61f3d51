/*
 * Restores the whole system from a backup zip: it unpacks the archive into a temporary directory
 * and checks that it holds the station folder and a database dump. It then shuts down user
 * sessions, background services and the Niagara station, and swaps in the backed-up station files,
 * file store and database. Afterwards it runs Flyway migrations and the update service so the
 * restored data matches the running code, then restarts the station and services. The static
 * in-progress flag is shared with SystemService, and the temporary directory is deleted whatever
 * the outcome.
 */
package com.fendenex.environet.evo.system.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.UpdateServiceListener;
import com.fendenex.environet.evo.admin.svc.ConfigurationService;
import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.svc.MaintenanceService;
import com.fendenex.environet.evo.facilities.svc.StationService;
import com.fendenex.environet.evo.imdg.ImdgClientManager;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchService;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchStatus;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchType;
import com.fendenex.environet.evo.jobbatch.svc.JobManager;
import com.fendenex.environet.evo.jobbatch.svc.JobManagerInitializer;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.scheduling.svc.Scheduler;
import com.fendenex.environet.evo.scheduling.svc.SchedulerInitializer;
import com.fendenex.environet.evo.svc.JdbcService;
import com.fendenex.environet.evo.svc.JndiService;
import com.fendenex.environet.evo.svc.UpdateService;
import com.fendenex.environet.evo.system.jaxrs.dto.BackupDto;
import com.fendenex.environet.evo.user.svc.UserService;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletContext;
import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.flywaydb.core.Flyway;
import org.springframework.stereotype.Service;

@Service
public class RestoreService
{
    private final ConfigurationService    configurationService;
    private final JobBatchService         jobBatchService;
    private final JobManagerInitializer   jobManagerInitializer;
    private final NiagaraClient           niagaraClient;
    private final SchedulerInitializer    schedulerInitializer;
    private final StationService          stationService;
    private final UserService             userService;
    private final UpdateService           updateService;
    private final MaintenanceService      maintenanceService;

    /**
     * Set for the whole of restore and cleared in its finally block; SystemService reads it to
     * report RESTORE_IN_PROGRESS with a restore message. Being static, it is one flag for the
     * whole JVM, not one per bean.
     */
    public static boolean IS_RESTORE_IN_PROGRESS = false;

    /**
     * Number of five-second waits checkStationFileLock makes before giving up, so the station lock
     * is awaited for up to 120 × 5 s = 600 s, ten minutes.
     */
    private static final int FILE_LOCK_RETRIES = 120;
    /**
     * Resolved against the process working directory, like every other ../../ path in this class;
     * the zip is extracted here and the whole directory is deleted when restore ends.
     */
    private static final String UNZIPPED_TEMP_DIR = "../../temp";
    private static final String BACKUP_DB_DUMP_PATH = UNZIPPED_TEMP_DIR + "/dump.sql";
    /**
     * Client executable used by restoreDatabase to replay dump.sql into the database.
     */
    private static final String MARIADB_EXE_PATH = "../../db/bin/mariadb.exe";

    /**
     * Synchronized on this bean, so two restores never run these steps at once; the flag check
     * refuses any call made while the flag is set.
     */
    public synchronized void restore(ServletContext servletContext, BackupDto backupDto)
    {
        if (IS_RESTORE_IN_PROGRESS)
        {
            throw new InvalidParameterException(MessageKeys.RESTORE_ALREADY_IN_PROGRESS);
        }
        EvoLogger.info("Starting System Restore");
        String stationName = null;
        // Tells the catch block whether anything has been shut down yet; it turns true just before
        // sessions are invalidated, so a failure in validation or unzipping leaves the running
        // system untouched.
        boolean isSystemStopped = false;

        try
        {
            IS_RESTORE_IN_PROGRESS = true;

            // Validation runs after the flag is set, so a refused request still passes through
            // finally, which clears the flag and removes the temp directory.
            if (backupDto == null || StringUtils.isNullOrBlank(backupDto.getFilePath()))
            {
                throw new InvalidParameterException(MessageKeys.RESTORE_INVALID_BACKUP_FILE);
            }

            File backupFile = new File(backupDto.getFilePath());
            if (!backupFile.exists())
            {
                throw new InvalidParameterException(MessageKeys.BACKUP_ZIP_NOT_FOUND);
            }

            // The station name is read while the station still runs; it names both the folder
            // expected inside the zip and the live folder under niagara/daemonhome/stations.
            stationName = stationService.getStationName();

            EvoLogger.info("1/11 Unzipping backup file");
            // Unzipping and checking the archive first means a corrupt or incomplete backup is
            // rejected while users and services are still running.
            unzipBackupFile(backupDto.getFilePath(), stationName);

            EvoLogger.info("2/11 Invalidating user sessions");
            isSystemStopped = true;
            userService.invalidateAllUserSessions(servletContext);

            EvoLogger.info("3/11 Stopping Services");
            // Scheduler, job manager and IMDG client are shut down so no background work touches
            // the database or files while they are being replaced.
            stopServices();

            EvoLogger.info("4/11 Stopping Niagara");
            stationService.stopStation();
            // Blocks until the station folder can be renamed, or throws after ten minutes, so the
            // folder is not deleted while the stopping station still holds it.
            checkStationFileLock(stationName);

            EvoLogger.info("5/11 Deleting Niagara station");
            // The old station folder is deleted before the copy so files absent from the backup do
            // not survive the restore.
            removeStation(stationName);

            EvoLogger.info("6/11 Restoring Niagara station");
            restoreStation(stationName);

            EvoLogger.info("7/11 Restoring File Store");
            restoreFileStore();

            EvoLogger.info("8/11 Restoring database");
            // Credentials come from the live connection pool, so the dump is replayed as the same
            // user the application connects with.
            ComboPooledDataSource dbContext = JdbcService.getDbContext();
            restoreDatabase(dbContext.getUser(), dbContext.getPassword());

            EvoLogger.info("9/12 Reapplying database updates");
            DataSource ds = JdbcService.getDbContext();
            // Flyway runs against the restored database, so a backup whose schema is older gets
            // the pending migrations applied; the count it returns is logged.
            Flyway flyway = Flyway.configure().dataSource(ds).load();
            int migrations = flyway.migrate();
            EvoLogger.info(migrations + " database migrations applied");

            EvoLogger.info("10/12 Starting Niagara");
            // The station is started only after its files, the file store and the database are all
            // in place.
            stationService.startStation(stationName);

            EvoLogger.info("11/12 Reapplying java updates");
            //this will make the update check happen again 
            updateService.performUpdates(UpdateServiceListener.CURRENT_VERSION);

            // Removes BACKUP job batches left IN_PROGRESS in the restored database and ends
            // expired maintenance events before the job manager and scheduler come back.
            cleanupBackupJob();
            BatchResultDto endedEvents = maintenanceService.cleanupMaintenanceEvents();
            EvoLogger.info(endedEvents.getNumberMatched() + " expired events ended");

            EvoLogger.info("12/12 Starting Services");
            // Services start last so scheduled work and jobs see only restored data.
            startServices();

            EvoLogger.info("System Restore Complete");
        }
        catch (Exception e)
        {
            // A backup refused before step 2 left everything running: nothing to bring back up,
            // and a refusal reaches the caller as it is.
            if (!isSystemStopped)
            {
                throw e instanceof InvalidParameterException ? (InvalidParameterException) e : new RuntimeException("Error restoring system", e);
            }
            // Once the system was stopped, recovery is best effort: the station is started again
            // if the client does not report it running (5000 is passed to isRunning), services are
            // restarted, and errors from either are not propagated so the original exception is
            // the one thrown.
            if (!niagaraClient.isRunning(5000))
            {
                try
                {
                    stationService.startStation(stationName);
                }
                catch (InterruptedException | IOException e1)
                {
                }
            }

            try
            {
                startServices();
            }
            catch (Exception e1)
            {
            }

            throw new RuntimeException("Error restoring system", e);
        }
        finally
        {
            // Runs on success, refusal and failure alike, so a later restore is not blocked and
            // the extracted files, including the database dump, do not stay on disk.
            IS_RESTORE_IN_PROGRESS = false;

            //don't need the extracted files anymore
            FileUtils.deleteQuietly(new File(UNZIPPED_TEMP_DIR));
        }
    }

    /**
     * Extracts every entry of the zip into UNZIPPED_TEMP_DIR, then requires a folder named after
     * the station and dump.sql at its top level; an empty archive or either item missing is
     * refused as an invalid backup. InvalidParameterException is unchecked, so it passes the
     * IOException handler, which wraps only I/O errors in a RuntimeException.
     */
    private void unzipBackupFile(String filePath, String stationName)
    {
        Path outputPath = java.nio.file.Paths.get(UNZIPPED_TEMP_DIR);

        try (ZipFile zf = new ZipFile(filePath))
        {
            Files.createDirectories(outputPath);

            java.util.Enumeration<? extends ZipEntry> zipEntries = zf.entries();
            if (!zipEntries.hasMoreElements())
            {
                //unzipped but wasn't anything inside the zip
                throw new InvalidParameterException(MessageKeys.RESTORE_INVALID_BACKUP_FILE);
            }

            while (zipEntries.hasMoreElements())
            {
                ZipEntry zipEntry = zipEntries.nextElement();
                // An entry whose name ends with a forward slash is treated as a directory. Every
                // other entry is written as a file, and its parent directories are created first.
                if (zipEntry.isDirectory())
                {
                    Path dirToCreate = outputPath.resolve(zipEntry.getName());
                    //reject entries that would land outside the extraction directory
                    if (!dirToCreate.normalize().startsWith(outputPath.normalize()))
                    {
                        throw new InvalidParameterException(MessageKeys.RESTORE_INVALID_BACKUP_FILE);
                    }
                    Files.createDirectories(dirToCreate);
                }
                else
                {
                    // Example: an entry named ../x resolves to ../../temp/../x, which normalizes
                    // to ../../x, does not start with ../../temp and is refused.
                    Path fileToCreate = outputPath.resolve(zipEntry.getName());
                    //reject entries that would land outside the extraction directory
                    if (!fileToCreate.normalize().startsWith(outputPath.normalize()))
                    {
                        throw new InvalidParameterException(MessageKeys.RESTORE_INVALID_BACKUP_FILE);
                    }
                    Files.createDirectories(fileToCreate.getParent());
                    // Files.copy with no options throws FileAlreadyExistsException when the target
                    // exists, so an archive with a repeated entry name ends the restore through
                    // the I/O error wrapper.
                    Files.copy(zf.getInputStream(zipEntry), fileToCreate);
                }
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException("Error unzipping backup file.", e);
        }

        // Example: for station name Plant1 the archive must contain Plant1/ at its root, giving
        // ../../temp/Plant1.
        if (!Files.exists(java.nio.file.Paths.get(UNZIPPED_TEMP_DIR, stationName)))
        {
            throw new InvalidParameterException(MessageKeys.RESTORE_INVALID_BACKUP_FILE);
        }

        if (!Files.exists(java.nio.file.Paths.get(BACKUP_DB_DUMP_PATH)))
        {
            throw new InvalidParameterException(MessageKeys.RESTORE_INVALID_BACKUP_FILE);
        }

    }

    /**
     * Tries, up to FILE_LOCK_RETRIES times, to rename the station folder to its own name, and
     * treats the first success as the lock having been released. The five-second sleep comes
     * before each attempt, so even an unlocked folder costs five seconds.
     */
    private void checkStationFileLock(String stationName) throws InterruptedException
    {
        boolean isFileLocked = true;
        Path path = java.nio.file.Paths.get("../../niagara/daemonhome/stations",
                stationName);
        File file = path.toFile();

        for (int i = 0; i < FILE_LOCK_RETRIES; i++)
        {
            Thread.sleep(5000);

            if (file.renameTo(file))
            {
                //We were able to rename the file, so it is not still in use
                isFileLocked = false;
                break;
            }
        }

        if (isFileLocked)
        {
            throw new RuntimeException("Niagara station files are locked and cannot be removed.");
        }
    }

    private void removeStation(String stationName) throws IOException
    {
        File stationDir = new File("../../niagara/daemonhome/stations/" + stationName);
        FileUtils.deleteDirectory(stationDir);
    }

    /**
     * Copies the extracted station folder into the Niagara stations directory under the same name;
     * removeStation runs first so the result matches the backup exactly.
     */
    private void restoreStation(String stationName) throws IOException
    {
        File unzipDir = new File(UNZIPPED_TEMP_DIR);
        File unzippedStationDir = new File(unzipDir.getPath() + "/" + stationName);
        File stationDir = new File("../../niagara/daemonhome/stations/" + stationName);

        FileUtils.copyDirectory(unzippedStationDir, stationDir);
    }

    /**
     * Replaces the contents of the configured file store location with the backup's filestore
     * folder, creating the location when missing; the location itself is kept and only its
     * contents are cleared.
     */
    private void restoreFileStore() throws IOException
    {
        File fileStoreBackupDir = new File("../../temp/filestore");
        File fileStoreEnvDir = new File(JndiService.FILE_STORE_LOCATION);

        if (!fileStoreEnvDir.exists())
        {
            try
            {
                Files.createDirectories(fileStoreEnvDir.toPath());
            }
            catch (IOException e)
            {
                throw new RuntimeException("Could not create location at " + JndiService.FILE_STORE_LOCATION, e);
            }
        }

        //empty the working directory
        FileUtils.cleanDirectory(fileStoreEnvDir);

        //if filestore exists in the restore file, copy it, if it never existed, leave an empty directory
        if (fileStoreBackupDir.exists())
        {
            FileUtils.copyDirectory(fileStoreBackupDir, fileStoreEnvDir);
        }
    }

    private void restoreDatabase(String databaseUsername, String databasePassword) throws IOException, InterruptedException
    {
        // User and password are appended right after -u and -p with no space, and the client's
        // source command replays the dump; Runtime.exec(String) splits this single string on
        // whitespace into program and arguments.
        String command = new StringBuilder().append(MARIADB_EXE_PATH)
                .append(" -u").append(databaseUsername)
                .append(" -p").append(databasePassword)
                .append(" -e \"source ").append(BACKUP_DB_DUMP_PATH).append("\"").toString();

        Process p = Runtime.getRuntime().exec(command);
        // waitFor blocks until the client exits; a nonzero exit code is passed with the process to
        // BackupRestoreUtils.throwProcessException.
        int processComplete = p.waitFor();

        if (processComplete != 0)
        {
            BackupRestoreUtils.throwProcessException("Error restoring database.", p);
        }
    }

    /**
     * Selects job batches whose batchType is BACKUP and whose status is IN_PROGRESS, both
     * conditions joined by AND, and deletes each by id; an empty result deletes nothing.
     */
    private void cleanupBackupJob()
    {
        Query jobBatchQuery = new Query();
        Query.QueryGroupFilter groupFilter = new Query.QueryGroupFilter(Query.QueryGroupFilter.QueryGroupJunction.AND,
                new Query.QueryFilter[0]);
        groupFilter.addFilter(new Query.QueryEQFilter("batchType", JobBatchType.BACKUP.name()));
        groupFilter.addFilter(new Query.QueryEQFilter("status", JobBatchStatus.IN_PROGRESS.name()));
        jobBatchQuery.setFilter(groupFilter);
        QueryResult<JobBatchDto> jobBatches = jobBatchService.getJobBatches(jobBatchQuery);

        for (JobBatchDto jobBatchDto : jobBatches.getResults())
        {
            jobBatchService.deleteJobBatch(jobBatchDto.getId());
        }

    }

    private void stopServices()
    {
        Scheduler.getInstance().shutdown();
        JobManager.getInstance().shutdown();
        ImdgClientManager.getInstance().shutdown();
    }

    /**
     * Invalidates the configuration cache first so settings are reread from the restored database,
     * then starts the IMDG client, job manager and scheduler, the reverse of stopServices. Both
     * the success path and failure recovery call it.
     */
    private void startServices()
    {
        configurationService.invalidateCache();
        ImdgClientManager.getInstance().startup();
        this.jobManagerInitializer.initialize();
        this.schedulerInitializer.initialize();
    }

    /**
     * Spring constructor injection; each collaborator is final and set once.
     */
    public RestoreService(ConfigurationService configurationService, JobBatchService jobBatchService, JobManagerInitializer jobManagerInitializer,
            NiagaraClient niagaraClient, SchedulerInitializer schedulerInitializer, StationService stationService, UserService userService,
            UpdateService updateService, MaintenanceService maintenanceService)
    {
        this.configurationService = configurationService;
        this.jobBatchService = jobBatchService;
        this.jobManagerInitializer = jobManagerInitializer;
        this.niagaraClient = niagaraClient;
        this.schedulerInitializer = schedulerInitializer;
        this.stationService = stationService;
        this.userService = userService;
        this.updateService = updateService;
        this.maintenanceService = maintenanceService;
    }
}
