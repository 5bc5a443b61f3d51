/*
 * Exposes job batches over REST under /job-batch, with endpoints to list, fetch, create, update,
 * bulk update and delete them, all delegating to one JobBatchService. The constructor copies the
 * caller's UserPrincipal into an EvoContext, which the create, update and bulk update calls pass
 * on to the service. Every endpoint that returns batches adds a self link to each one and then
 * calls hidePasswords on it. A missing batch raises EntityNotFoundException on get and delete but
 * InvalidParameterException on update.
 */
package com.fendenex.environet.evo.jobbatch.jaxrs;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.entity.BatchResult;
import com.fendenex.environet.evo.jaxrs.entity.Link;
import com.fendenex.environet.evo.jobbatch.jaxrs.entity.JobBatch;
import com.fendenex.environet.evo.jobbatch.jaxrs.entity.JobBatches;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchService;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.security.UserPrincipal;

import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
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
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

@Path("/job-batch")
public class JobBatchResource {

	private JobBatchService jobBatchService = new JobBatchService();
	// Request context passed to the services that need it
	private EvoContext context = new EvoContext();
	
	/**
	 * A principal of any other Principal type is ignored, so the context keeps its default
	 * principal.
	 */
	public JobBatchResource(@Context HttpServletRequest request) {
		// Grab user principal if set; otherwise leave EvoContext default
		if (request != null && request.getUserPrincipal() != null && request.getUserPrincipal() instanceof UserPrincipal)
			context.setUserPrincipal((UserPrincipal) request.getUserPrincipal());
	}
	
	//----------------------------------------------------------------------------------------------
	// Get Job batches
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public JobBatches getJobBatches(@Context UriInfo uriInfo) {
		// Bucket of parameters
		Map<String,String> parameters = QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters());
		
		// Look up
		Query query = QueryBuilder.buildFromRequestParameters(parameters);
		// This query is built with paging; the bulk update uses the no-paging builder on the same
		// kind of parameters.
		Query.QueryResult jobBatches = jobBatchService.getJobBatches(query);
		
		// Form entity location
		UriBuilder entityUriBuilder = uriInfo.getAbsolutePathBuilder(); // http://127.0.0.1:8080/evo/job-batch
		// This leaves a {job-batch-id} template that is cloned for each batch, so building one
		// batch's URI never changes the shared builder.
		entityUriBuilder.path(getClass(), "getJobBatch");               // http://127.0.0.1:8080/evo/job-batch/{job-batch-id}
		
