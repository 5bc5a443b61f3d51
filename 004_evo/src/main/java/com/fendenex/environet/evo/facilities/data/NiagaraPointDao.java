/*
 * Sends point changes to the station through NiagaraClient. Each method builds a POST, PUT or
 * DELETE request on the /points path with NiagaraRequestBuilder and hands it to sendRequest, with
 * null as the second argument. Create and update marshal the PointDto as the request body. A
 * JAXBException during marshalling becomes a DataSourceException, so in that case nothing is sent.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;

import javax.xml.bind.JAXBException;

import org.springframework.stereotype.Repository;

/**
 * Mirrors the points kept in the database to the station's point components.
 */
@Repository
public class NiagaraPointDao {

    private final NiagaraClient niagaraClient;

    public NiagaraPointDao(NiagaraClient niagaraClient) {
        this.niagaraClient = niagaraClient;
    }

    public void createPoint(PointDto pointDto) {
        NiagaraRequestDto niagaraRequestDto;
        try {
            niagaraRequestDto = NiagaraRequestBuilder.post("/points").entity(pointDto).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling Point", e);
        }
        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

    public void updatePoint(PointDto pointDto) {
        NiagaraRequestDto niagaraRequestDto;
        try {
            // The path carries the dto's own id, so the dto given to update must already hold the
            // id of the point to change.
            niagaraRequestDto = NiagaraRequestBuilder.put(String.format("/points/%s", pointDto.getId())).entity(pointDto).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling Point", e);
        }
        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

    public void deletePoint(String pointId) {
        // A delete has no body, so there is nothing to marshal and no JAXBException to catch.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.delete(String.format("/points/%s", pointId)).build();
        niagaraClient.sendRequest(niagaraRequestDto, null);
    }
}
