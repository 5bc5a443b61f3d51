package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.AuditLogDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ConsoleLogDto;
import com.fendenex.environet.evo.facilities.svc.LogService;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.springframework.stereotype.Controller;

/**
 * Provides access to system generated Logs
 * 
 */
@Controller
@Path("/{v: v\\d+}/logs")
public class LogResource  {

	/**
	 * Log results carry no REST links. They are returned exactly as the service gives them.
	 */
	private final LogService logService;

	/**
	 * Returns a paged list Automation Logs matching supplied request parameters
	 * 
	 * @param uriInfo
	 * @return paged list of audit logs
	 */
	@GET
	@Produces("application/json")
	@Path("/niagara/audit")
	public QueryResult<AuditLogDto> getAuditLogs(@Context UriInfo uriInfo) {
		// Paged query built from single-valued request parameters.
		Map<String, String> queryParams = QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters());
		Query query = QueryBuilder.buildFromRequestParameters(queryParams);
		return this.logService.getAuditLogs(query);
	}

	/**
	 * Deletes Automation Logs matching supplied request parameters
	 * 
	 * @param uriInfo
	 * @return results of the delete actions
	 */
	@DELETE
	@Produces("application/json")
	@Path("/niagara/audit")
	public BatchResultDto deleteAuditLogs(@Context UriInfo uriInfo) {
		Map<String, String> queryParams = QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters());
		// No paging here, so every matching audit record is deleted, not only one page.
		Query query = QueryBuilder.buildFromRequestParametersNoPaging(queryParams);
		return this.logService.deleteAuditLogs(query);
	}

	 /**
	  * Returns all Console Log records that match supplied conditions
	  * 
	  * @param uriInfo query parameters to filter by
	  * @return list of ConsoleLogs matching supplied conditions
	  */
	@GET
	 @Produces("application/json")
	 @Path("/niagara/console")
	 public QueryResult<ConsoleLogDto> getConsoleLogs(@Context UriInfo uriInfo) {

	 // Paged query built the same way as for audit logs.
	 Map<String, String> queryParams = QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters());
	 Query query = QueryBuilder.buildFromRequestParameters(queryParams);
		return this.logService.getConsoleLogs(query);
	}

	/**
	 * Deletes all Console Log records that match supplied conditions
	 * 
	 * @param uriInfo query parameters to filter by
	 * @return results of the delete actions
	 */
	@DELETE
	@Produces("application/json")
	@Path("/niagara/console")
	public BatchResultDto deleteConsoleLogs(@Context UriInfo uriInfo) {

		Map<String, String> queryParams = QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters());
		// No paging here, so every matching console record is deleted.
		Query query = QueryBuilder.buildFromRequestParametersNoPaging(queryParams);
		return this.logService.deleteConsoleLogs(query);
	}


	public LogResource(LogService logService) {
		this.logService = logService;
	}

}
