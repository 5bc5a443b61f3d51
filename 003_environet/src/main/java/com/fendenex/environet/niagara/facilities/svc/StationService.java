/*
 * Gathers a snapshot of the running Niagara station and its platform for the REST layer, and
 * carries out station-level requests: save or restart, renaming, switching the unit conversion,
 * building station file paths, and sending email with optional file attachments. The Environet
 * helper supplies the platform, Fox and Environet services that each method reads or changes.
 * Every public method works on its own, without shared state between calls. Bad input is rejected
 * with an InvalidParameterException that carries a MessageKeys code.
 */
package com.fendenex.environet.niagara.facilities.svc;

import com.fendenex.common.jaxrs.dto.NiagaraSendEmailDto;
import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.BEnvironetService;
import com.fendenex.environet.Environet;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.util.PointUtils;
import com.fendenex.environet.util.SystemConfigurationUtils;
import com.tridium.fox.sys.BFoxServerConnection;
import com.tridium.fox.sys.BFoxService;
import com.tridium.fox.sys.BServerConnections;
import com.tridium.platform.BSystemPlatformService;
import com.tridium.sys.station.Station;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;

import javax.baja.email.BEmail;
import javax.baja.email.BEmailPartList;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.units.BUnitConversion;

public class StationService
{
    static final String STATION_DIR_NAME = "daemonhome/stations";

    public StationService()
    {
    }

    /**
     * Builds a new StationDto from three sources: the Environet version helpers, the system
     * platform service and the live Fox connections. Each call returns a fresh object.
     */
    public StationDto getStationConfiguration()
    {
        StationDto stationDto = new StationDto();
        stationDto.setSystemDate(new Date());
        stationDto.setNiagaraVersion(Environet.getNiagaraVersion(null));
        stationDto.setEnvironetVersion(SystemConfigurationUtils.getVendorVersion("environetCore"));

        // We augment these environment strings with some additional info
        String stationName = Sys.getStation() == null ? null : Sys.getStation().getStationName();
        // The name stays null when no station is running, and the host is then left without a
        // suffix.
        stationDto.setStationName(stationName);
        String host = Environet.getHostname();
        if (stationName != null && !stationName.trim().isEmpty())
        {
            // For example, host "srv1" with station "Main" becomes "srv1 (Main)".
            host = String.format("%s (%s)", host, stationName);
        }
        stationDto.setHost(host);
        stationDto.setHostId(Environet.getHostId(null));

        // Get the system/platform service
        BSystemPlatformService platformSvc = Environet.getSystemService();
        // The lease comes before every platform getter below, so those reads are taken from the
        // leased component.
        platformSvc.lease();

        stationDto.setJavaVmName(platformSvc.getJavaVmName());
        stationDto.setJavaVmVendor(platformSvc.getJavaVmVendor());
        stationDto.setJavaVmVersion(platformSvc.getJavaVmVersion());
        stationDto.setOsArch(platformSvc.getOsArch());
        stationDto.setOsName(platformSvc.getOsName());
        stationDto.setOsVersion(platformSvc.getOsVersion());
        stationDto.setModel(platformSvc.getModel());
        stationDto.setLocale(platformSvc.getLocale());
        // This overwrites the local-clock date set at the top with the platform's system time, so
        // the platform value is the one returned.
        stationDto.setSystemDate(new Date(platformSvc.getSystemTime().getMillis()));
        stationDto.setTimeZone(platformSvc.getTimeZone().toString());
        stationDto.setCurrentCpuUsage(platformSvc.getCurrentCpuUsage());
        stationDto.setOverallCpuUsage(platformSvc.getOverallCpuUsage());
        stationDto.setNumCpus(platformSvc.getNumCpus());
        stationDto.setTotalPhysicalMemory(platformSvc.getTotalPhysicalMemory());
        stationDto.setFreePhysicalMemory(platformSvc.getFreePhysicalMemory());
        stationDto.setEngineWatchdogPolicy(platformSvc.getEngineWatchdogPolicy().toString());
        stationDto.setEngineWatchdogTimeout(platformSvc.getEngineWatchdogTimeout().getMillis());
        stationDto.setStationAutosaveEnabled(platformSvc.getIsStationAutoSaveEnabled());
        stationDto.setStationAutosaveFrequency(platformSvc.getStationAutoSaveFrequency().getMillis());
        stationDto.setStationSaveBackupCount(platformSvc.getStationSaveBackupCount());
        stationDto.setTimezoneDayModeSupport(platformSvc.getTimezoneDayModeSupport().toString());
        stationDto.setLocalDaemonAccess(platformSvc.getLocalDaemonAccess().toString());
        stationDto.setLocalDaemonPort(platformSvc.getLocalDaemonPort());
        stationDto.setAllowStationRestart(platformSvc.getAllowStationRestart());

        // Get the logged in users
        BFoxService foxService = Environet.getFoxService();
        BServerConnections serverConnections = foxService.getServerConnections();
        // Each child connection of type BFoxServerConnection counts as one logged-in user entry,
        // and no duplicate usernames are merged.
        BFoxServerConnection[] foxServerConnections = (BFoxServerConnection[]) serverConnections.getChildren(BFoxServerConnection.class);

        // The list is always set, even when empty, so callers never get a null list.
        stationDto.setLoggedInUsers(new ArrayList<StationDto.LoggedInUser>());
        for (BFoxServerConnection foxServerConnection : foxServerConnections)
        {
            StationDto.LoggedInUser loggedInUser = new StationDto.LoggedInUser();
            loggedInUser.setUsername(foxServerConnection.getLastLoginUsername());
            loggedInUser.setLastLoginTime(new Date(foxServerConnection.getLastLoginTime().getMillis()));
            loggedInUser.setApplication(foxServerConnection.getLastLoginApp());
            loggedInUser.setAddress(foxServerConnection.getLastLoginAddress());

            stationDto.getLoggedInUsers().add(loggedInUser);
        }

        return stationDto;
    }

