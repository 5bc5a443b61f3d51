package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import javax.xml.bind.JAXBException;

import org.springframework.stereotype.Repository;

/**
 * Every method builds one request to the alarm-classes resource and sends it through
 * niagaraClient; nothing is cached here.
 */
@Repository
public class NiagaraAlarmClassDao {

    private final NiagaraClient niagaraClient;

    public NiagaraAlarmClassDao(NiagaraClient niagaraClient) {
        this.niagaraClient = niagaraClient;
    }

    /**
     * Returns a list of valid AlarmClass objects
     *
     * @return list of AlarmClass objects
     */
    public QueryResult<AlarmClassDto> getAlarmClasses(Query query) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder
                .get("/alarm-classes")
                .withQuery(query)
                .build();

        // QueryResult is passed raw with AlarmClassDto as its element type, because generics are
        // erased at runtime and the client cannot learn the element type otherwise.
        QueryResult<AlarmClassDto> queryResult = niagaraClient.sendRequest(niagaraRequestDto, QueryResult.class, AlarmClassDto.class);
        return queryResult;
    }

    /**
     * Returns an alarm class with the specified id
     *
     * @param alarmClassId The id of the desired alarm class
     * @return The AlarmClass
     */
    public AlarmClassDto getAlarmClass(String alarmClassId) {
        // The id goes into the path as given; String.format turns a null id into the text "null".
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder
                .get(String.format("/alarm-classes/%s", alarmClassId))
                .build();
        return niagaraClient.sendRequest(niagaraRequestDto, AlarmClassDto.class);
    }

    /**
     * Updates an existing AlarmClass
     *
     * @param alarmClassDto The alarm class to update
     * @param alarmClassId The id of the alarm class to update
     * @return The updated AlarmClass
     */
    public AlarmClassDto updateAlarmClass(AlarmClassDto alarmClassDto, String alarmClassId) {

        NiagaraRequestDto niagaraRequestDto;

        // Marshaling the body can throw the checked JAXBException; it is rethrown as the unchecked
        // DataSourceException with the cause kept, so callers need no throws clause.
        try {
            niagaraRequestDto = NiagaraRequestBuilder
                    .put(String.format("/alarm-classes/%s", alarmClassId))
                    .entity(alarmClassDto)
                    .build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling Alarm Class", e);
        }
        return niagaraClient.sendRequest(niagaraRequestDto, AlarmClassDto.class);
    }

    /**
     * Saves and returns a newly created AlarmClass
     *
     * @param alarmClass The AlarmClass to add
     * @return The newly created AlarmClass, now having an id
     */
    public AlarmClassDto createAlarmClass(AlarmClassDto alarmClass) {

        NiagaraRequestDto niagaraRequestDto;

        // POST to the collection path with no id, since the class has none yet.
        try {
            niagaraRequestDto = NiagaraRequestBuilder
                    .post("/alarm-classes")
                    .entity(alarmClass)
                    .build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling Alarm Class", e);
        }
        return niagaraClient.sendRequest(niagaraRequestDto, AlarmClassDto.class);
    }

    /**
     * Deletes the specified AlarmClass
     * @param alarmClassId The alarm class to delete
     */
    public void deleteAlarmClass(String alarmClassId) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder
                .delete(String.format("/alarm-classes/%s", alarmClassId))
                .build();
        // No response type is passed and the method returns nothing.
        niagaraClient.sendRequest(niagaraRequestDto, null);
    }
}
