/*
 * Fetches data sets and point history values from the station through NiagaraClient. Data sets
 * come from a GET on /data-sets that carries the DataSetQuery. Point values come from a GET on
 * /point-data, whose request parameters PointDataQueryBuilder derives from the list of point
 * queries. Both parse a QueryResult and never return null: a missing result or results list
 * becomes a new empty list.
 */
package com.fendenex.environet.evo.analytics.data;

import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.query.jaxrs.dto.PointDataQueryDto;
import com.fendenex.environet.evo.query.jaxrs.dto.PointDataQueryResultDto;
import com.fendenex.environet.evo.query.svc.PointDataQueryBuilder;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The data sets the station builds (alarms, maintenance, and its part of the device and point data
 * sets) and the values of points over time, from their histories.
 */
@Repository
public class NiagaraDataSetDao {

    private final NiagaraClient niagaraClient;

    public NiagaraDataSetDao(NiagaraClient niagaraClient) {
        this.niagaraClient = niagaraClient;
    }

    public List<DataSetDto> getDataSets(DataSetQuery dataSetQuery) {
        // The data set query travels with the GET, so any filtering happens on the station.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/data-sets").withQuery(dataSetQuery).build();
        QueryResult<DataSetDto> queryResult = niagaraClient.sendRequest(niagaraRequestDto, QueryResult.class, DataSetDto.class);
        // Either a null result or a null results list gives an empty list, so callers can iterate
        // without null checks.
        return queryResult == null || queryResult.getResults() == null ? new ArrayList<>() : queryResult.getResults();
    }

    /**
     * No queries need no request: an empty list comes back at once.
     */
    public List<PointDataQueryResultDto> getPointData(List<PointDataQueryDto> pointDataQueryDtos) {
        // A null or empty list returns an empty list without contacting the station.
        if (pointDataQueryDtos == null || pointDataQueryDtos.isEmpty()) {
            return new ArrayList<>();
        }
        // All point queries go out in one request, as parameters rather than a body.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/point-data")
                .withParams(PointDataQueryBuilder.toRequestParameters(pointDataQueryDtos)).build();
        QueryResult<PointDataQueryResultDto> queryResult = niagaraClient.sendRequest(niagaraRequestDto, QueryResult.class,
                PointDataQueryResultDto.class);
        // The same null handling as getDataSets.
        return queryResult == null || queryResult.getResults() == null ? new ArrayList<>() : queryResult.getResults();
    }
}