    /**
     * Only builds a descriptor and does no file I/O, so the file need not exist. Null arguments
     * are rejected, but a blank directory is allowed.
     */
    public StationFileDto getStationFile(String stationDir, String stationFileName)
    {
        if (stationDir == null)
        {
            throw new InvalidParameterException(MessageKeys.STATION_MISSING_DIRECTORY);
        }
        if (stationFileName == null)
        {
            throw new InvalidParameterException(MessageKeys.STATION_MISSING_FILE_NAME);
        }

        File niagaraHome = Sys.getNiagaraHome();
        if (stationDir.trim().isEmpty())
        {
            stationDir = "";
        }

        // For example, home "/opt/n4", directory "stations/demo" and file "config.bog" give
        // "/opt/n4/stations/demo/config.bog". A blank directory yields "/opt/n4//config.bog".
        String stationFilePath = niagaraHome.getAbsolutePath() + "/" + stationDir + "/" + stationFileName;

        StationFileDto stationFileDto = new StationFileDto();
        stationFileDto.setStationDirectory(stationDir);
        stationFileDto.setFileName(stationFileName);
        stationFileDto.setPath(stationFilePath);

        return stationFileDto;
    }

    /**
     * Dispatches on the action string in the DTO and ignores its other fields.
     */
    public void performStationAction(StationDto update) throws Exception
    {
        if (update == null)
        {
            throw new InvalidParameterException(MessageKeys.STATION_NULL_DEFINITION);
        }
        if (update.getAction() == null || update.getAction().trim().isEmpty())
        {
            throw new InvalidParameterException(MessageKeys.STATION_MISSING_ACTION);
        }

        // A null result means the text matched no Action constant, and it is reported with the
        // text the caller sent.
        StationDto.Action actionToPerform = CommonUtils.enumLookup(update.getAction(), StationDto.Action.class);
        if (actionToPerform == null)
        {
            throw new InvalidParameterException(MessageKeys.STATION_INVALID_ACTION, update.getAction());
        }

        switch (actionToPerform)
        {
            case RESTART:
                restartStation();
                break;
            case SAVE:
                saveStation();
                break;
            default:
                // Any Action constant other than RESTART or SAVE gets the same invalid-action
                // error as an unknown name.
                throw new InvalidParameterException(MessageKeys.STATION_INVALID_ACTION, update.getAction());
        }
    }

    /**
     * Applies only the fields that are present. A null or blank name leaves the station name
     * unchanged, and a null unit conversion leaves units and points untouched.
     */
    public void updateStation(StationDto stationDto)
    {
        if (stationDto == null)
        {
            throw new InvalidParameterException(MessageKeys.STATION_NULL_DEFINITION);
        }

        if (!StringUtils.isNullOrBlank(stationDto.getStationName()))
        {
            Sys.getStation().setStationName(stationDto.getStationName());
        }
        if (stationDto.getUnitConversion() != null)
        {
            BEnvironetService environetService = Environet.getService();

            // The enum constant name is lowercased to form the BUnitConversion tag, so a constant
            // named METRIC is passed as "metric".
            environetService.setUnitConversion(BUnitConversion.make(stationDto.getUnitConversion().name().toLowerCase()));

            // Runs after the service setting changes, so the temperature points are updated
            // against the new conversion.
            PointUtils.updateTemperaturePoints();
        }
    }

