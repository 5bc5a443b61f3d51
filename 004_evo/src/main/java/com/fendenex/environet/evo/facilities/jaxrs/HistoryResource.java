package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.HistoryDto;
import com.fendenex.environet.evo.facilities.svc.HistoryService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.springframework.stereotype.Controller;

import static com.fendenex.environet.evo.query.QueryBuilder.toSingleValueMap;

/**
 * Controller class that handles REST requests that modify, delete, and retrieve history definitions.
 * <p>
 * History category URIs follow the form
 * {@code http://<host>:<port>/<context-path>/{v: v\d+}/histories}
 * <p>
 * Supported HTTP methods:
 * <ul>
 *     <li>{@code PUT} Update selected histories</li>
 *     <li>{@code PUT} Update history category</li>
 *     <li>{@code GET} Retrieve history category definitions</li>
 *     <li>{@code DELETE} Delete selected histories</li>
 * </ul>
 */
@Controller
@Path("/{v: v\\d+}/histories")
public class HistoryResource {

    private final HistoryService historyService;
    private final HistorySummaryResource historySummaryResource;

    /**
     * The method is named as a string, so renaming getHistory requires updating this literal.
     */
    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(this.getClass(), "getHistory", LinkDto.Relationship.self, false);

    /** Instantiate a new HistoryResource.
     *
     * @param historyService service for histories.
     * @param historySummaryResource resource used to resolve the summary category ID from the path.
     */
    public HistoryResource(HistoryService historyService, HistorySummaryResource historySummaryResource) {
        this.historyService = historyService;
        this.historySummaryResource = historySummaryResource;
    }

    /** Retrieve the history category with the specified ID.
     *
     * @param catIdStr the ID of the history category to retrieve.
     * @param uriInfo contextual information about the URI request that resulted in this method being executed.  This
     *                parameter is automatically injected.
     * @return a description of the requested history category.
     */
    @GET
    @Path("/{cat-id : .+}")
    @Produces(MediaType.APPLICATION_JSON)
    public HistoryDto getHistory(@PathParam("cat-id") String catIdStr, @Context UriInfo uriInfo) {

        // The path template ".+" lets cat-id span several segments, so IDs containing '/' arrive
        // whole. The ID is translated before lookup, so the not-found message reports the
        // translated ID.
        catIdStr = historySummaryResource.getSummaryCategoryId(catIdStr);

        HistoryDto category = historyService.getHistory(catIdStr);

        if (category == null) {
            throw new EntityNotFoundException("A history with the ID '" + catIdStr + "' was not found.");
        }

        addHistoryLink(category, uriInfo);

        return category;
    }

    /** Retrieve all history categories.
     *
     * @param uriInfo contextual information about the URI request that resulted in this method being executed.  This
     *                parameter is automatically injected.
     * @return a query result containing information about the categories.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public QueryResult<HistoryDto> getHistories(@Context UriInfo uriInfo) {

        // Paging applies here, unlike the bulk update and delete below, which act on every match.
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

        QueryResult<HistoryDto> result = historyService.getHistories(query);

        for (HistoryDto historyDto : result.getResults()) {
            addHistoryLink(historyDto, uriInfo);
        }

        return result;
    }

    /** Update the specified category.
     *
     * @param catIdStr the ID of the category to update.
     * @param h the updated category.
     * @param uriInfo contextual information about the URI request that resulted in this method being executed.  This
     *                parameter is automatically injected.
     * @return the updated category.
     */
    @PUT
    @Path("/{cat-id : .+}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public HistoryDto updateHistory(@PathParam("cat-id") String catIdStr, HistoryDto h, @Context UriInfo uriInfo) {

        // The same translation as in getHistory must happen here, so a GET and a PUT on one path
        // address the same category.
        catIdStr = historySummaryResource.getSummaryCategoryId(catIdStr);

        if (h == null) {
            throw new InvalidParameterException(MessageKeys.HISTORY_NULL_DEFINITION);
        }

        HistoryDto historyDto = historyService.updateHistory(catIdStr, h);

        // A null result from the service means the category does not exist and is turned into a
        // not-found error.
        if (historyDto != null) {
            addHistoryLink(historyDto, uriInfo);

            return historyDto;
        } else {
            throw new EntityNotFoundException("A history with the id '" + catIdStr + "' was not found.");
        }
    }

    /** Update the history status of the selected points.
     *
     * <p>Points to be updated are represented by the query parameters in {@code uriInfo}.
     *
     * @param h the description of the updated status.
     * @param uriInfo contextual information about the URI request that resulted in this method being executed.  This
     *                parameter is automatically injected.
     * @return an array describing the outcome for each selected point.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto updateHistories(HistoryDto h, @Context UriInfo uriInfo) {

        // Paging is left out so the update reaches every matching point, not just one page.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(toSingleValueMap(uriInfo.getQueryParameters()));

        return historyService.updateHistories(h, query);
    }

    /** Delete the specified category.  Currently returns a 501 response; history categories may not be deleted.
     *
     * @param catId the ID of the category to delete.
     * @param uriInfo contextual information about the URI request that resulted in this method being executed.  This
     *                parameter is automatically injected.
     * @return a plain-text error message.
     */
    @DELETE
    @Path("/{cat-id : .+}")
    public Response deleteHistory(@PathParam("cat-id") String catId, @Context UriInfo uriInfo) {

        // This handler always answers 501 with a plain-text body. It never touches the service,
        // whatever ID is given.
        return Response.status(501).entity("Not implemented").type(MediaType.TEXT_PLAIN).build();
    }

    /** Delete the history from the selected points.
     *
     * <p>Points to be updated are represented by the query parameters in {@code uriInfo}.
     *
     * @param uriInfo contextual information about the URI request that resulted in this method being executed.  This
     *                parameter is automatically injected.
     * @return an array describing the outcome for each selected point.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto deleteHistories(@Context UriInfo uriInfo) {

        // Paging is left out here too, so history is removed from every point the query selects.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(toSingleValueMap(uriInfo.getQueryParameters()));

        return historyService.deleteHistories(query);
    }

    /**
     * Builds the self link for a category and also stamps it with a filter selecting that
     * category's summary group.
     */
    private void addHistoryLink(HistoryDto historyDto, UriInfo uriInfo) {

        List<RestLinkBuilder.QueryParam> params = new ArrayList<>();

        // The summary category ID is quoted inside the filter, e.g. an ID of 7 gives
        // "historySummaryCategoryId eq '7'".
        params.add(new RestLinkBuilder.QueryParam("$filter", "historySummaryCategoryId eq '" + historyDto.getHistorySummaryCategoryId() + "'"));

        // The link path uses the category ID, while the filter above uses the summary category ID.
        historyDto.addLink(this.restLinkBuilder.getLink(uriInfo, params, historyDto.getCategoryId()));
    }

}
