/*
 * Takes the raw pointdata query parameter, parses it into point data queries, and returns one
 * result per query, each tagged with its query id.
 */
package com.fendenex.environet.niagara.analytics.jaxrs;

import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.query.jaxrs.dto.PointDataQueryResultDto;
import com.fendenex.environet.evo.query.svc.PointDataQueryBuilder;
import com.fendenex.environet.niagara.analytics.svc.PointDataService;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

/**
 * The values of points for point data queries (the "pointdata" parameter PointDataQueryBuilder
 * reads): current values, or their histories over a timeframe, rolled up.
 */
@Path("/point-data")
public class PointDataResource extends BaseResource
{
    private final PointDataService pointDataService = new PointDataService();

    @GET
    public QueryResult<PointDataQueryResultDto> getPointData(@QueryParam("pointdata") String pointData)
    {
        // The parameter is wrapped in a one-entry map for the builder that parses request
        // parameter maps; when the parameter is absent, an empty map is parsed.
        List<PointDataQueryResultDto> results = pointDataService.getPointData(PointDataQueryBuilder.buildFromRequestParameters(
                pointData == null ? Collections.emptyMap() : Collections.singletonMap("pointdata", pointData)));
        QueryResult<PointDataQueryResultDto> queryResult = new QueryResult<>();
        queryResult.setResults(results);
        // The count is of query results, not of the values inside them.
        queryResult.setTotalCount(results.size());
        return queryResult;
    }
}
