/*
 * Answers a data set query by picking the builder for its category and returning every data set
 * that builder produces as one unpaged result.
 */
package com.fendenex.environet.niagara.analytics.jaxrs;

import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.niagara.analytics.svc.NiagaraDtoBuilder;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

/**
 * Data sets of the categories the station keeps (alarms, maintenance), and its part of the device
 * and point data sets (alarm counts, history states), built by their builders.
 */
@Path("/data-sets")
public class DataSetResource extends BaseResource
{
    @GET
    public QueryResult<DataSetDto> getDataSets(DataSetQuery dataSetQuery)
    {
        // The builder is made with a null context; a missing category, or one with no station
        // builder, gives null and a bad-parameter error naming the category.
        NiagaraDtoBuilder<?> builder = NiagaraDtoBuilder.getBuilder(dataSetQuery.getCategory(), null);
        if (builder == null)
        {
            throw new InvalidParameterException(MessageKeys.ANALYTICS_INVALID_DATA_SET_CATEGORY, dataSetQuery.getCategory());
        }
        List<DataSetDto> dataSets = builder.getDataSets(dataSetQuery);
        QueryResult<DataSetDto> queryResult = new QueryResult<>();
        queryResult.setResults(dataSets);
        // The total count is the size of the returned list, since no paging is applied here.
        queryResult.setTotalCount(dataSets.size());
        return queryResult;
    }
}
