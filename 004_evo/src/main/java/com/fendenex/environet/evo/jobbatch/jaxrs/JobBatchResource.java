package com.fendenex.environet.evo.jobbatch.jaxrs;

import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import java.net.URI;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.springframework.stereotype.Controller;

/**
 * The job-batch resource.
 * Requests are passed to the JobBatchService.
 */
@Controller
@Path("/{v: v\\d+}/job-batch")
public class JobBatchResource {
    private final JobBatchService jobBatchService;
    /**
     * Self links are built from the getJobBatch path, so they point at /{v}/job-batch/{id}.
     */
    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(getClass(), "getJobBatch");

    /**
     * Instantiates a new Job batch resource.
     *
     * @param jobBatchService the job batch service
     */
    public JobBatchResource(JobBatchService jobBatchService) {
        this.jobBatchService = jobBatchService;
    }

    /**
     * Gets all job batches.
     *
     * @param uriInfo the uri info
     * @return The job batches in JSON representation
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public QueryResult<JobBatchDto> getJobBatches(@Context UriInfo uriInfo) {
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        QueryResult<JobBatchDto> queryResult = jobBatchService.getJobBatches(query);

        // Every batch leaving this resource gets a self link and has its passwords hidden. Keep
        // hidePasswords on any new path that returns a batch.
        for (JobBatchDto jobBatchDto : queryResult.getResults()) {
            jobBatchDto.addLink(restLinkBuilder.getLink(uriInfo, jobBatchDto.getId()));
            jobBatchService.hidePasswords(jobBatchDto);
        }

        return queryResult;
    }

    /**
     * Gets job batch with the specified id
     *
     * @return The job batch in JSON representation.
     */
    @GET
    @Path("/{job-batch-id}")
    @Produces(MediaType.APPLICATION_JSON)
    public JobBatchDto getJobBatch(@PathParam("job-batch-id") String jobBatchId,
                                   @Context UriInfo uriInfo) {

        JobBatchDto jobBatch = jobBatchService.getJobBatch(jobBatchId);
        // An unknown id is reported as not found here, while updateJobBatch reports the same case
        // as an invalid parameter.
        if (jobBatch == null) {
            throw new EntityNotFoundException("A job batch with the ID '" + jobBatchId + "' was not found.");
        }
        jobBatch.addLink(restLinkBuilder.getLink(uriInfo, jobBatch.getId()));
        jobBatchService.hidePasswords(jobBatch);
        return jobBatch;
    }

    /**
     * Creates the specified job batch.
     *
     * @param j       A JSON representation of the job batch to be created.
     * @param uriInfo the uri info
     * @return A Response object (with a 201 status code), containing the job batch.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createJobBatch(JobBatchDto j, @Context UriInfo uriInfo) {
        if (j == null) {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_NULL_DEFINITION, new Object[0]);
        }

        // Use the returned DTO, not the request body, so the link and Location header carry the id
        // assigned on creation.
        JobBatchDto jobBatchDto = jobBatchService.createJobBatch(j);

        // Build links
        LinkDto selfLinkDto = restLinkBuilder.getLink(uriInfo, jobBatchDto.getId());
        jobBatchDto.addLink(selfLinkDto);

        // Passwords are hidden only after the service call, so the create itself still receives
        // the real values.
        jobBatchService.hidePasswords(jobBatchDto);

        // Return a 201
        return Response.created(URI.create(selfLinkDto.getHref())).entity(jobBatchDto).build();
    }

    /**
     * Replaces the specified job batch.
     *
     * @param jobBatchId       The id of the job batch.
     * @param j       A JSON representation of the job batch replacement.
     * @param uriInfo the uri info
     * @return The new job batch, in JSON representation.
     */
    @PUT
    @Path("/{job-batch-id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public JobBatchDto updateJobBatch(@PathParam("job-batch-id") String jobBatchId, JobBatchDto j, @Context UriInfo uriInfo) {
        // Checks run in this order: existence, then body, then id match. An unknown id is rejected
        // even when the body is empty.
        JobBatchDto jobBatchDto = jobBatchService.getJobBatch(jobBatchId);
        if (jobBatchDto == null) {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_NOT_FOUND, new Object[]{jobBatchId});
        }

        if (j == null) {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_NULL_DEFINITION, new Object[0]);
        }

        // The body's id must match the path id. A null id in the body counts as a mismatch rather
        // than throwing.
        if (!jobBatchId.equals(j.getId())) {
            throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH, new Object[0]);
        }

        // The update's result is not used. The batch is read back below so the response shows the
        // stored state.
        jobBatchService.updateJobBatch(j);

        // Fetch the updated job batch.
        jobBatchDto = jobBatchService.getJobBatch(jobBatchId);
        jobBatchDto.addLink(restLinkBuilder.getLink(uriInfo, jobBatchDto.getId()));

        jobBatchService.hidePasswords(jobBatchDto);

        // Return new state.
        return jobBatchDto;
    }

    /**
     * Replaces a batch of job batches
     *
     * @param j       A JSON representation of the job-batch replacements.
     * @param uriInfo the uri info
     * @return BatchResultDto, with details (in JSON representation).
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto updateJobBatches(JobBatchDto j, @Context UriInfo uriInfo) {
        if (j == null) {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_NULL_DEFINITION, new Object[0]);
        }

        // No paging, so the replacement is applied to every batch the query parameters match, not
        // just one page.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

        return jobBatchService.updateJobBatches(j, query);
    }

    /**
     * Deletes job batch with the specified id
     *
     * @param jobBatchId The id of the job batch to delete.
     */
    @DELETE
    @Path("/{job-batch-id}")
    public void deleteJobBatch(@PathParam("job-batch-id") String jobBatchId) {
        // Existence is checked first so that an unknown id yields a not-found error instead of
        // reaching the delete.
        JobBatchDto jobBatch = jobBatchService.getJobBatch(jobBatchId);

        if (jobBatch == null) {
            throw new EntityNotFoundException("A job batch with the ID '" + jobBatchId + "' was not found.");
        }

        jobBatchService.deleteJobBatch(jobBatchId);
    }
}
