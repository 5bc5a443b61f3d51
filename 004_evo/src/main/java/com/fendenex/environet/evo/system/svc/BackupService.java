/*
 * Builds backups: createBackupJob queues a batch of one job named by a timestamp, and the other
 * backup methods each copy one part of the system into a staging folder (version marker, station
 * folders, file store, database dump). zipBackupFolder then packs whatever that folder holds at
 * the time of the call into a sibling .zip. getBackupFiles lists the zips directly under the
 * backups location and reads each one's version marker back out.
 */
package com.fendenex.environet.evo.system.svc;

import com.fendenex.environet.evo.UpdateServiceListener;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationDto;
import com.fendenex.environet.evo.facilities.svc.StationService;
import com.fendenex.environet.evo.jobbatch.backupjob.jaxrs.dto.BackupJobDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchService;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchType;
import com.fendenex.environet.evo.svc.JdbcService;
import com.fendenex.environet.evo.svc.JndiService;
import com.fendenex.environet.evo.system.jaxrs.dto.BackupDto;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.springframework.stereotype.Service;

@Service
public class BackupService
{

    private final JobBatchService jobBatchService;
    private final StationService stationService;

    public static final String BACKUP_FILE_TYPE = ".zip";
    public static boolean IS_BACKUP_IN_PROGRESS = false;
    /**
     * getDefaultName fills this with the current version, a timestamp and BACKUP_FILE_TYPE, so
     * every default name ends in ".zip".
     */
    private static final String BACKUP_NAME_FORMAT = "Environet_%s_Backup_%s%s";
    private static final String MARIADB_DUMP_EXE_PATH = "../../db/bin/mariadb-dump.exe";
    private static final String VERSION_FILE_NAME = "version";

    /**
     * Any name already on backupJobDto is replaced by a fresh default, and the batch takes that
     * same name; the batch holds only this one job and is typed BACKUP.
     */
    public JobBatchDto createBackupJob(BackupJobDto backupJobDto)
    {
        List<JobDto> jobDtos = new ArrayList<>();
        backupJobDto.setBackupName(getDefaultName());
        jobDtos.add(backupJobDto);

        JobBatchDto jobBatchDto = new JobBatchDto();
        jobBatchDto.setBatchName(backupJobDto.getBackupName());
        jobBatchDto.setBatchType(JobBatchType.BACKUP.name());
        jobBatchDto.setJobs(jobDtos);

        return jobBatchService.createJobBatch(jobBatchDto);
    }

    /**
     * Searches BACKUPS_LOCATION to depth 1, which covers the folder itself and its direct entries,
     * and keeps paths ending in ".zip" in any letter case; if the search throws an IOException, an
     * empty list is returned.
     */
    public List<BackupDto> getBackupFiles()
    {
        List<BackupDto> backupDtos = new ArrayList<>();
        try {
            backupDtos = Files.find(Paths.get(JndiService.BACKUPS_LOCATION), 1,
                            (path, attributes) -> path.toString().toLowerCase().endsWith(BACKUP_FILE_TYPE))
                    .map(this::filePathToBackupDto)
                    .collect(Collectors.toList());
        }
        catch (IOException e)  {}

        return backupDtos;
    }

    /**
     * Fills the DTO from the file's creation time and from the first line of the zip entry
     * "version", which backupEnvironetVersion writes. If the attributes or the zip cannot be read,
     * created and version stay unset, but path and size are still filled; an empty version entry
     * gives a null version.
     */
    private BackupDto filePathToBackupDto(Path path)
    {
        BackupDto backupDto = new BackupDto();
        try
        {
            BasicFileAttributes basicFileAttributes = Files.readAttributes(path, BasicFileAttributes.class);
            backupDto.setCreated(new Date(basicFileAttributes.creationTime().toMillis()));

            try (ZipFile zip = new ZipFile(path.toString()))
            {
                ZipEntry entry = zip.getEntry(VERSION_FILE_NAME);
                if (entry != null)
                {
                    try (InputStream fileContents = zip.getInputStream(entry);
                         BufferedReader reader = new BufferedReader(new InputStreamReader(fileContents)))
                    {
                        String version = reader.readLine();
                        backupDto.setVersion(version);
                    }
                }
                else
                {
                    // Backups without a version file default to 1.1.0.
                    backupDto.setVersion("1.1.0");
                }
            }
        }
        catch (IOException ignored) {}

        backupDto.setFilePath(path.toAbsolutePath().normalize().toString());
        backupDto.setFileSize(path.toFile().length());
        return backupDto;
    }

    /**
     * Creates a new SimpleDateFormat on each call, because that class is not thread-safe. The
     * pattern gives 8 date digits, an underscore and 9 time digits down to milliseconds.
     */
    private String getDefaultName()
    {
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
        String dateFormatted = sdf.format(now);

        return String.format(BACKUP_NAME_FORMAT, UpdateServiceListener.CURRENT_VERSION,
                              dateFormatted, BACKUP_FILE_TYPE);
    }

