/*
 * Builds requests for /licenses paths and sends them through NiagaraClient. Listing, reading one
 * licence file and importing licence text each take one request.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LicenseDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LicensesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;

import org.springframework.stereotype.Repository;

/**
 * The station's licences: listed and read from the station, imported into it.
 */
@Repository
public class NiagaraLicenseDao {

    private final NiagaraClient niagaraClient;

    public NiagaraLicenseDao(NiagaraClient niagaraClient) {
        this.niagaraClient = niagaraClient;
    }

    public LicensesDto getLicenses() {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/licenses").build();
        return niagaraClient.sendRequest(niagaraRequestDto, LicensesDto.class);
    }

    public StationFileDto getLicense(String licenseId) {
        // licenseId goes into the path as given, without URL-encoding.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get(String.format("/licenses/%s", licenseId)).build();
        return niagaraClient.sendRequest(niagaraRequestDto, StationFileDto.class);
    }

    /**
     * @param licenseContents the licence file's text, passed as it is
     */
    public LicenseDto importLicense(String licenseContents) {
        // The text goes as the entity without JAXB marshaling. Unlike the DTO overloads of entity,
        // this call throws no JAXBException that would need handling.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.post("/licenses").entity(licenseContents).build();
        return niagaraClient.sendRequest(niagaraRequestDto, LicenseDto.class);
    }
}
