/*
 * Exposes login, logout and current-user lookup on top of the servlet container's authentication,
 * under a versioned /authentication path. Login first logs out any current user through
 * UserService, makes sure a session exists, authenticates with request.login, registers the
 * session and, when the principal is a UserPrincipal, updates the session data. Logout calls the
 * same UserService logout. Login failures come back as status codes, not exceptions.
 */
package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.security.UserPrincipal;
import com.fendenex.environet.evo.system.jaxrs.dto.UserDto;
import com.fendenex.environet.evo.user.svc.UserService;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.springframework.stereotype.Controller;

/**
 * Resource class for the /authentication URI.
 */
@Controller
@Path("/{v: v\\d+}/authentication")
public class AuthenticationResource
{
  private final UserService userService;

  /**
   * Looks up the UserDto for the currently logged in user.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public UserDto getCurrentUser(@Context HttpServletRequest request)
  {
    // Returns null, not an error, when nobody is logged in or the principal is of another type.
    UserDto userDto = null;

    if (request.getUserPrincipal() != null && request.getUserPrincipal() instanceof UserPrincipal)
    {
      userDto = ((UserPrincipal) request.getUserPrincipal()).getNiagaraUser();
    }

    return userDto;
  }

  @POST
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  public Response login(@FormParam("username") String username, @FormParam("password") String password, @Context HttpServletRequest request)
  {
    // Stays false unless authentication succeeds and yields a UserPrincipal. A successful login
    // with a different principal type still answers 401.
    boolean authorized = false;

    // Log out any current user before logging in again.
    try
    {
      userService.logoutUser(request);

      // Create a session if one doesn't already exist
      request.getSession(true);

      // Throws ServletException if the user cannot authenticate
      request.login(username, password);

      // The session is registered with UserService even if the principal later turns out not to be
      // a UserPrincipal.
      HttpSession session = request.getSession();
      userService.addSessionToMap(session);

      if (request.getUserPrincipal() != null && request.getUserPrincipal() instanceof UserPrincipal)
      {
        authorized = true;

        userService.updateUserSessionData(request);
      }
    }
    catch (ServletException e)
    {
      // Unauthorized
    }

    // Answers 204 No Content on success and 401 otherwise, with an empty body either way.
    if (authorized)
    {
      return Response.noContent().build();
    }
    else
    {
      return Response.status(Status.UNAUTHORIZED).build();
    }
  }

  /**
   * Logout the currently logged in user
   */
  @DELETE
  public Response logout(@Context HttpServletRequest request)
  {
    // Answers 204 once logoutUser returns, without checking whether anyone was logged in.
    userService.logoutUser(request);

    return Response.noContent().build();
  }

  // =============================================================
  // Creation Methods
  // =============================================================

  public AuthenticationResource(UserService userService)
  {
    this.userService = userService;
  }

}
