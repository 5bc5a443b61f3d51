/*
 * Reads and changes the web server's HTTPS setup by swapping files under the web folder. HTTPS
 * counts as on when httpd-ssl.conf is non-empty, and turning it on or off copies one of two
 * templates over that file. Certificates are either uploaded as Base64 or copied from the provided
 * folder. updateHttpsConfig validates the request, backs up the cert and conf folders and applies
 * the changes; if any file changed, it restarts the server on a background thread that rolls back
 * to the backup when the restart fails.
 */
package com.fendenex.environet.evo.system.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.system.jaxrs.dto.HttpsConfigDto;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Service;

@Service
public class HttpsConfigService
{

    /**
     * Volatile because the restart thread writes it while request threads read it through
     * getHttpsConfig. After a failed restart it stays true even when the rollback succeeds, until
     * a later restart succeeds.
     */
    public static volatile boolean HTTPS_CONFIG_FAILED = false;
    /**
     * Stays set for the whole update, including the background restart. updateHttpsConfig clears
     * it when no restart is needed or an exception escapes; otherwise the restart thread clears it
     * in its finally block.
     */
    private static volatile boolean UPDATE_IN_PROGRESS = false;

    private static final String WEB_SERVER_CONF_PATH = "../../web/conf";
    private static final String WEB_SERVER_ENVIRONET_CONF_PATH = WEB_SERVER_CONF_PATH + "/environet-original";
    private static final String HTTPD_SSL_CONF_PATH = WEB_SERVER_CONF_PATH + "/httpd-ssl.conf";
    private static final String HTTPD_SSL_OFF_CONF_PATH = WEB_SERVER_ENVIRONET_CONF_PATH + "/httpd-ssl-off.conf";
    private static final String HTTPD_SSL_ON_CONF_PATH = WEB_SERVER_ENVIRONET_CONF_PATH + "/httpd-ssl-on.conf";
    private static final String WEB_SERVER_CERT_PATH = "../../web/cert";
    private static final String PROVIDED_CERT_PATH = WEB_SERVER_CERT_PATH + "/provided";
    private static final String PRIVATE_KEY_FILE_NAME = "server.key";
    private static final String PUBLIC_CERT_FILE_NAME = "server.crt";
    private static final String INTERMEDIATE_CERT_FILE_NAME = "server-ca.crt";
    private static final String WEB_SERVER_CERT_BACKUP_PATH = "../../web/cert-backup";
    private static final String WEB_SERVER_CONF_BACKUP_PATH = "../../web/conf-backup";

    /**
     * Package-visible so that RestartWebServerThread can build the server executable path from it.
     */
    static final String WEB_SERVER_HOME_PATH = "../../web";

    /**
     * Gets the current HTTPS configuration.
     * <p>HTTPS is considered on when the httpd-ssl.conf file is not empty.  The provided
     * cert is considered in use when no private key is deployed in WEB_SERVER_CERT_PATH or
     * the deployed private key matches the one in PROVIDED_CERT_PATH.</p>
     *
     * @return HTTPS configuration data.
     */
    public synchronized HttpsConfigDto getHttpsConfig()
    {
        if (UPDATE_IN_PROGRESS)
        {
            throw new InvalidParameterException(MessageKeys.HTTPS_CONFIG_UPDATE_IN_PROGRESS);
        }

        HttpsConfigDto httpsConfigDto = new HttpsConfigDto();
        httpsConfigDto.setHttpsConfigFailed(HTTPS_CONFIG_FAILED);
        httpsConfigDto.setHttpsOn(isHttpsOn());
        httpsConfigDto.setUsingProvidedCert(isUsingProvidedCert());

        return httpsConfigDto;
    }

