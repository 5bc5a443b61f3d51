/*
 * Gatekeeps every request before the other filters in this package run, since JAX-RS runs request
 * filters in ascending priority order and this one has priority 2. A request is answered with 403
 * Forbidden when the security context lacks the EnvironetUser role. Two kinds of request are
 * exempt: those that target the authentication resource, and GET requests for system status.
 * Separately, while a restore or a station restart is flagged, requests to the authentication
 * resource are also refused, which blocks new sign-ins during those operations. All path checks go
 * through getPath, so the regular expressions can rely on a leading slash.
 */
package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.facilities.svc.StationService;
import com.fendenex.environet.evo.system.svc.RestoreService;

import javax.annotation.Priority;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

/**
 * Requires an authenticated user for all requests except the authentication resource, i.e. /authentication,
 * and GET requests to /system-status
 */
@Provider
@Priority(2)
public class RequestAuthenticationFilter implements ContainerRequestFilter {
    final static String AUTHENTICATION_RESOURCE_PATH = "/authentication";
    public final static String SYSTEM_STATUS_PATH = "/system-status";

    @Context
    private UriInfo uriInfo;

    @Context
    private SecurityContext securityContext;

    @Override
    public void filter(ContainerRequestContext containerRequest) throws WebApplicationException {
        // Both conditions must hold to reject: an unauthenticated GET of /v1/system-status does
        // require authentication but is also a bypass, so it passes.
        if (isAuthenticationRequired() && !isAuthenticationBypass(containerRequest)) {
            containerRequest.abortWith(Response.status(Response.Status.FORBIDDEN).build());
        }

        // Evaluated even when the first check already aborted; matches() must cover the whole
        // path, so /v1/authentication matches while /v1/authentication/x does not.
        if ((RestoreService.IS_RESTORE_IN_PROGRESS || StationService.IS_RESTART_IN_PROGRESS)
                && getPath().matches("/v\\d+" + AUTHENTICATION_RESOURCE_PATH)) {
            containerRequest.abortWith(Response.status(Response.Status.FORBIDDEN).build());
        }
    }

    /**
     * Indicates if authentication is required for this resource request
     */
    private boolean isAuthenticationRequired() {
        boolean isAuthenticationRequired = false;
        
        // The authentication path itself never requires authentication, otherwise no client
        // without the role could ever sign in.
        if (!securityContext.isUserInRole("EnvironetUser") && !getPath().matches("/v\\d+" + AUTHENTICATION_RESOURCE_PATH)) {
            isAuthenticationRequired = true;
        }
        
        return isAuthenticationRequired;
    }

    /**
     * Indicates if this resource request may bypass authentication
     */
    private boolean isAuthenticationBypass(ContainerRequestContext containerRequest) {
        boolean isAuthenticationBypass = false;

        // The method comparison is case-sensitive against the upper-case verb.
        if (getPath().matches("/v\\d+" + SYSTEM_STATUS_PATH) && containerRequest.getMethod().equals("GET")) {
            isAuthenticationBypass = true;
        }

        return isAuthenticationBypass;
    }

    /**
     * Returns the resource path and ensures the path begins with a '/'
     */
    private String getPath() {
        String path = uriInfo.getPath();
        // UriInfo.getPath() is relative to the base URI and may lack the leading slash, e.g.
        // v1/authentication becomes /v1/authentication, which the /v\d+ patterns require.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        return path;
    }
}