    /**
     * Sends one message with the DTO's recipients, subject and body, adding a Reply-To header and
     * attachments when they are given.
     */
    public void sendEmail(NiagaraSendEmailDto dto) throws Exception
    {
        String toAddresses = dto.getToAddresses();
        String subject = dto.getSubject();
        String bodyText = dto.getBodyText();

        BEmail email = new BEmail(toAddresses, subject, bodyText);

        if (dto.getReplyTo() != null && !dto.getReplyTo().trim().isEmpty())
        {
            // Removing first means the message ends up with exactly one Reply-To header, holding
            // the trimmed value.
            email.getHeaders().removeHeader("Reply-To");
            email.getHeaders().addHeader("Reply-To", dto.getReplyTo().trim());
        }

        String[] attachmentFilePaths = dto.getAttachmentFilePaths();
        if (attachmentFilePaths != null && attachmentFilePaths.length > 0)
        {
            BEmailPartList attachments = new BEmailPartList();

            // Create a working temp directory if one doesn't already exist
            File tempDir = new File(Sys.getStationHome().getAbsolutePath() + "/temp");
            if (!tempDir.exists())
            {
                tempDir.mkdirs();
            }

            // Create a temp directory where we will copy all of the attachments to send, using the name of the original file
            Path emailTempDir = Files.createTempDirectory(tempDir.toPath(), "emailtemp");

            for (String path : attachmentFilePaths)
            {
                if (path != null)
                {
                    File attachment = new File(path);

                    // Null or missing paths are skipped without error, so the email may go out
                    // with fewer attachments than requested, or none.
                    if (attachment.exists())
                    {
                        String fileName = attachment.getName();

                        Path fromFile = Paths.get(path);
                        Path toFile = Paths.get(emailTempDir.toString() + "/" + fileName);
                        // Two source paths with the same file name land on the same copy, and the
                        // later one overwrites the earlier. Both ords then refer to that one file.
                        Files.copy(fromFile, toFile, StandardCopyOption.REPLACE_EXISTING);

                        // "^" roots the file ord at the station home, which is why the copies are
                        // placed under the station's temp directory, not at their source paths.
                        String ordStr = "file:^temp/" + emailTempDir.getFileName().toString() + "/" + fileName;
                        BOrd fileOrd = BOrd.make(ordStr);
                        attachments.addAttachment(fileOrd);
                    }
                }
            }

            email.setAttachments(attachments);
            email.send();

            // Explicitly delete the temporary files and the temporary directory where we stored them
            File emailTempDirFile = emailTempDir.toFile();

            if (emailTempDirFile.exists())
            {
                // Only direct children are deleted, which is enough because the loop above only
                // creates plain files in this directory.
                File[] files = emailTempDirFile.listFiles();

                if (files != null)
                {
                    for (File f : files)
                    {
                        f.delete();
                    }
                }
            }

            emailTempDirFile.delete();
            // Returning here keeps the message from being sent a second time by the send below.
            return;
        }

        email.send();
    }

    /**
     * Packs the given name, directory and Base64 content into a DTO and fills in its full path.
     */
    public StationFileDto getStationFileDto(String fileName, String stationDirectory, String bytesAsBase64)
    {
        StationFileDto stationFileDto = new StationFileDto();
        stationFileDto.setStationDirectory(stationDirectory);
        stationFileDto.setFileName(fileName);
        stationFileDto.setBytesAsBase64(bytesAsBase64);

        // Add the path based on the given directory and file name
        stationFileDto.setPath(getStationFilePath(stationFileDto));

        return stationFileDto;
    }

    /**
     * Unlike getStationFile, a null directory is accepted here and treated like a blank one. A
     * null file name is appended as the text "null".
     */
    public String getStationFilePath(StationFileDto stationFileDto)
    {
        File niagaraHome = Sys.getNiagaraHome();

        String stationDir = stationFileDto.getStationDirectory();
        if (stationDir == null || stationDir.trim().isEmpty())
        {
            stationDir = "";
        }

        String stationFileName = stationFileDto.getFileName();

        return niagaraHome.getAbsolutePath() + "/" + stationDir + "/" + stationFileName;
    }

    private void restartStation()
    {
        EnvironetLogging.coreMessage(this, "Restarting station");

        // Get the system/platform service
        BSystemPlatformService systemPlatformService = (BSystemPlatformService)BOrd.make("service:platform:SystemPlatformService").get();
        systemPlatformService.lease(Integer.MAX_VALUE);

        systemPlatformService.restartStation();
    }

    /**
     * Saves the station synchronously. On failure it logs the station name and rethrows the same
     * exception, so the caller still sees it.
     */
    private void saveStation() throws Exception
    {
        try
        {
            Station.saveSync();
        }
        catch (Exception e)
        {
            String stationName;
            if (Sys.getStation() == null)
            {
                // The fallback keeps the log line readable when no station is available.
                stationName = "[Unknown]";
            }
            else
            {
                stationName = Sys.getStation().getStationName();
            }

            EnvironetLogging.coreError(this, "Error saving station " + stationName);

            throw e;
        }

    }

}
