package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CertificateDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CertificatesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;

import org.springframework.stereotype.Repository;

/**
 * Certificates are only read and imported here; nothing in this class updates or deletes one.
 */
@Repository
public class NiagaraCertificateDao {

    private final NiagaraClient niagaraClient;

    public NiagaraCertificateDao(NiagaraClient niagaraClient) {
        this.niagaraClient = niagaraClient;
    }

    /**
     * Returns the certificates in the system
     *
     * @return The certificates found
     */
    public CertificatesDto getCertificates() {

        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder
                .get("/certificates")
                .build();

        return niagaraClient.sendRequest(niagaraRequestDto, CertificatesDto.class);
    }

    /**
     * Returns the certificate associated with the specified certificate id
     *
     * @param certificateId The certificate id
     * @return The certificate data
     */
    public StationFileDto getCertificate(String certificateId) {

        // The reply is read as StationFileDto, a different type from the CertificateDto that
        // importCertificate returns.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder
                .get(String.format("/certificates/%s", certificateId))
                .build();

        return niagaraClient.sendRequest(niagaraRequestDto, StationFileDto.class);
    }

    /**
     * Imports the specified certificate data
     *
     * @param certificateXml The certificate and header data to import
     * @return The certificate created
     */
    public CertificateDto importCertificate(String certificateXml) {

        // The XML string is sent as the body as given; this entity call sits outside any try
        // block, so unlike the DTO overloads it declares no JAXBException.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder
                .post("/certificates")
                .entity(certificateXml)
                .build();

        return niagaraClient.sendRequest(niagaraRequestDto, CertificateDto.class);
    }
}