		// Load into entity and build
		JobBatches wrapper = new JobBatches();
		// A null result or result list returns an empty wrapper with no batches and no total
		// count, not an error.
		if (jobBatches != null && jobBatches.getResults() != null) {
			// This is an unchecked cast that assumes the service filled the results with JobBatch
			// objects.
			for (JobBatch jobBatch : (List<JobBatch>) jobBatches.getResults()) {
				URI uri = entityUriBuilder.clone().build(jobBatch.getId());
				jobBatch.addLink(new Link(Link.Relationship.self, uri.toString()));
				
				// hide passwords
				jobBatchService.hidePasswords(jobBatch);
			}
			wrapper.setJobBatches(jobBatches.getResults());
			wrapper.setTotalCount(jobBatches.getTotalCount());
		}
		return wrapper;
	}

	//----------------------------------------------------------------------------------------------
	// Get Job Batch
	@GET
	@Path("/{job-batch-id}")
	@Produces({ MediaType.APPLICATION_JSON })
	public JobBatch getJobBatch(@PathParam("job-batch-id") long id, @Context UriInfo uriInfo) {
		JobBatch batch = jobBatchService.getJobBatch(id);
		
		if (batch != null) {
			// The request path already ends in the batch ID, so the self link needs no template.
			URI uri = uriInfo.getAbsolutePathBuilder().build();
			batch.addLink(new Link(Link.Relationship.self, uri.toString()));
				
			// hide passwords
			jobBatchService.hidePasswords(batch);
		}
		else {
			throw new EntityNotFoundException("A job batch with the ID '" + id + "' was not found.");
		}
		
		return batch;
	}
	
	//----------------------------------------------------------------------------------------------
	// Create job batch
	@POST
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	public Response createJobBatch(JobBatch batch, @Context UriInfo uriInfo) {
		if (batch != null) {
			batch = jobBatchService.createJobBatch(batch, context);

			// Base URI, then the class path, then the method path gives /job-batch/{job-batch-id}.
			UriBuilder entityUriBuilder = uriInfo.getBaseUriBuilder(); // http://127.0.0.1:8080/evo/
			entityUriBuilder.path(getClass());                         // http://127.0.0.1:8080/evo/job-batch/
			entityUriBuilder.path(getClass(), "getJobBatch");          // http://127.0.0.1:8080/evo/job-batch/{job-batch-id}

			// This uses the ID on the batch returned by the service, not on the request body.
			URI uri = entityUriBuilder.build(batch.getId());
			
			batch.addLink(new Link(Link.Relationship.self, uri.toString()));
			
			// hide passwords
			jobBatchService.hidePasswords(batch);
			
			// The response is 201 Created, with its Location header set to the same URI as the
			// self link.
			return Response.created(uri).entity(batch).build();
		}
		else {
			throw new InvalidParameterException("Job batch definition is invalid.");
		}
	}

	//----------------------------------------------------------------------------------------------
	// Update job batch
	@PUT
	@Path("/{job-batch-id}")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	public JobBatch updateJobBatch(@PathParam("job-batch-id") long id, JobBatch batch, @Context UriInfo uriInfo) {
		// The checks run in this order: the batch must exist, the body must be non-null, then the
		// body ID must equal the path ID. Which error the caller sees depends on the first check
		// that fails.
		JobBatch existingBatch = jobBatchService.getJobBatch(id);
		if (existingBatch != null) {
			if (batch != null) {
				if (id == batch.getId()) {
					jobBatchService.updateJobBatch(batch, context);
					// The batch is read again after the update, so the response shows the stored
					// state rather than the request body.
					batch = jobBatchService.getJobBatch(id);
					
					UriBuilder entityUriBuilder = uriInfo.getBaseUriBuilder(); // http://127.0.0.1:8080/evo/
					entityUriBuilder.path(getClass());                         // http://127.0.0.1:8080/evo/job-batch/
					entityUriBuilder.path(getClass(), "getJobBatch");          // http://127.0.0.1:8080/evo/job-batch/{job-batch-id}

					URI uri = entityUriBuilder.build(batch.getId());

					batch.addLink(new Link(Link.Relationship.self, uri.toString()));
					
					// hide passwords
					jobBatchService.hidePasswords(batch);
					
					return batch;
				}
				else {
					throw new InvalidParameterException("Entity ID and URL ID do not match.");
				}
			}
			else {
				throw new InvalidParameterException("Job batch definition is invalid.");
			}
		}
		else {
			throw new InvalidParameterException("A job batch with the ID '" + id + "' was not found.");
		}
	}
	
	//----------------------------------------------------------------------------------------------
	// Bulk update job batches
	@PUT
	@Produces({ MediaType.APPLICATION_JSON })
	public BatchResult updateJobBatches(JobBatch batch, @Context UriInfo uriInfo) {
		if (batch != null) {
			// Bucket of parameters
			Map<String,String> parameters = QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters());
			// The query selects the batches that updateJobBatches applies the single request body
			// to.
			Query query = QueryBuilder.buildFromRequestParametersNoPaging(parameters);

			// update job batches
			BatchResult batchResult = jobBatchService.updateJobBatches(batch, query, context);
			
			// The service's BatchResult is returned as is, with no links added and no
			// hidePasswords call.
			return batchResult;
			
		} else {
			throw new InvalidParameterException("Job batch definition is invalid.");
		}
	}

	//----------------------------------------------------------------------------------------------
	// Delete job batch
	@DELETE
	@Path("/{job-batch-id}")
	public void deleteJobBatch(@PathParam("job-batch-id") long id) {
		// The lookup comes first so that an unknown ID raises EntityNotFoundException. On success
		// the void return is sent by JAX-RS as 204 No Content.
		JobBatch batch = jobBatchService.getJobBatch(id);
		if (batch != null) {
			jobBatchService.deleteJobBatch(id);
		}
		else {
			throw new EntityNotFoundException("A job batch with the ID '" + id + "' was not found.");
		}
	}

}
