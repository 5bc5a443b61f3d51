package com.fendenex.environet.evo.query.jaxrs;

import com.fendenex.environet.evo.query.CachedQueryFilter;
import com.fendenex.environet.evo.query.CachedQueryFilterService;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

/**
 * Implements the JAX-RS resource for creating a cached query filter.
 */
@SuppressWarnings("unused")
@Path("/{v: v\\d+}/cached-query-filter")
public class CachedQueryFilterResource {

	/**
	 * POST a cached filter DTO and create a new persisted cached filter.
	 * 
	 * @param cachedQueryFilter the cached filter to create
	 * @param uriInfo request URI information
	 * @return the created cached filter
	 */
	@POST
	@Produces({ MediaType.APPLICATION_JSON })
	public CachedQueryFilter createCachedFilter(final CachedQueryFilter cachedQueryFilter,
			@Context final UriInfo uriInfo) {

		// Every path version matching v plus digits reaches this same method, and the service's
		// result is returned as the JSON body.
		return CachedQueryFilterService.createCachedFilter(cachedQueryFilter);
	}
}
