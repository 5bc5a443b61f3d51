/*
 * Reads, updates and deletes the station's history records. It builds NiagaraRequestDto objects
 * for /histories paths and sends them through NiagaraClient, which does the transport and turns
 * failures into exceptions. A single record is addressed by its category id appended to the path,
 * while queries and batch changes pass a Query instead. A failure to marshal a request entity
 * becomes a DataSourceException here.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.HistoryDto;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.ArrayList;

import javax.xml.bind.JAXBException;

import org.springframework.stereotype.Repository;

/**
 * The records of the station's histories. A category id starts with "/", so it follows the
 * resource path as it is.
 */
@Repository
public class NiagaraHistoryDao {

    private final NiagaraClient niagaraClient;

    public NiagaraHistoryDao(NiagaraClient niagaraClient) {
        this.niagaraClient = niagaraClient;
    }

    public HistoryDto getHistory(String catId) {
        // catId "/a/b" gives the path "/histories/a/b". The leading slash is required, since "x"
        // would give "/historiesx".
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/histories" + catId).build();
        return niagaraClient.sendRequest(niagaraRequestDto, HistoryDto.class);
    }

    public QueryResult<HistoryDto> getHistories(Query query) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/histories").withQuery(query).build();
        // Passing HistoryDto with QueryResult lets JAXB read the wrapper's items as histories.
        QueryResult<HistoryDto> queryResult = niagaraClient.sendRequest(niagaraRequestDto, QueryResult.class, HistoryDto.class);
        // an empty list comes back from the station as none
        if (queryResult.getResults() == null) {
            queryResult.setResults(new ArrayList<>());
        }
        return queryResult;
    }

    public HistoryDto updateHistory(String catId, HistoryDto historyDto) {
        NiagaraRequestDto niagaraRequestDto;
        try {
            // entity marshals the DTO while the request is built, which is where the JAXBException
            // comes from.
            niagaraRequestDto = NiagaraRequestBuilder.put("/histories" + catId).entity(historyDto).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling History", e);
        }
        return niagaraClient.sendRequest(niagaraRequestDto, HistoryDto.class);
    }

    public BatchResultDto updateHistories(HistoryDto historyDto, Query query) {
        NiagaraRequestDto niagaraRequestDto;
        try {
            // One PUT sends the history together with the query, and the station reports the
            // counts in a BatchResultDto.
            niagaraRequestDto = NiagaraRequestBuilder.put("/histories").withQuery(query).entity(historyDto).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling History", e);
        }
        return niagaraClient.sendRequest(niagaraRequestDto, BatchResultDto.class);
    }

    public BatchResultDto deleteHistories(Query query) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.delete("/histories").withQuery(query).build();
        return niagaraClient.sendRequest(niagaraRequestDto, BatchResultDto.class);
    }
}
