/*
 * Decides, after authentication, whether the signed-in user may perform the requested method on
 * the requested path, and throws NotAuthorizedException otherwise. The user comes from the HTTP
 * session via UserService; when there is no user, or the path is the authentication resource,
 * nothing is checked here. Tenants are refused everything. For other users, reads pass, while PUT,
 * POST, DELETE and PATCH go through an ordered chain: backup and restart flags refuse first, then
 * read-write users and a few narrow exceptions are allowed. With priority 5 it runs after the
 * authentication, locale and session timeout filters.
 */
package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.facilities.svc.StationService;
import com.fendenex.environet.evo.security.UserPrincipal;
import com.fendenex.environet.evo.system.jaxrs.dto.UserDto;
import com.fendenex.environet.evo.system.svc.BackupService;
import com.fendenex.environet.evo.user.svc.UserService;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Enforces access control to requests based on the user's permission. Tenant users are denied all access except
 * for authentication.
 */
@Provider
@Priority(5)
public class RequestAuthorizationFilter implements ContainerRequestFilter {

    @Autowired
    private UserService userService;

    @Context
    private HttpServletRequest servletRequest;

    @Override
    public void filter(ContainerRequestContext containerRequest) throws WebApplicationException {
        String path = containerRequest.getUriInfo().getPath();
        String requestMethod = containerRequest.getMethod();
        UserPrincipal userPrincipal = userService.getUserPrincipalFromSession(servletRequest.getSession());
        boolean hasPermission = false;
        // Drops the version prefix so the startsWith checks work on the resource name, e.g.
        // v2/alarms/7 becomes alarms/7; the pattern has no leading slash, matching the relative
        // form returned by getPath.
        path = path.replaceFirst("^v\\d+/", "");

        // This filter only restricts users it finds in the session; requests without one are
        // handled by the authentication filter, which runs earlier.
        if (userPrincipal != null && !path.startsWith("authentication")) {
            UserDto userDto = userPrincipal.getNiagaraUser();
            // default is allow all access
            hasPermission = true;

            // TENANT users are not allowed any access except for authentication
            if (userService.isTenant(userDto)) {
                hasPermission = false;
            }
            // write requests need further checks
            else if ("PUT".equalsIgnoreCase(requestMethod) || "POST".equalsIgnoreCase(requestMethod)
                    || "DELETE".equalsIgnoreCase(requestMethod) || "PATCH".equalsIgnoreCase(requestMethod)) {
                // default is reject all other requests
                hasPermission = false;
                // check for no write access due to system backup
                if (BackupService.IS_BACKUP_IN_PROGRESS && !path.startsWith("job-batch")
                        && "PUT".equalsIgnoreCase(requestMethod)) {
                    // Only PUT is blocked during a backup, and job-batch paths are exempt; POST,
                    // DELETE and PATCH continue to the later branches.
                    EvoLogger.warning(
                            "Preventing request during system backup '" + requestMethod + " " + containerRequest.getUriInfo().getPath()
                                    + "'");
                } else if (StationService.IS_RESTART_IN_PROGRESS) {
                    // Any write method is refused while a restart is flagged, whatever the user's
                    // permission, because this branch precedes the read-write check.
                    EvoLogger.warning(
                            "Preventing write to system while restart is in progress '" + requestMethod + " " + containerRequest.getUriInfo().getPath()
                                    + "'");
                } else if (userService.isReadWrite(userDto)) {
                    hasPermission = true;
                    // acknowledge alarms
                } else if (path.startsWith("alarms") && "PUT".equalsIgnoreCase(requestMethod) && userService.isReadAck(userDto)) {
                    // A read-ack user may PUT under alarms only; any other write by such a user
                    // falls through to rejection.
                    hasPermission = true;
                    // user maint
                } else if (path.startsWith("users") && "PUT".equalsIgnoreCase(requestMethod)) {
                    // Accepted for every non-tenant user regardless of permission level.
                    hasPermission = true;
                    // allow saving cached query filters
                } else if (path.startsWith("cached-query-filter") && "POST".equalsIgnoreCase(requestMethod)) {
                    hasPermission = true;
                } else if ((path.startsWith("reports/preview") || path.startsWith("reportlets/preview")) && "POST".equalsIgnoreCase(requestMethod)) {
                    // Report and reportlet previews are POSTs that any non-tenant user may send.
                    hasPermission = true;
                } 
            }

            if (!hasPermission) {
                // The permission may be unset, so the log shows <not set> instead of failing on
                // null.
                String permission = userDto.getUserPermission() != null ? userDto.getUserPermission().name() : "<not set>";
                EvoLogger.warning("User '" + userPrincipal.getName() + "' with permission '" + permission + "' does not have "
                        + "permission for the request '" + requestMethod + " " + containerRequest.getUriInfo().getPath() + "'");
                // The exception carries a message key chosen by UserService for this user, not
                // literal text.
                throw new NotAuthorizedException(userService.getPermissionDeniedMessageKey(userDto));
            }
        }
    }
}
