package com.fendenex.environet.evo.immediatejobbatch.jaxrs;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.immediatejobbatch.svc.ImmediateJobBatchService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.entity.Link;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.security.UserPrincipal;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;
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

@Path("/immediate-job-batch")
public class ImmediateJobBatchResource {

	private ImmediateJobBatchService immediateJobBatchService = new ImmediateJobBatchService();
	private EvoContext context = new EvoContext();
	
	public ImmediateJobBatchResource(@Context HttpServletRequest request) {
		// Without a UserPrincipal the context keeps no user.
		if (request != null && request.getUserPrincipal() != null && request.getUserPrincipal() instanceof UserPrincipal) {
			context.setUserPrincipal((UserPrincipal) request.getUserPrincipal());
		}
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getImmediateJobBatches(@Context UriInfo uriInfo) {
		// Listing batches answers 501 with a plain-text body.
		return Response.status(501).entity("Not implemented").type(MediaType.TEXT_PLAIN).build();
	}

	@GET
	@Path("/{immediate-job-batch-id}")
	@Produces(MediaType.APPLICATION_JSON)
	public JobBatchDto getImmediateJobBatch(@PathParam("immediate-job-batch-id") long jobBatchId, @Context UriInfo uriInfo) {
		JobBatchDto jobBatch = immediateJobBatchService.getJobBatchKeepAlive(jobBatchId);

		if(jobBatch == null) {
			throw new EntityNotFoundException("An immediate job batch with the ID '" + jobBatchId + "' was not found.");
		}
		else {
			URI selfLink = uriInfo.getAbsolutePathBuilder().build();
			jobBatch.addLink(new Link(Link.Relationship.self, selfLink.toString()));

			//hide job details that shouldn't be returned to the client
			immediateJobBatchService.hidePasswords(jobBatch);

			return jobBatch;
		}
	}

	@PUT
	@Path("/{immediate-job-batch-id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public JobBatchDto updateImmediateJobBatch(@PathParam("immediate-job-batch-id") long jobBatchId, JobBatchDto jobBatch, @Context UriInfo uriInfo) {
		// On PUT an unknown batch ID is reported as an invalid parameter, not as not found as on
		// GET.
		if (immediateJobBatchService.getJobBatchKeepAlive(jobBatchId) == null) {
			throw new InvalidParameterException("An immediate job batch with the ID '" + jobBatchId + "' was not found.");
		}
		else if (jobBatch == null) {
			throw new InvalidParameterException("Job batch definition is invalid.");
		}
		else if (jobBatchId != jobBatch.getId()) {
			throw new InvalidParameterException("Entity ID and URL ID do not match.");
		}

		//update job batch
		immediateJobBatchService.updateJobBatch(jobBatch, context );
		
		//return updated job batch
		JobBatchDto jobBatchUpdated = immediateJobBatchService.getJobBatchKeepAlive(jobBatchId);
			
		// The self link is built from the GET method's path template with the batch ID, so it
		// points to getImmediateJobBatch.
		UriBuilder lolBuilder = uriInfo.getBaseUriBuilder();
		lolBuilder.path(this.getClass());
		lolBuilder.path(this.getClass(), "getImmediateJobBatch");
		URI selfLink = lolBuilder.build(jobBatchUpdated.getId());

		jobBatchUpdated.addLink(new Link(Link.Relationship.self, selfLink.toString()));
		
		//hide job details that shouldn't be returned to the client
		immediateJobBatchService.hidePasswords(jobBatchUpdated);
		
		return jobBatchUpdated;
	}
}
