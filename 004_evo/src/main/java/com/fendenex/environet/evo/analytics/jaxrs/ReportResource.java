package com.fendenex.environet.evo.analytics.jaxrs;

import com.fendenex.environet.evo.FileStore;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletContainerDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.analytics.svc.ReportService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

import javax.validation.Valid;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.springframework.stereotype.Controller;

/**
 * <p>Implementation of the REST interface.
 *
*/
@Controller
@Path("/{v: v\\d+}/reports")
public class ReportResource {

	private final ReportService reportService;

	/**
	 * Self links target the getReport method, so renaming that method or changing its path changes
	 * every report link.
	 */
	private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(getClass(), "getReport");
	/**
	 * Get a paged list of reports.<br>
	 * <p>If no parameters are specified a default query is generated retrieving the
	 * first page of all reports, ordered by ID. The position of the desired
	 * page within the result set is determined by the request parameters - ID and PageSize.
	 * These parameters work in the same way as that defined for AdminDb JPA queries.
	 *
	 * 
	 * @param uriInfo contains query parameters
	 *
	 * @return the requested page of reports<br>
	 *
	 * @throws InvalidParameterException if any of the query parameters are invalid
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public QueryResult<ReportDto> getReports(@Context UriInfo uriInfo) {
		// Note that the querybuilder's methods may throw a InvalidParameterException
		// if the request parameters are invalid

		// Build the generic query from the request URL query parameters
		Query query = QueryBuilder.buildFromRequestParameters(
				QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

		// Get the data from the DB
		QueryResult<ReportDto> queryResult = this.reportService.getReports(query);
		// And add links
		UriBuilder uriBuilder = uriInfo.getAbsolutePathBuilder();
		uriBuilder = uriBuilder.path(this.getClass(), "getReport");
		for (ReportDto reportDto : queryResult.getResults()) {
			// Nested reportlets get their links as well as the report's own self link.
			addReportletLinks(reportDto, uriInfo);
			reportDto.addLink(restLinkBuilder.getLink(uriInfo, reportDto.getId()));
		}
		return queryResult;
	}

	/**
	 * Create a report.
	 *
	 * @param r the report to create
	 * @param uriInfo contains request URL parameters
	 *
	 * @return a created response holding the new report<br>
	 *
	 * @throws InvalidParameterException if the specified report entity is null or with invalid values
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response createReport(@Valid ReportDto r, @Context UriInfo uriInfo) {

		if (r == null) {
			throw new InvalidParameterException(MessageKeys.REPORT_NULL_DEFINITION, new Object[] {});
		}

		// The DTO returned by the service is used, not the request body, because it carries the ID
		// assigned on creation that the self link needs.
		ReportDto reportDto = reportService.createReport(r);
		addReportletLinks(reportDto, uriInfo);
		LinkDto selfLinkDto = restLinkBuilder.getLink(uriInfo, reportDto.getId());
		reportDto.addLink(selfLinkDto);
		// The Location header of the 201 response is the self link href, so it points to the
		// getReport URL for the new ID.
		return Response.created(URI.create(selfLinkDto.getHref())).entity(reportDto).build();


	}

	/**
	 * Get a report by id.
	 * @param reportId the id of the requested report
		 * @param uriInfo contains query parameters
	 * @return the requested report
	 *
	 * @throws EntityNotFoundException if the report with the given ID cannot be found
	 */
	@GET
	@Path("/{report-id}")
	@Produces(MediaType.APPLICATION_JSON)
	public ReportDto getReport(@PathParam("report-id") String reportId,  @Context UriInfo uriInfo) {
		ReportDto reportDto = this.reportService.getReport(reportId);
		if (reportDto == null) {
			throw new EntityNotFoundException("A report with the ID '" + reportId + "' was not found.");
		}
		addReportletLinks(reportDto, uriInfo);
		reportDto.addLink(restLinkBuilder.getLink(uriInfo, reportDto.getId()));
		return reportDto;
	}

	/**
	 * Get a report PDF by id.
	 * @param reportId the id of the requested report
	 * @return the requested report PDF
	 *
	 * @throws EntityNotFoundException if the report cannot be found
	 */
	@GET
	@Path("/{report-id}/pdf")
	@Produces("application/pdf")
	public Response getReportPdf(@PathParam("report-id") String reportId) {
		ReportDto r = this.reportService.getReport(reportId);
		if (r == null) {
			throw new EntityNotFoundException("A report with the ID '" + reportId + "' was not found.");
		}

		byte[] file = this.reportService.getReportPdf(reportId);
		// The report is looked up first so an unknown ID fails before any rendering. The title is
		// needed here for the download file name.
		String fileName = FileStore.getSafeUniqueFileName(r.getTitle(), "pdf", "report");
		// Content-Disposition marks the response as an attachment with that file name. The byte
		// array is the entity directly rather than a StreamingOutput.
		return Response.ok(file).header("Content-Disposition", "attachment; filename=" + fileName)
				.build();
	}

	/**
	 * Get a report XLS by id.
	 * @param reportId the id of the requested report
	 * @return the requested report XLS
	 *
	 * @throws EntityNotFoundException if the report cannot be found
	 */
	@GET
	@Path("/{report-id}/xls")
	@Produces("application/vnd.ms-excel")
	public Response getReportXls(@PathParam("report-id") String reportId) {
		ReportDto r = this.reportService.getReport(reportId);
		if (r == null) {
			throw new EntityNotFoundException("A report with the ID '" + reportId + "' was not found.");
		}
		byte[] file = this.reportService.getReportXls(reportId);
		// Same flow as the PDF endpoint, with an xls file name.
		String fileName = FileStore.getSafeUniqueFileName(r.getTitle(), "xls", "report");
		return Response.ok(file).header("Content-Disposition", "attachment; filename=" + fileName)
				.build();
	}


