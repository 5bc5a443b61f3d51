package com.fendenex.environet.evo.analytics.jaxrs;

import com.fendenex.environet.evo.analytics.jaxrs.dto.ArchivedReportDto;
import com.fendenex.environet.evo.analytics.svc.ArchivedReportService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.springframework.stereotype.Controller;

/**
 * <p>
 * Implementation of the REST interface.
 *
 */
@Controller
@Path("/{v: v\\d+}/archived-reports")
public class ArchivedReportResource {

	/**
	 * Set once through the constructor, which is used for dependency injection.
	 */
	private final ArchivedReportService archivedReportService;

	/**
	 * Self links are built against the getArchivedReport method, so renaming that method or
	 * changing its path changes every link this resource emits.
	 */
	private final RestLinkBuilder restLinkBuilder =
			new RestLinkBuilder(getClass(), "getArchivedReport");

	/**
	 * Get a paged list of archived reports.<br>
	 * <p>
	 * If no parameters are specified a default query is generated retrieving the
	 * first page of all archived report, ordered by ID. The position of the
	 * desired page within the result set is determined by the request parameters
	 * - ID and PageSize. These parameters work in the same way as that defined for
	 * AdminDb JPA queries.
	 * </p>
	 *
	 * @param uriInfo contains query parameters
	 * @return the requested page of archived reports<br>
	 * @throws InvalidParameterException    if any of the query parameters are
	 *                                      invalid
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public QueryResult<ArchivedReportDto> getArchivedReports(@Context UriInfo uriInfo) {

		// Build the generic query from the request URL query parameters
		Query query = QueryBuilder
				.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

		// Get the data from the DB
		QueryResult<ArchivedReportDto> queryResult = archivedReportService.getArchivedReports(query);
		// And add links
		for (ArchivedReportDto ar : queryResult.getResults()) {
			// Each result gets a self link made from the request URI and its ID.
			ar.addLink(restLinkBuilder.getLink(uriInfo, ar.getId()));
		}
		return queryResult;
	}

	/**
	 * Get an archived report by id.
	 *
	 * @param archivedReportId the id of the requested archived report
	 * @param uriInfo contains query parameters
	 * @return the requested archived report
	 * @throws EntityNotFoundException if the archived report with the given ID
	 *                                 cannot be found
	 */
	@GET
	@Path("/{archived-report-id}")
	@Produces(MediaType.APPLICATION_JSON)
	public ArchivedReportDto getArchivedReport(
			@PathParam("archived-report-id") String archivedReportId, @Context UriInfo uriInfo) {
		// A null from the service means no such ID and is turned into EntityNotFoundException.
		ArchivedReportDto ar = archivedReportService.getArchivedReport(archivedReportId);
		if (ar == null) {
			throw new EntityNotFoundException("An archived report with the ID '" +
					archivedReportId + "' was not found.");
		}
		ar.addLink(restLinkBuilder.getLink(uriInfo, ar.getId()));
		return ar;
	}

	/**
	 * Get an archived report PDF by id.
	 *
	 * @param archivedReportId the id of the requested archived report
	 * @return the requested archived report PDF
	 */
	@GET
	@Path("/{archived-report-id}/pdf")
	@Produces("application/pdf")
	public StreamingOutput getArchivedReportPdf(
			@PathParam("archived-report-id") String archivedReportId) {
		// The whole file is loaded into memory while the request is handled. The anonymous writer
		// below only copies these bytes to the response body later.
		final byte[] file = archivedReportService.getArchivedReportPdf(archivedReportId);

		return new StreamingOutput() {
			public void write(OutputStream output) throws IOException, WebApplicationException {
				try {
					// Any failure while writing, including IOException, is rethrown as
					// WebApplicationException with the cause kept, so JAX-RS handles it as a
					// request error.
					output.write(file);
				} catch (Exception e) {
					throw new WebApplicationException(
							"An error occurred during PDF transmission", e);
				}
			}
		};
	}

	/**
	 * Get an archived report XLS by id.
	 *
	 * @param archivedReportId the id of the requested archived report
	 * @return the requested archived report XLS
	 */
	@GET
	@Path("/{archived-report-id}/xls")
	@Produces("application/vnd.ms-excel")
	public StreamingOutput getArchivedReportXls(
			@PathParam("archived-report-id") String archivedReportId) {
		// Same pattern as the PDF endpoint: bytes are fetched now and written when the response is
		// streamed.
		final byte[] file = archivedReportService.getArchivedReportXls(archivedReportId);

		return new StreamingOutput() {
			public void write(OutputStream output) throws IOException, WebApplicationException {
				try {
					output.write(file);
				} catch (Exception e) {
					throw new WebApplicationException("An error occurred during XLS transmission", e);
				}
			}
		};
	}

