/*
 * Lists and imports SNMP MIB files by sending requests for /mib-files through NiagaraClient. A
 * list request takes a Query, and an import marshals a StationFileDto into the request. Marshaling
 * failures become DataSourceException, and the station's error statuses become exceptions in
 * NiagaraClient.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import javax.xml.bind.JAXBException;

import org.springframework.stereotype.Repository;

/**
 * The SNMP MIB files the station knows: listed by the station, and imported into it.
 */
@Repository
public class NiagaraMibFileDao {

    private final NiagaraClient niagaraClient;

    public NiagaraMibFileDao(NiagaraClient niagaraClient) {
        this.niagaraClient = niagaraClient;
    }

    public QueryResult<StationFileDto> getMibFiles(Query query) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/mib-files")
                .withQuery(query)
                .build();
        // StationFileDto is passed so the QueryResult items are bound as files.
        return niagaraClient.sendRequest(niagaraRequestDto, QueryResult.class, StationFileDto.class);
    }

    /**
     * @param mibFile the MIB file's text in rawFileData, with the file name it is to have
     * @return the file as the station takes it: its name, path and content as Base64
     */
    public StationFileDto importMib(StationFileDto mibFile) {
        NiagaraRequestDto niagaraRequestDto;
        try {
            // The DTO, with its raw text and file name, is marshaled into the request here, which
            // is where a JAXBException can arise.
            niagaraRequestDto = NiagaraRequestBuilder.post("/mib-files")
                    .entity(mibFile)
                    .build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling MIB file", e);
        }
        return niagaraClient.sendRequest(niagaraRequestDto, StationFileDto.class);
    }
}