    /**
     * Writes CURRENT_VERSION as the whole content of "version" at the top of backupDir, where
     * filePathToBackupDto later looks for it.
     */
    public void backupEnvironetVersion(File backupDir) throws IOException
    {
        File versionFile = new File(backupDir.getPath() + "/" + VERSION_FILE_NAME);
        FileUtils.write(versionFile, UpdateServiceListener.CURRENT_VERSION, "UTF-8");
    }

    /**
     * Copies the station directories, resolved against the working directory, into backupDir
     * itself, so each station becomes a top-level folder of the backup.
     */
    public void backupNiagara(File backupDir, boolean includeHistories) throws IOException
    {
        File stationsDir = new File("../../niagara/daemonhome/stations");
        // Exclude history backup files.
        FileFilter filter = file -> {
            if (!file.isDirectory())
            {
                return !FilenameUtils.getExtension(file.getName()).equalsIgnoreCase("hdb");
            }
            else
            {
                return true;
            }
        };

        if (includeHistories)
        {
            FileUtils.copyDirectory(stationsDir, backupDir);
        }
        else
        {
            FileUtils.copyDirectory(stationsDir, backupDir, filter);
        }
    }

    /**
     * If the file store folder does not exist, this is skipped and the backup has no "filestore"
     * folder; otherwise the folder's contents are copied under that name.
     */
    public void backupFileStore(File backupDir) throws IOException
    {
        File fileStoreDir = new File(JndiService.FILE_STORE_LOCATION);
        if (fileStoreDir.exists())
        {
            File fileStoreBackupDir = new File(backupDir.getPath() + "/" + BackupRestoreUtils.FILE_STORE);
            FileUtils.copyDirectory(fileStoreDir, fileStoreBackupDir);
        }
    }

    /**
     * Blocks until the dump tool exits. The tool writes the dump to dump.sql through
     * --result-file, so nothing is read from standard output; a nonzero exit turns the error
     * output into a RuntimeException.
     */
    public void backupDatabase(File backupDir) throws IOException, InterruptedException
    {
        ComboPooledDataSource dbContext = JdbcService.getDbContext();
        String databaseUsername = dbContext.getUser();
        String databasePassword = dbContext.getPassword();
        // This string is split on whitespace, so the user, database name and backupDir must
        // contain no spaces. The password is passed in the process environment. -B with
        // --add-drop-database makes the dump drop and recreate the whole database when it is loaded.
        String command = MARIADB_DUMP_EXE_PATH +
                            " -u" + databaseUsername +
                            " -B " + JdbcService.getDatabaseName() +
                            " --add-drop-database" +
                            " --result-file=" + backupDir.toString() + "/" + BackupRestoreUtils.DUMP_FILE_NAME;

        ProcessBuilder processBuilder = new ProcessBuilder(command.split("\\s+"));
        // MYSQL_PWD keeps the password off the command line; a null password is sent as an empty
        // value.
        processBuilder.environment().put("MYSQL_PWD", databasePassword == null ? "" : databasePassword);
        Process p = processBuilder.start();

        int processComplete = p.waitFor();
        if (processComplete != 0)
        {
            BackupRestoreUtils.throwProcessException("Error creating database backup.", p);
        }
    }

    /**
     * The zip path is the folder path plus ".zip", so "C:/tmp/b1" yields "C:/tmp/b1.zip" next to
     * the folder, outside the walk below. Entry names are relative to backupDir:
     * "C:/tmp/b1/filestore/x.pdf" becomes "filestore/x.pdf".
     */
    public void zipBackupFolder(File backupDir)
    {
        String zipFilePath = backupDir.toString() + BACKUP_FILE_TYPE ;
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFilePath)))
        {
            Files.walk(backupDir.toPath())
                    .forEach(path -> {
                        try
                        {
                            Path relativePath = backupDir.toPath().relativize(path);
                            File file = path.toFile();
                            // A directory gets its own entry only when it is empty, named with a
                            // trailing File.separator; a non-empty directory appears through its
                            // files' paths.
                            if (file.isDirectory())
                            {
                                File[] files = file.listFiles();
                                if (files == null || files.length == 0)
                                {
                                    zos.putNextEntry(new ZipEntry(relativePath.toString() + File.separator));
                                    zos.closeEntry();
                                }
                            }
                            else
                            {
                                zos.putNextEntry(new ZipEntry(relativePath.toString()));
                                zos.write(Files.readAllBytes(path));
                                zos.closeEntry();
                            }
                        } catch (IOException e)
                        {
                            // An IOException cannot leave the lambda, so it is wrapped, which ends
                            // the walk.
                            throw new RuntimeException("Error zipping backup file.", e);
                        }
                    });
        } catch (IOException e)
        {
            throw new RuntimeException("Error zipping backup file.", e);
        }
    }

    /**
     * Asks the station service to run a SAVE action on the station with id "primary".
     */
    public void saveStation()
    {
        StationDto stationDto = new StationDto();
        stationDto.setAction(StationDto.Action.SAVE.name());
        stationDto.setStationId("primary");
        stationService.performStationAction(stationDto);
    }

    public BackupService(JobBatchService jobBatchService, StationService stationService)
    {
        this.jobBatchService = jobBatchService;
        this.stationService = stationService;
    }
}
