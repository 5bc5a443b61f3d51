/*
 * Handles the station's certificates by combining two sources. The station, reached through
 * NiagaraCertificateDao, lists and parses certificates. The file system of this host is used to
 * write or delete their files. An import lets the station parse the XML and pick the file path,
 * then writes the returned bytes through StationService. A delete asks the station for the file
 * path and removes that file directly. Both need the path the station reports to be valid on this
 * host.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.facilities.data.NiagaraCertificateDao;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CertificateDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CertificatesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.springframework.stereotype.Service;

/**
 * The station's certificates, files in its {@code security/certificates} folder: the station
 * lists them and reads an imported one, and its file is written and deleted on this host, which is
 * the station's host too.
 */
@Service
public class CertificateService {

    private final NiagaraCertificateDao niagaraCertificateDao;
    private final StationService stationService;

    public CertificatesDto getCertificates() {
        return niagaraCertificateDao.getCertificates();
    }

    /**
     * The station reads the certificate and gives the path of its file, which is then written; an
     * existing certificate of the same id is replaced.
     *
     * @throws InvalidParameterException if there is no certificate or it is empty, or the station
     *         cannot read it
     */
    public CertificateDto importCertificate(String certificateXml) throws IOException {
        // Null and blank input get different message keys, so the client can tell a missing
        // certificate from an empty one.
        if (certificateXml == null) {
            throw new InvalidParameterException(MessageKeys.CERTIFICATE_LICENSE_NOT_PROVIDED);
        }
        if (certificateXml.trim().isEmpty()) {
            throw new InvalidParameterException(MessageKeys.CERTIFICATE_LICENSE_EMPTY);
        }

        // The station parses the XML before anything is written. If the parse throws, no file is
        // created.
        CertificateDto certificateDto = niagaraCertificateDao.importCertificate(certificateXml);
        // The bytes come back as Base64 and are written at the path the station chose, which may
        // replace an earlier file of the same certificate.
        stationService.writeFile(certificateDto.getPath(), certificateDto.getBytesAsBase64());

        return certificateDto;
    }

    /**
     * @throws InvalidParameterException if the id is missing
     * @throws IOException if the file cannot be deleted; NoSuchFileException when there is none
     */
    public void deleteCertificate(String certificateId) throws IOException {
        // A null id and a blank id get the same message. Example: "  " is refused before the
        // station is asked.
        if (certificateId == null || certificateId.trim().isEmpty()) {
            throw new InvalidParameterException(MessageKeys.CERTIFICATE_LICENSE_MISSING_ID);
        }

        // Only the file's path is needed from the station. The deletion itself happens on this
        // host.
        StationFileDto stationFileDto = niagaraCertificateDao.getCertificate(certificateId);
        Files.delete(Paths.get(stationFileDto.getPath()));
    }

    public CertificateService(NiagaraCertificateDao niagaraCertificateDao, StationService stationService) {
        this.niagaraCertificateDao = niagaraCertificateDao;
        this.stationService = stationService;
    }
}