    /**
     * Update web server configuration files to change HTTPS/SSL configuration
     *
     * <p>If private key and public cert are provided, they will be Base64 decoded and deployed.  If intermediate
     * cert is not provided, then the public cert will be used in its place.</p>
     *
     * @param httpsConfigDto DTO holding HTTP/SSL config data.
     *
     * @return current HTTPS configuration data, or null if the web server is being restarted.
     */
    public synchronized HttpsConfigDto updateHttpsConfig(HttpsConfigDto httpsConfigDto)
    {
        HttpsConfigDto configToReturn = null;
        // Calling getHttpsConfig first rejects the request while an update is running, and it
        // captures the current state that the changes below are compared against.
        HttpsConfigDto currentHttpsConfigDto = getHttpsConfig();
        validateUpdate(httpsConfigDto, currentHttpsConfigDto);

        if (UPDATE_IN_PROGRESS)
        {
            throw new InvalidParameterException(MessageKeys.HTTPS_CONFIG_UPDATE_IN_PROGRESS);
        }

        try
        {
            UPDATE_IN_PROGRESS = true;
            backupConfiguration();

            boolean restartNeeded = false;
            // Uploaded certs take priority. validateUpdate has already ensured that the public
            // cert comes with the key and that the request does not ask for HTTPS off or for the
            // provided cert.
            if (!StringUtils.isNullOrBlank(httpsConfigDto.getPrivateKeyFileBytes()))
            {
                // Custom cert files provided, deploy cert files and enable HTTPS
                httpsConfigDto.setHttpsOn(true);
                deployCertFiles(httpsConfigDto);
                restartNeeded = true;
            }
            else if ((Boolean.TRUE.equals(httpsConfigDto.getHttpsOn()) && !isCertDeployed())
                        || (httpsConfigDto.getUsingProvidedCert() && !currentHttpsConfigDto.getUsingProvidedCert()))
            {
                // Deploy the cert files from the provided folder and enable HTTPS
                httpsConfigDto.setHttpsOn(true);
                deployProvidedCertFiles();
                restartNeeded = true;
            }

            // A null httpsOn leaves HTTPS as it is; the conf file is swapped only when the
            // requested state differs from the current one.
            if (httpsConfigDto.getHttpsOn() != null)
            {
                if (httpsConfigDto.getHttpsOn() && !currentHttpsConfigDto.getHttpsOn())
                {
                    deployHttpsConfFile(HTTPD_SSL_ON_CONF_PATH);
                    restartNeeded = true;
                }
                else if (!httpsConfigDto.getHttpsOn() && currentHttpsConfigDto.getHttpsOn())
                {
                    deployHttpsConfFile(HTTPD_SSL_OFF_CONF_PATH);
                    restartNeeded = true;
                }
            }

            if (restartNeeded)
            {
                restartWebServer();
            }
            else
            {
                // No changes were made to the conf and cert files, just delete the temporary backup.
                deleteBackupConfiguration();
                // Cleared before getHttpsConfig, which would otherwise throw because of this same
                // flag.
                UPDATE_IN_PROGRESS = false;
                configToReturn = getHttpsConfig();
            }
        }
        catch (Exception e)
        {
            // Clears the flag so that later requests are accepted again, then rethrows to the
            // caller.
            UPDATE_IN_PROGRESS = false;
            throw e;
        }

        return configToReturn;
    }

    /**
     * Returns at once while a new thread stops and starts the server, which is why
     * updateHttpsConfig returns null in that case. On success the backup is removed. On failure
     * the backup is copied back and the server is restarted again, and the backup is removed only
     * if that second restart works.
     */
    private void restartWebServer()
    {
        new Thread(() -> {
                    RestartWebServerThread restartWebServerThread = new RestartWebServerThread();
                    try
                    {
                        restartWebServerThread.restartWebServer();
                        HTTPS_CONFIG_FAILED = false;
                        deleteBackupConfiguration();
                    }
                    catch (Exception e)
                    {
                        EvoLogger.warning("Failed to restart the web server.  Rolling back changes and restarting.", e);
                        HTTPS_CONFIG_FAILED = true;
                        try
                        {
                            restoreConfiguration();
                            restartWebServerThread.restartWebServer();
                            deleteBackupConfiguration();
                        }
                        catch (Exception innerException)
                        {
                            EvoLogger.severe("Failed to roll back changes and restart the web server.", innerException);
                        }
                    }
                    finally
                    {
                        // Cleared only here, after the thread's work ends, so callers are refused
                        // for the full restart and any rollback.
                        UPDATE_IN_PROGRESS = false;
                    }
                }).start();

        return;
    }

