package com.fendenex.environet.niagara.jaxrs;

/**
 * Base class of the station's handlers of the web application's requests. A subclass is found in
 * the module jar by BaseResourceLoader and registered with RequestRouter, which matches requests
 * against the javax.ws.rs annotations of its methods: the class's and the method's @Path, and the
 * HTTP method. A handler method's parameters are filled from @PathParam and @QueryParam, a Query or
 * DataSetQuery built from the query parameters, and one unannotated parameter read from the
 * request's payload.
 */
public abstract class BaseResource
{
}
