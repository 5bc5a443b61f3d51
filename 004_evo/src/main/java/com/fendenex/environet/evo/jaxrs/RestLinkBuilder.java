/*
 * Builds absolute links to a JAX-RS resource method, returned as LinkDto values for response DTOs.
 * The constructor resolves the method once by name. The first getLink call then builds a base
 * UriBuilder from the request's base URI plus the class and method @Path templates, and each call
 * fills a copy of it with query parameters and path values. The request's own v path parameter is
 * put ahead of the caller's values, so the version segment of new links matches the current
 * request.
 */
package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.jaxrs.dto.LinkDto;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

/**
 * Generates hypertext links (aka HATEOAS) using the given resource class and resource method
 */
public class RestLinkBuilder {

    private Class<?> resourceClass;
    private Method resourceMethod;
    private UriBuilder uriBuilder;
    /**
     * When true, a / inside a path value is encoded as %2F instead of creating another path
     * segment.
     */
    private boolean encodeSlashInPath;
    private LinkDto.Relationship rel;

    public RestLinkBuilder(Class<?> resourceClass, String methodName) {
        // Defaults to a self link with slashes encoded.
        this(resourceClass, methodName, LinkDto.Relationship.self, true);
    }

    public RestLinkBuilder(Class<?> resourceClass, String methodName, LinkDto.Relationship rel, boolean encodeSlashInPath) {
        Method[] declaredMethods = resourceClass.getDeclaredMethods();

        // get this resource's method - this will be used for the builder path
        for (Method method : declaredMethods) {
            if (method.getName().equals(methodName)) {
                this.resourceMethod = method;
                break;
            }
        }

        if (this.resourceMethod == null) {
            // Failing here makes a misspelled method name surface when the builder is created, not
            // when a link is requested.
            throw new RuntimeException(String.format("Method %s not found on class %s", methodName, resourceClass.getName()));
        }

        this.resourceClass = resourceClass;
        this.rel = rel;
        this.encodeSlashInPath = encodeSlashInPath;
    }

    public LinkDto getLink(UriInfo uriInfo, Object... pathParamValues) {
        return getLink(uriInfo, null, pathParamValues);
    }

    public LinkDto getLink(UriInfo uriInfo, List<QueryParam> queryParams, Object... pathParamValues) {

        // work on a clone of the shared builder since, as per JAX-RS specs, UriBuilder is not thread-safe
        if (uriBuilder == null) {
            // initialize the shared builder
            uriBuilder = uriInfo.getBaseUriBuilder();
            // add the base path to the builder
            uriBuilder.path(resourceClass).path(resourceMethod);
        }

        // Cloning keeps the cached base builder free of query parameters and values from earlier
        // calls.
        UriBuilder uriBuilder = this.uriBuilder.clone();

        // add in any query params
        if (queryParams != null) {
            for (QueryParam queryParam : queryParams) {
                // Each QueryParam adds one query parameter per value, e.g. name status with values
                // a and b gives ?status=a&status=b.
                uriBuilder.queryParam(queryParam.name, queryParam.values);
            }
        }

        // Template values are positional, so for a template naming v first and then id, a request
        // at version 2 and the value 17 fill v=2 and id=17.
        URI uri = uriBuilder.build(injectVersionParam(uriInfo, pathParamValues), encodeSlashInPath);

        return new LinkDto(rel, uri.toString());
    }

    // the version param must be first in order to work
    private Object[] injectVersionParam(UriInfo uriInfo, Object[] pathParamValues) {

        List<Object> builderArgsList = new ArrayList<>();

        // get the version path parameter
        String versionWildcard = uriInfo.getPathParameters().getFirst("v");
        // Null when the current request's matched template has no v parameter; the caller's values
        // then start at the first template variable.
        if (versionWildcard != null) {
            builderArgsList.add(versionWildcard);
        }

        // add in all other path parameters passed into this method
        builderArgsList.addAll(Arrays.asList(pathParamValues));

        return builderArgsList.toArray();
    }

    /**
     * Its values are passed to UriBuilder.queryParam, which renders each one with toString.
     */
    public static class QueryParam {
        private String name;
        private Object[] values;

        public QueryParam(String name, Object... values) {
            this.name = name;
            this.values = values;
        }
    }
}