    /**
     * Any uploaded cert field requires both the key and the public cert, and uploads cannot be
     * combined with httpsOn false or usingProvidedCert true. Moving away from the provided cert
     * also requires an uploaded key. Example: sending only an intermediate cert gives
     * HTTPS_CONFIG_MISSING_CERT.
     */
    private void validateUpdate(HttpsConfigDto newHttpsConfigDto, HttpsConfigDto oldHttpsConfigDto)
    {
        boolean privateKeyIsSet = !StringUtils.isNullOrBlank(newHttpsConfigDto.getPrivateKeyFileBytes());
        boolean publicCertIsSet = !StringUtils.isNullOrBlank(newHttpsConfigDto.getPublicCertFileBytes());
        boolean intermediateCertIsSet = !StringUtils.isNullOrBlank(newHttpsConfigDto.getIntermediateCertFileBytes());

        if (privateKeyIsSet || publicCertIsSet || intermediateCertIsSet)
        {
            if (!(privateKeyIsSet && publicCertIsSet))
            {
                throw new InvalidParameterException(MessageKeys.HTTPS_CONFIG_MISSING_CERT);
            }

            if (Boolean.FALSE.equals(newHttpsConfigDto.getHttpsOn()))
            {
                throw new InvalidParameterException(MessageKeys.HTTPS_CONFIG_CANNOT_DISABLE_HTTPS);
            }

            if (Boolean.TRUE.equals(newHttpsConfigDto.getUsingProvidedCert()))
            {
                throw new InvalidParameterException(MessageKeys.HTTPS_CONFIG_CANNOT_ENABLE_PROVIDED_CERT);
            }
        }

        if (!newHttpsConfigDto.getUsingProvidedCert()
                && oldHttpsConfigDto.getUsingProvidedCert()
                && !privateKeyIsSet)
        {
            throw new InvalidParameterException(MessageKeys.HTTPS_CONFIG_MISSING_CERT);
        }
    }

    private boolean isHttpsOn()
    {
        // A missing file also counts as off, because File.length returns 0 for it.
        return new File(HTTPD_SSL_CONF_PATH).length() > 0;
    }

    /**
     * With no key deployed, the provided cert is reported as in use. Otherwise the deployed and
     * provided server.key files are compared byte for byte, and a read error is rethrown
     * unchecked.
     */
    private boolean isUsingProvidedCert()
    {
        boolean isUsingProvidedCert = true;
        if (isCertDeployed())
        {
            File deployedPrivateKeyFile = new File(WEB_SERVER_CERT_PATH + "/" + PRIVATE_KEY_FILE_NAME);
            File providedPrivateKeyFile = new File(PROVIDED_CERT_PATH + "/" + PRIVATE_KEY_FILE_NAME);

            try
            {
                isUsingProvidedCert = FileUtils.contentEquals(deployedPrivateKeyFile, providedPrivateKeyFile);
            }
            catch (IOException e)
            {
                throw new RuntimeException("Error comparing cert files.", e);
            }
        }

        return isUsingProvidedCert;
    }

    private boolean isCertDeployed()
    {
        return new File(WEB_SERVER_CERT_PATH + "/" + PRIVATE_KEY_FILE_NAME).exists();
    }