	/**
	 * Update an archived report.<br>.
	 * <p>
	 * The archivedReportId parameter must match the embedded id parameter.
	 * </p>
	 *
	 * @param archivedReportId the id of the archived report to update.
	 * @param r the updated version of the archived report to replace the existing
	 *          value
	 * @param uriInfo contains query parameters
	 *
	 * @return the updated archived report
	 *
	 * @throws InvalidParameterException if the existing value can't be found or
	 *                                   the requested replacement value isn't
	 *                                   valid
	 */
	@PUT
	@Path("/{archived-report-id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public ArchivedReportDto updateArchivedReport(
			@PathParam("archived-report-id") String archivedReportId, ArchivedReportDto r,
			@Context UriInfo uriInfo) {

		// Existence is checked before the body, so an unknown ID is reported even when the body is
		// also missing.
		if (archivedReportService.getArchivedReport(archivedReportId) == null) {
			throw new InvalidParameterException(MessageKeys.ARCHIVED_REPORT_NOT_FOUND,
					new Object[] { archivedReportId });
		}

		if (r == null) {
			throw new InvalidParameterException(MessageKeys.ARCHIVED_REPORT_NULL_DEFINITION,
					new Object[] {});
		}

		// The path ID is the receiver, so a body with a null ID is reported as a mismatch rather
		// than causing a NullPointerException.
		if (!archivedReportId.equals(r.getId())) {
			throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH,
					new Object[] {});
		}

		archivedReportService.updateArchivedReport(r);
		// The report is read back after the update so the response shows the stored state, not the
		// request body.
		ArchivedReportDto ar = archivedReportService.getArchivedReport(archivedReportId);
		ar.addLink(restLinkBuilder.getLink(uriInfo, ar.getId()));
		return ar;
	}

	/**
	 * Batch update archived reports.
	 * <p>
	 * A list of archive reports are selected using the standard query
	 * parameter mechanism (without paging) and updated with the given archived
	 * report.
	 *
	 * @param r       the updated version of the archived report to replace the
	 *                existing archived reports
	 * @param uriInfo contains query parameters
	 *
	 * @return map of the ids to any exceptions incurred for any failed
	 *         updates.<br>
	 *
	 * @throws InvalidParameterException if none of the query parameters can be
	 *                                   found or the requested replacement value
	 *                                   isn't valid
	 */

	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public BatchResultDto updateArchivedReports(ArchivedReportDto r, @Context UriInfo uriInfo) {
		// Note that the querybuilder's methods may throw a InvalidParameterException
		// if the request parameters are invalid
		if (r == null) {
			// A null body is rejected before the query parameters are parsed, so it is reported
			// ahead of any invalid parameter.
			throw new InvalidParameterException(MessageKeys.ARCHIVED_REPORT_NULL_DEFINITION,
					new Object[] {});
		}

		// Build the generic query from the request URL query parameters
		Query query = QueryBuilder.buildFromRequestParametersNoPaging(
				QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

		// The query has no paging, so every archived report matching the parameters is updated.
		// Per-ID failures come back in the batch result instead of aborting the request.
		return archivedReportService.updateArchivedReports(r, query);
	}

	/**
	 * Batch delete a selection of archived reports
	 * <p>
	 * Standard query parameter mechanisms are used to identify and select a
	 * selection of archived reports. No paging is applied to this operation.
	 *
	 * @param uriInfo contains query parameters
	 * @return map of the ids to any exceptions incurred for any failed deletes.<br>
	 */
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	public BatchResultDto deleteArchivedReports(@Context UriInfo uriInfo) {
		// Note that the querybuilder's methods may throw a InvalidParameterException
		// if the request parameters are invalid

		// Build the generic query from the request URL query parameters
		Query query = QueryBuilder.buildFromRequestParametersNoPaging(
				QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

		// Without paging, every match is deleted. With no filter parameters, that can be every
		// archived report.
		return archivedReportService.deleteArchivedReports(query);
	}

	/**
	 * Delete an archived report.
	 *
	 * @param archivedReportId the id of the archived report to delete
	 * @throws EntityNotFoundException if an archived report with this ID does not exist
	 */
	@DELETE
	@Path("/{archived-report-id}")
	public void deleteArchivedReport(@PathParam("archived-report-id") String archivedReportId) {
		// The explicit lookup lets a missing ID raise EntityNotFoundException, whatever
		// deleteArchivedReport itself does for an unknown ID.
		if (archivedReportService.getArchivedReport(archivedReportId) == null) {
			throw new EntityNotFoundException("An archived report with the ID '"
					+ archivedReportId + "' was not found.");
		}
		archivedReportService.deleteArchivedReport(archivedReportId);
	}

	/**
	 * Inject the service.
	 *
	 * @param archivedReportService the service to inject
	 */
	public ArchivedReportResource(ArchivedReportService archivedReportService) {
		super();
		this.archivedReportService = archivedReportService;
	}
}
