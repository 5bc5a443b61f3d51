/*
 * JAX-RS endpoints under `/immediate-job-batch` for reading and updating one immediate job batch
 * by id. Both endpoints look the batch up with `getJobBatchKeepAlive`, attach a self link and hide
 * passwords before returning it. Listing all batches is not supported.
 */
package com.fendenex.environet.evo.immediatejobbatch.jaxrs;

import com.fendenex.environet.evo.immediatejobbatch.svc.ImmediateJobBatchService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;

import java.net.URI;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.springframework.stereotype.Controller;

@Controller
@Path("/immediate-job-batch")
public class ImmediateJobBatchResource {

	private final ImmediateJobBatchService immediateJobBatchService;

	/**
	 * The request's user is the thread's, set for each request by RequestSessionTimeoutFilter.
	 */
	public ImmediateJobBatchResource(ImmediateJobBatchService immediateJobBatchService) {
		this.immediateJobBatchService = immediateJobBatchService;
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getImmediateJobBatches(@Context UriInfo uriInfo) {
		// Always answers 501 with a plain-text body.
		return Response.status(501).entity("Not implemented").type(MediaType.TEXT_PLAIN).build();
	}

	@GET
	@Path("/{immediate-job-batch-id}")
	@Produces(MediaType.APPLICATION_JSON)
	public JobBatchDto getImmediateJobBatch(@PathParam("immediate-job-batch-id") String jobBatchId, @Context UriInfo uriInfo) {
		// A null result is reported as not found.
		JobBatchDto jobBatch = immediateJobBatchService.getJobBatchKeepAlive(jobBatchId);

		if(jobBatch == null) {
			throw new EntityNotFoundException("An immediate job batch with the ID '" + jobBatchId + "' was not found.");
		}
		else {
			URI selfLink = uriInfo.getAbsolutePathBuilder().build();
			// The self link is the request's own absolute path, for example
			// `.../immediate-job-batch/abc`.
			jobBatch.addLink(new LinkDto(LinkDto.Relationship.self, selfLink.toString()));

			//hide job details that shouldn't be returned to the client
			immediateJobBatchService.hidePasswords(jobBatch);

			return jobBatch;
		}
	}

	@PUT
	@Path("/{immediate-job-batch-id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public JobBatchDto updateImmediateJobBatch(@PathParam("immediate-job-batch-id") String jobBatchId, JobBatchDto jobBatch, @Context UriInfo uriInfo) {
		// Checks run in this order: the batch exists, the body is present, then the body id equals
		// the URL id. A missing batch is reported as an invalid parameter here, not as not found.
		// A PUT to `/immediate-job-batch/abc` whose body has id `xyz` fails with the ID mismatch
		// message.
		if (immediateJobBatchService.getJobBatchKeepAlive(jobBatchId) == null) {
			throw new InvalidParameterException("An immediate job batch with the ID '" + jobBatchId + "' was not found.");
		}
		else if (jobBatch == null) {
			throw new InvalidParameterException("Job batch definition is invalid.");
		}
		else if (!jobBatchId.equals(jobBatch.getId())) {
			throw new InvalidParameterException("Entity ID and URL ID do not match.");
		}

		//update job batch
		immediateJobBatchService.updateJobBatch(jobBatch);
		
		//return updated job batch
		JobBatchDto jobBatchUpdated = immediateJobBatchService.getJobBatchKeepAlive(jobBatchId);
			
		// The base URI, the class `@Path` and the `@Path` template of `getImmediateJobBatch` are
		// joined, and `build` fills `{immediate-job-batch-id}` with the id. The link therefore
		// points at the same URL the GET endpoint serves.
		UriBuilder lolBuilder = uriInfo.getBaseUriBuilder();
		lolBuilder.path(this.getClass());
		lolBuilder.path(this.getClass(), "getImmediateJobBatch");
		URI selfLink = lolBuilder.build(jobBatchUpdated.getId());

		jobBatchUpdated.addLink(new LinkDto(LinkDto.Relationship.self, selfLink.toString()));
		
		//hide job details that shouldn't be returned to the client
		immediateJobBatchService.hidePasswords(jobBatchUpdated);
		
		return jobBatchUpdated;
	}
}
