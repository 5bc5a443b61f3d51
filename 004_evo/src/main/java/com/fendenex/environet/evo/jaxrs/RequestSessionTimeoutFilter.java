/*
 * Runs on every request to bind the session's user to EvoContext, reject users whose account has
 * expired, and set the session's inactivity timeout. For a regular request the timeout becomes the
 * user's configured value, restarting the inactivity window. For a request carrying the polling
 * header it becomes whatever remained of the current window, so background polling cannot keep an
 * idle session alive. With priority 4 it runs after authentication and locale and before
 * authorization, which reads the same session user.
 */
package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.security.UserPrincipal;
import com.fendenex.environet.evo.system.jaxrs.dto.UserDto;
import com.fendenex.environet.evo.user.svc.UserService;

import java.util.Date;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Adjusts the session timeout on every request to the user's specific max inactivity time. By adjusting the timeout
 * with every request the net effect is that any interaction by the user in Environet will keep their session alive.
 * Complications arise as the act of polling (to check for new alarms for example) will also keep their session alive
 * and therefore the user will never get logged out, even if they are doing no work. As a solution, we look for a
 * specific header 'Environet-Poll' which identifies the request as being from a polling request. We use this indicator
 * to instead adjust the session timeout to whatever was left on their session timeout prior to the poll request. For
 * example, say a user has a 30 minute session timeout configured. If they have not interacted in Environet for
 * 20 minutes, then their session will be set to timeout in 10 minutes unless they perform any more actions.
 * Requests by users whose Niagara user has expired are rejected and their session is invalidated.
 */
@Provider
@Priority(4)
public class RequestSessionTimeoutFilter  implements ContainerRequestFilter {

    @Autowired
    private UserService userService;

    private final static String POLLING_HEADER = "Environet-Poll";

    @Context
    private HttpServletRequest servletRequest;

    @Override
    public void filter(ContainerRequestContext containerRequest) throws WebApplicationException {

        // getSession() with no argument creates a session when none exists.
        UserPrincipal userPrincipal = userService.getUserPrincipalFromSession(servletRequest.getSession());

        if (userPrincipal == null) {
            // clear any user principal left over on this thread
            EvoContext.resetUserPrincipal();
        } else {
            // ensure the current user principal is set for this request
            EvoContext.setUserPrincipal(userPrincipal);

            HttpSession session = servletRequest.getSession();
            if (session != null) {
                UserDto userDto = userPrincipal.getNiagaraUser();

                // reject any requests by a user whose Niagara user has expired
                if (userDto.getExpiration() != null
                        && userDto.getExpiration().getTime() > new Date(0).getTime()
                        && userDto.getExpiration().getTime() < System.currentTimeMillis()) {
                    // An expiration at or before the epoch counts as no expiration, so only a
                    // positive timestamp in the past rejects; e.g. expiration 0 passes, while one
                    // a minute ago aborts with 403.
                    containerRequest.abortWith(Response.status(Response.Status.FORBIDDEN).build());
                    // The session is invalidated as well, so the session is ended and not only
                    // this request refused.
                    session.invalidate();
                } else {
                    // a non-positive value means no timeout is in effect
                    int maxInactiveIntervalSeconds = userService.getMaxInactiveIntervalSeconds(userDto);
                    // Only positive timeouts get the polling adjustment; a non-positive value is
                    // passed through unchanged.
                    if (maxInactiveIntervalSeconds > 0) {
                        // if polling request then do not reset session, but check if user has timed out
                        if (servletRequest.getHeader(POLLING_HEADER) != null) {
                            long lastAccessedTime = session.getLastAccessedTime();
                            long currentTime = System.currentTimeMillis();
                            // Remaining seconds of the current window: the session's current
                            // interval minus whole seconds since last access, e.g. interval 1800
                            // with last access 1200 seconds ago gives 600. It uses the session's
                            // existing interval, not the user's configured one, so polls count the
                            // window down instead of restarting it.
                            int tempMaxInactiveIntervalSeconds = session.getMaxInactiveInterval() - (int) ((currentTime - lastAccessedTime) / 1000);
                            // A result of zero or less is clamped to 1 second, because a
                            // non-positive interval would mean no timeout; the session then
                            // expires almost at once.
                            maxInactiveIntervalSeconds = tempMaxInactiveIntervalSeconds <= 0 ? 1 : tempMaxInactiveIntervalSeconds;
                        }
                    }

                    // set the session timeout
                    session.setMaxInactiveInterval(maxInactiveIntervalSeconds);
                }
            }
        }
    }
}
