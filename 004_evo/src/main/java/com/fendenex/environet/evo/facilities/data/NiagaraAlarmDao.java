package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmDto;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import javax.xml.bind.JAXBException;

import org.springframework.stereotype.Repository;

/**
 * Alarm DTOs returned from here have had their links passed through
 * addNiagaraServerToExternalLinks; batch results have not.
 */
@Repository
public class NiagaraAlarmDao {

    private final NiagaraClient niagaraClient;

    public NiagaraAlarmDao(NiagaraClient niagaraClient) {
        this.niagaraClient = niagaraClient;
    }

    /**
     * Returns the alarm associated with the specified alarm id
     *
     * @param alarmId The id of the alarm
     * @return The AlarmDto
     */
    public AlarmDto getAlarm(String alarmId) {

        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder
                .get(String.format("/alarms/%s", alarmId))
                .build();

        AlarmDto alarmDto = niagaraClient.sendRequest(niagaraRequestDto, AlarmDto.class);
        // A null response is returned as null without touching links.
        if (alarmDto != null) {
            niagaraClient.addNiagaraServerToExternalLinks(alarmDto.getLinks());
        }
        return alarmDto;
    }

    /**
     * Returns a list of AlarmDto objects
     *
     * @return Query result of type AlarmDto
     */
    public QueryResult<AlarmDto> getAlarms(Query query) {

        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder
                .get("/alarms")
                .withQuery(query)
                .build();

        QueryResult<AlarmDto> queryResult = niagaraClient.sendRequest(niagaraRequestDto, QueryResult.class, AlarmDto.class);

        // Each alarm in the page gets the same link handling as a single alarm from getAlarm.
        for(AlarmDto alarmDto : queryResult.getResults()) {
            niagaraClient.addNiagaraServerToExternalLinks(alarmDto.getLinks());
        }
        return queryResult;
    }

    /**
     * Update the specified AlarmDto object
     *
     * @param alarmDto The alarm data to update with
     * @param alarmId The alarm id to update
     * @return The updated alarm
     */
    public AlarmDto updateAlarm(AlarmDto alarmDto, String alarmId) {

        NiagaraRequestDto niagaraRequestDto;

        try {
            niagaraRequestDto = NiagaraRequestBuilder
                    .put(String.format("/alarms/%s", alarmId))
                    .entity(alarmDto)
                    .build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling Alarm", e);
        }

        // Updated alarms get the same link handling before return; a null response is returned
        // unchanged.
        AlarmDto updatedAlarmDto = niagaraClient.sendRequest(niagaraRequestDto, AlarmDto.class);
        if (updatedAlarmDto != null) {
            niagaraClient.addNiagaraServerToExternalLinks(updatedAlarmDto.getLinks());
        }
        return updatedAlarmDto;
    }

    /**
     * Updates the alarms selected by the specified query.
     *
     * @param query query object, used with ids.  Example:  [ "34161399", "34143399", "34534399" ]
     * @param alarmDto alarm to update. Example: "{ "acknowledged": "true" }"
     * @return the batch result
     */
    public BatchResultDto updateAlarms(Query query, AlarmDto alarmDto) {

        NiagaraRequestDto niagaraRequestDto;

        try {
            // The query picks the alarms and one PUT carries the same body for all of them; the
            // reply is a BatchResultDto, so no link handling applies.
            niagaraRequestDto = NiagaraRequestBuilder
                    .put("/alarms")
                    .withQuery(query)
                    .entity(alarmDto)
                    .build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling Alarm", e);
        }

        return niagaraClient.sendRequest(niagaraRequestDto, BatchResultDto.class);
    }

    /**
     * Deletes the specified alarm
     *
     * @param alarmId The id of the alarm to delete
     */
    public void deleteAlarm(String alarmId) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder
                .delete(String.format("/alarms/%s", alarmId))
                .build();
        // A single delete discards the reply; deleteAlarms returns a BatchResultDto instead.
        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

    /**
     * Deletes the alarms selected by the specified query.
     *
     * @param query query object, used with ids.  Example:  [ "34161399", "34143399", "34534399" ]
     * @return the batch result
     */
    public BatchResultDto deleteAlarms(Query query) {
        // Unlike the batch update, this request has no body, so no JAXBException can arise and no
        // try block is needed.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder
                .delete("/alarms")
                .withQuery(query)
                .build();
        return niagaraClient.sendRequest(niagaraRequestDto, BatchResultDto.class);
    }
}
