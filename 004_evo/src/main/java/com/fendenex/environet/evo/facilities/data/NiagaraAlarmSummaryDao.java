/*
 * Reads alarm summaries from the Niagara service, either one by id or a page chosen by a Query.
 * Each method builds a GET request on the "/alarm-summaries" path with NiagaraRequestBuilder and
 * sends it through the injected NiagaraClient. Every summary that comes back has its links passed
 * to addNiagaraServerToExternalLinks before it is returned.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmSummaryDto;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import org.springframework.stereotype.Repository;

@Repository
public class NiagaraAlarmSummaryDao {

    private final NiagaraClient niagaraClient;

    public NiagaraAlarmSummaryDao(NiagaraClient niagaraClient) {
        this.niagaraClient = niagaraClient;
    }

    /**
     * Returns the alarm summary associated with the specified alarm summary id
     *
     * @param alarmSummaryId The id of the alarm summary
     * @return The AlarmSummaryDto
     */
    public AlarmSummaryDto getAlarmSummary(String alarmSummaryId) {

        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder
                .get(String.format("/alarm-summaries/%s", alarmSummaryId))
                .build();

        AlarmSummaryDto alarmSummaryDto = niagaraClient.sendRequest(niagaraRequestDto, AlarmSummaryDto.class);
        // A null response is handed back as is; links are only rewritten when a summary was
        // actually returned.
        if (alarmSummaryDto != null) {
            niagaraClient.addNiagaraServerToExternalLinks(alarmSummaryDto.getLinks());
        }
        return alarmSummaryDto;
    }

    /**
     * Returns a list of AlarmSummaryDto objects
     *
     * @return Query result of type AlarmSummaryDto
     */
    public QueryResult<AlarmSummaryDto> getAlarmSummaries(Query query) {

        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder
                .get("/alarm-summaries")
                .withQuery(query)
                .build();

        // The element class is passed along with QueryResult so the client can type the results
        // list as AlarmSummaryDto.
        QueryResult<AlarmSummaryDto> queryResult = niagaraClient.sendRequest(niagaraRequestDto, QueryResult.class, AlarmSummaryDto.class);

        // A null page skips the link loop and is returned as null rather than failing on
        // getResults().
        if (queryResult != null) {
            for (AlarmSummaryDto alarmSummaryDto : queryResult.getResults()) {
                niagaraClient.addNiagaraServerToExternalLinks(alarmSummaryDto.getLinks());
            }
        }
        return queryResult;
    }
}