	/**
	 * POST a partial report PDF to be rendered.
	 *
	 * @param r the report to render (not persisted).
	 * @return the requested report PDF
	 *
	 * @throws InvalidParameterException if the specified report is null
	 */
	@POST
	@Path("/preview/pdf")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces("application/pdf")
	public StreamingOutput previewReportPdf(@Valid ReportDto r, @Context UriInfo uriInfo) {

		if (r == null) {
			throw new InvalidParameterException(MessageKeys.REPORT_NULL_DEFINITION, new Object[] {});
		}

		// Renders the DTO from the request only; nothing is looked up or stored by ID.
		final byte[] file = this.reportService.getReportPdfPreview(r);

		return new StreamingOutput() {
			public void write(OutputStream output) throws IOException, WebApplicationException {
				try {
					output.write(file);
				} catch (Exception e) {
					throw new WebApplicationException("An error occurred during PDF transmission", e);
				}
			}
		};
	}

	/**
	 * POST a partial report XLS to be rendered.
	 *
	 * @param r the report to render (not persisted).
	 * @return the requested report XLS
	 *
	 * @throws InvalidParameterException if the specified report is null
	 */
	@POST
	@Path("/preview/xls")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces("application/vnd.ms-excel")
	public StreamingOutput previewReportXls(@Valid ReportDto r, @Context UriInfo uriInfo) {

		if (r == null) {
			throw new InvalidParameterException(MessageKeys.REPORT_NULL_DEFINITION, new Object[] {});
		}

		// Same as the PDF preview: the bytes are rendered now and written when the response is
		// streamed.
		final byte[] file = this.reportService.getReportXlsPreview(r);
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
	 * Update a report.<br>.
	 * <p>The reportId parameter must match the id provided in the embedded {@link ReportDto}.
	 *
	 * @param reportId the id of the report to update.
	 * @param r the updated report to replace the existing value
	 * @param uriInfo contains query parameters
	 *
	 * @return the updated report
	 *
	 * @throws InvalidParameterException if the existing value can't be found or the requested
	 * replacement value isn't valid
	 */
	@PUT
	@Path("/{report-id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public ReportDto updateReport(@PathParam("report-id") String reportId, @Valid ReportDto r,
	@Context UriInfo uriInfo) {

	// Existence is checked before the body, so an unknown ID is reported even when the body is
	// missing too.
	ReportDto existing = this.reportService.getReport(reportId);

		if (existing == null) {
			throw new InvalidParameterException(MessageKeys.REPORT_ID_NOT_FOUND, new Object[] {reportId});
		}

		if (r == null) {
			throw new InvalidParameterException(MessageKeys.REPORT_NULL_DEFINITION, new Object[] {});
		}

		// The path ID is the receiver, so a body with a null ID is reported as a mismatch rather
		// than causing a NullPointerException.
		if (!reportId.equals(r.getId())) {
			throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH, new Object[] {});
		}

		this.reportService.updateReport(r);

		// Read back after the update so the response and its links reflect the stored report.
		ReportDto reportDto = this.reportService.getReport(reportId);
		addReportletLinks(reportDto,  uriInfo);
		reportDto.addLink(restLinkBuilder.getLink(uriInfo, reportDto.getId()));
		return reportDto;
	}

	/**
	 * Batch delete a selection of reports
	 * <p>Standard query parameter mechanisms are used to identify and select a selection of
	 * reports. No paging is applied to this operation.
	 *
	 * @param uriInfo contains query parameters
	 *
	 * @return map of the ids to any exceptions incurred for any failed deletes.<br>
	 */
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	public BatchResultDto deleteReports(@Context UriInfo uriInfo) {
		// Note that the querybuilder's methods may throw a InvalidParameterException
		// if the request parameters are invalid

		// Build the generic query from the request URL query parameters
		Query query = QueryBuilder.buildFromRequestParametersNoPaging(
				QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

		// No paging: every report matching the parameters is deleted, with per-ID failures
		// collected in the result.
		return this.reportService.deleteReports(query);
	}

	/**
	 * Delete a report.
	 *
	 * @param reportId the id of the report to delete
	 *
	 * @throws EntityNotFoundException if an report with this ID does not exist
	 */
	@DELETE
	@Path("/{report-id}")
	public void deleteReport(@PathParam("report-id") String reportId) {
		// The explicit lookup makes a missing ID raise EntityNotFoundException before any delete
		// is attempted.
		if (this.reportService.getReport(reportId) == null) {
			throw new EntityNotFoundException("A report with the ID '" + reportId + "' was not found.");
		}
		this.reportService.deleteReport(reportId);
	}

	// Adds links to every reportlet contained in the report.
	private void addReportletLinks(ReportDto reportDto, @Context UriInfo uriInfo) {
		// A null container list is skipped without error, and so is a container with no reportlet.
		if (reportDto.getReportletContainers() != null) {
			for (ReportletContainerDto rc : reportDto.getReportletContainers()) {
				ReportletDto reportletDto = rc.getReportlet();
				if (reportletDto != null) {
					// Reportlet link construction is delegated to ReportletResource.
					ReportletResource.setReportletLinks(reportletDto, uriInfo);
				}
			}
		}
	}

	/**
	 * Inject the service.
	 * @param reportService the service to inject
	 */
	public ReportResource(ReportService reportService) {
		super();
		this.reportService = reportService;
	}

}
