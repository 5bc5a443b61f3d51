/*
 * Creates, reads, updates and deletes maintenance events by sending requests for
 * /maintenance-events paths through NiagaraClient. A single event is addressed by uuid in the
 * path, and a batch by a Query. A failure to marshal the event DTO becomes a DataSourceException,
 * and NiagaraClient maps the station's error statuses to exceptions.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.MaintenanceEventDto;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import javax.xml.bind.JAXBException;

import org.springframework.stereotype.Repository;

/**
 * Maintenance events, kept by the station's maintenance scheduler.
 */
@Repository
public class NiagaraMaintenanceDao {

    private final NiagaraClient niagaraClient;

    public NiagaraMaintenanceDao(NiagaraClient niagaraClient) {
        this.niagaraClient = niagaraClient;
    }

    public MaintenanceEventDto getMaintenanceEvent(String uuid) {
        // uuid is formatted into the path as given, without encoding.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get(String.format("/maintenance-events/%s", uuid)).build();
        return niagaraClient.sendRequest(niagaraRequestDto, MaintenanceEventDto.class);
    }

    public QueryResult<MaintenanceEventDto> getMaintenanceEvents(Query query) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/maintenance-events").withQuery(query).build();
        // The result is returned as it is read, without the empty-list replacement the history
        // DAOs apply.
        return niagaraClient.sendRequest(niagaraRequestDto, QueryResult.class, MaintenanceEventDto.class);
    }

    public MaintenanceEventDto createMaintenanceEvent(MaintenanceEventDto maintenanceEventDto) {
        NiagaraRequestDto niagaraRequestDto;
        try {
            // A POST to the collection creates the event, and the station answers with the event
            // as stored.
            niagaraRequestDto = NiagaraRequestBuilder.post("/maintenance-events").entity(maintenanceEventDto).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling Maintenance Event", e);
        }
        return niagaraClient.sendRequest(niagaraRequestDto, MaintenanceEventDto.class);
    }

    public MaintenanceEventDto updateMaintenanceEvent(MaintenanceEventDto maintenanceEventDto, String uuid) {
        NiagaraRequestDto niagaraRequestDto;
        try {
            // The uuid in the path picks the event, and the DTO's content is sent as the new
            // state.
            niagaraRequestDto = NiagaraRequestBuilder.put(String.format("/maintenance-events/%s", uuid))
                    .entity(maintenanceEventDto).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling Maintenance Event", e);
        }
        return niagaraClient.sendRequest(niagaraRequestDto, MaintenanceEventDto.class);
    }

    public BatchResultDto updateMaintenanceEvents(Query query, MaintenanceEventDto maintenanceEventDto) {
        NiagaraRequestDto niagaraRequestDto;
        try {
            // One PUT with the query sends the same event content for every match, and the counts
            // come back in a BatchResultDto.
            niagaraRequestDto = NiagaraRequestBuilder.put("/maintenance-events").withQuery(query)
                    .entity(maintenanceEventDto).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling Maintenance Event", e);
        }
        return niagaraClient.sendRequest(niagaraRequestDto, BatchResultDto.class);
    }

    public void deleteMaintenanceEvent(String uuid) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.delete(String.format("/maintenance-events/%s", uuid)).build();
        // A null response class makes sendRequest skip the payload, so only a failing status shows
        // up, as an exception.
        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

    public BatchResultDto deleteMaintenanceEvents(Query query) {
        // The station reports how many events the query matched and how many it deleted.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.delete("/maintenance-events").withQuery(query).build();
        return niagaraClient.sendRequest(niagaraRequestDto, BatchResultDto.class);
    }
}