    /**
     * Copies the key, the cert and the intermediate cert in that order, replacing existing files;
     * if one copy fails, the files copied before it stay replaced.
     */
    private void deployProvidedCertFiles()
    {
        try
        {
            Path fromFile = Paths.get(PROVIDED_CERT_PATH + "/" + PRIVATE_KEY_FILE_NAME);
            Path toFile = Paths.get(WEB_SERVER_CERT_PATH + "/" + PRIVATE_KEY_FILE_NAME);
            Files.copy(fromFile, toFile, StandardCopyOption.REPLACE_EXISTING);

            fromFile = Paths.get(PROVIDED_CERT_PATH + "/" + PUBLIC_CERT_FILE_NAME);
            toFile = Paths.get(WEB_SERVER_CERT_PATH + "/" + PUBLIC_CERT_FILE_NAME);
            Files.copy(fromFile, toFile, StandardCopyOption.REPLACE_EXISTING);

            fromFile = Paths.get(PROVIDED_CERT_PATH + "/" + INTERMEDIATE_CERT_FILE_NAME);
            toFile = Paths.get(WEB_SERVER_CERT_PATH + "/" + INTERMEDIATE_CERT_FILE_NAME);
            Files.copy(fromFile, toFile, StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            throw new RuntimeException("Error deploying provided cert files.", e);
        }
    }

    /**
     * Writes the decoded key and cert over the deployed ones; when no intermediate cert is
     * uploaded, the public cert bytes are written as server-ca.crt.
     */
    private void deployCertFiles(HttpsConfigDto httpsConfigDto)
    {
        try
        {
            File privateKeyFile = new File(WEB_SERVER_CERT_PATH + "/" + PRIVATE_KEY_FILE_NAME);
            byte[] privateKeyBytes = Base64.decodeBase64(httpsConfigDto.getPrivateKeyFileBytes());
            FileUtils.writeByteArrayToFile(privateKeyFile, privateKeyBytes);

            File publicCertFile = new File(WEB_SERVER_CERT_PATH + "/" + PUBLIC_CERT_FILE_NAME);
            byte[] publicCertBytes = Base64.decodeBase64(httpsConfigDto.getPublicCertFileBytes());
            FileUtils.writeByteArrayToFile(publicCertFile, publicCertBytes);

            File intermediateCertFile = new File(WEB_SERVER_CERT_PATH + "/" + INTERMEDIATE_CERT_FILE_NAME);
            byte[] intermediateCertBytes;
            if (StringUtils.isNullOrBlank(httpsConfigDto.getIntermediateCertFileBytes()))
            {
                intermediateCertBytes = publicCertBytes;
            }
            else
            {
                intermediateCertBytes = Base64.decodeBase64(httpsConfigDto.getIntermediateCertFileBytes());
            }

            FileUtils.writeByteArrayToFile(intermediateCertFile, intermediateCertBytes);
        }
        catch (IOException e)
        {
            throw new RuntimeException("Error deploying custom cert files.", e);
        }
    }

    /**
     * Copies one of the two templates over httpd-ssl.conf, the file that isHttpsOn measures
     * afterwards.
     */
    private void deployHttpsConfFile(String fromPath)
    {
        Path fromFile = Paths.get(fromPath);
        Path toFile = Paths.get(HTTPD_SSL_CONF_PATH);

        try
        {
            Files.copy(fromFile, toFile, StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            throw new RuntimeException("Error deploying HTTPS conf file.", e);
        }
    }

    private void backupConfiguration()
    {
        // Old backup folders are removed first because copyDirectory merges into an existing
        // target, which would mix stale files into the new backup.
        deleteBackupConfiguration();
        try
        {
            // Backup cert folder
            FileUtils.copyDirectory(new File(WEB_SERVER_CERT_PATH), new File(WEB_SERVER_CERT_BACKUP_PATH));

            // Backup conf folder
            FileUtils.copyDirectory(new File(WEB_SERVER_CONF_PATH), new File(WEB_SERVER_CONF_BACKUP_PATH));
        }
        catch (IOException e)
        {
            throw new RuntimeException("Error backing up conf and cert folders.", e);
        }
    }

    /**
     * Failures are only logged, so cleanup after an update that worked does not turn it into an
     * error.
     */
    private void deleteBackupConfiguration()
    {
        try
        {
            FileUtils.deleteDirectory(new File(WEB_SERVER_CERT_BACKUP_PATH));
            FileUtils.deleteDirectory(new File(WEB_SERVER_CONF_BACKUP_PATH));
        }
        catch (IOException e)
        {
            EvoLogger.warning("Error deleting conf and cert backup folders.", e);
        }
    }

    /**
     * The live folders are deleted before copying because copyDirectory merges. Without that, a
     * server.key deployed during the update where none existed before would survive the restore
     * and keep isCertDeployed true.
     */
    private void restoreConfiguration()
    {
        try
        {
            FileUtils.deleteDirectory(new File(WEB_SERVER_CERT_PATH));
            FileUtils.deleteDirectory(new File(WEB_SERVER_CONF_PATH));
        }
        catch (IOException e)
        {
            throw new RuntimeException("Error deleting conf and cert folders.", e);
        }

        try
        {
            FileUtils.copyDirectory(new File(WEB_SERVER_CERT_BACKUP_PATH), new File(WEB_SERVER_CERT_PATH));
            FileUtils.copyDirectory(new File(WEB_SERVER_CONF_BACKUP_PATH), new File(WEB_SERVER_CONF_PATH));
        }
        catch (IOException e)
        {
            throw new RuntimeException("Error restoring conf and cert folders from backup.", e);
        }
    }
}
