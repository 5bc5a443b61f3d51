/*
 * Handles Niagara licenses: it lists them, picks out one by a fixed id, emails license requests,
 * imports license contents and deletes license files. It also checks whether another device may be
 * enabled under the device limit. The limit check runs validateDeviceLicenseAvailable, then
 * getGeistLicense, then getLicenses, which reaches the DAO; the result is compared with the
 * enabled-device count from DeviceService. A static flag shared by every instance records whether
 * the two enabled counts disagreed at the last check, so each change of sync state is logged only
 * once.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.facilities.data.NiagaraLicenseDao;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LicenseDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LicenseRequestDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LicensesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class LicenseService {

    /**
     * DeviceService is injected through Spring's lazy resolution and is used only by the device
     * limit check.
     */
    @Lazy
    private final DeviceService deviceService;
    private final EmailService emailService;
    private final NiagaraLicenseDao niagaraLicenseDao;
    private final StationService stationService;
    public static final String NIAGARA_LICENSE_SUFFIX = ".license";

    private static final String ENVIRONET_LICENSE_NAME = "Geist";
    /**
     * A tier limit equal to this value means there is no cap, and the limit check returns at once.
     */
    private static final int UNLIMITED_AVAILABLE_DEVICES = -1;
    /**
     * Being static, this flag outlives any single call and is shared by every instance; it only
     * throttles log messages and never decides whether the limit check throws.
     */
    private static boolean enabledGeistDeviceCountMismatch = false;


    public LicensesDto getLicenses(){
        LicensesDto licenses = niagaraLicenseDao.getLicenses();
        // Only keep licenses that have a matching <license id>.license file in the licenses directory.
        File licensesDir = new File("../../niagara/security/licenses");
        // Iterate through the 'official' licenses and pare the list down...
        Iterator<LicenseDto> licenseIterator = licenses.getLicenses().iterator();
        while (licenseIterator.hasNext()) {
            LicenseDto license = licenseIterator.next();
            // For a license id such as "Geist" this checks for the file Geist.license inside the
            // absolute licenses directory.
            File licenseFile = new File(licensesDir.getAbsolutePath()+"/"+license.getLicenseId()+NIAGARA_LICENSE_SUFFIX);
            if (!licenseFile.exists()) {
                // Removal goes through the iterator, so the DAO's returned list is pared down in
                // place without a concurrent modification error.
                licenseIterator.remove();
            }
        }
        return licenses;
    }

    LicenseDto getGeistLicense() {
        LicenseDto geistLicense = null;
        LicensesDto licenses = getLicenses();

        for (LicenseDto license : licenses.getLicenses()) {
            // The match ignores case and the first hit wins. Because getLicenses has already
            // dropped licenses without a file on disk, this returns null when the license is
            // missing from the DAO or has no file.
            if (ENVIRONET_LICENSE_NAME.equalsIgnoreCase(license.getLicenseId())) {
                geistLicense = license;
                break;
            }
        }

        return geistLicense;
    }

    public void requestLicense(LicenseRequestDto licenseRequest) {
        if (licenseRequest == null) {
            throw new InvalidParameterException(MessageKeys.CERTIFICATE_LICENSE_NULL_DEFINITION);
        }
        // Recipients must be non-empty and the body must contain non-whitespace text, but the
        // subject is only null-checked, so an empty subject passes; replyTo is not validated.
        if (licenseRequest.getSendTo() == null || licenseRequest.getSendTo().isEmpty()) {
            throw new InvalidParameterException(MessageKeys.CERTIFICATE_LICENSE_MISSING_SEND_TO);
        }
        if (licenseRequest.getSubject() == null) {
            throw new InvalidParameterException(MessageKeys.CERTIFICATE_LICENSE_MISSING_SUBJECT);
        }
        if (licenseRequest.getBody() == null || licenseRequest.getBody().trim().isEmpty()) {
            throw new InvalidParameterException(MessageKeys.CERTIFICATE_LICENSE_MISSING_BODY);
        }

        String toAddresses = licenseRequest.getSendTo();
        String replyTo = licenseRequest.getReplyTo();
        String subject = licenseRequest.getSubject();
        String bodyText = licenseRequest.getBody();
        // License requests are always sent without an attachment.
        String attachmentFilePath = null;

        emailService.sendMail(toAddresses, replyTo, subject, bodyText, attachmentFilePath);
    }

    public LicenseDto importLicense(String licenseContents) throws IOException {
        if (licenseContents == null) {
            throw new InvalidParameterException(MessageKeys.CERTIFICATE_LICENSE_NOT_PROVIDED);
        }
        // A whitespace-only string is not rejected here and reaches the DAO.
        if (licenseContents.isEmpty()) {
            throw new InvalidParameterException(MessageKeys.CERTIFICATE_LICENSE_EMPTY);
        }

        LicenseDto license = niagaraLicenseDao.importLicense(licenseContents);
        // The path and Base64 content on the DTO returned by the DAO are passed to StationService
        // to persist the license file; any IOException from the write propagates to the caller.
        stationService.writeFile(license.getPath(), license.getBytesAsBase64());

        return license;
    }


    public void deleteLicenseFile(String licenseId) throws IOException {
        if (licenseId == null || licenseId.trim().isEmpty()) {
            throw new InvalidParameterException(MessageKeys.CERTIFICATE_LICENSE_MISSING_ID);
        }

        // The DAO maps the id to a file path; Files.delete throws an IOException, for example
        // NoSuchFileException, when nothing exists at that path.
        StationFileDto fileDto = niagaraLicenseDao.getLicense(licenseId);
        Path licenseFile = Paths.get(fileDto.getPath());
        Files.delete(licenseFile);
    }

    /**
     * Throws when the enabled-device count stored in the database has reached the license limit.
     * If there is no license or no device tier, the limit stays 0, so the check always throws.
     * With a limit of 10, a count of 10 throws and 9 passes; a limit of -1 returns before
     * DeviceService is queried.
     */
    void validateDeviceLicenseAvailable() {
        int niagaraMaxDevices = 0;
        int niagaraEnabledDevices = 0;

        LicenseDto geistLicense = getGeistLicense();
        if (geistLicense != null && geistLicense.getDevicesTier() != null) {
            niagaraMaxDevices = geistLicense.getDevicesTier().getLimit();
            niagaraEnabledDevices = geistLicense.getDevicesTier().getEnabledCount();
        }

        if (niagaraMaxDevices == UNLIMITED_AVAILABLE_DEVICES) {
            return; // Allow unlimited devices
        }

        // Despite the variable name, this holds the count of enabled networked devices from
        // DeviceService.
        long evoEnabledPointCount = deviceService.getEnabledNetworkedDeviceCount();

        // When enabledGeistDeviceCountMismatch == true, a mismatch has been detected
        // If a mismatch has not already been detected, check for it now
        if (niagaraEnabledDevices != evoEnabledPointCount && !enabledGeistDeviceCountMismatch) {
            enabledGeistDeviceCountMismatch = true;
            EvoLogger.warning("Niagara enabled device count ("+ niagaraEnabledDevices +") is out of sync with the database enabled device count (" + evoEnabledPointCount + ").");  // This is just a warning to let you know that there's a problem
        }
        // If a mismatch was detected previously and we know it still exists, just move along
        // If a mismatch was detected previously, but has been corrected, log it and reset the mismatch detection flag
        else if (niagaraEnabledDevices == evoEnabledPointCount  && enabledGeistDeviceCountMismatch) {
            enabledGeistDeviceCountMismatch = false;
            EvoLogger.info("Niagara enabled device count ("+ niagaraEnabledDevices +") is back in sync with the database enabled device count (" + evoEnabledPointCount + ").");
        }

        // NOTE: Do NOT return early if there is a mismatch; the limit exception is still relayed back to the user.

        if (niagaraMaxDevices <= evoEnabledPointCount) {
            throw new InvalidParameterException(MessageKeys.DEVICE_LICENSE_LIMIT_EXCEEDED);
        }
    }

    public LicenseService( @Lazy DeviceService deviceService, EmailService emailService, NiagaraLicenseDao niagaraLicenseDao,
    StationService stationService) {
        this.deviceService = deviceService;
        this.emailService = emailService;
        this.niagaraLicenseDao = niagaraLicenseDao;
        this.stationService = stationService;
    }
}
