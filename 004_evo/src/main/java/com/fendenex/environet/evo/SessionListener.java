/*
 * Tells UserService to drop each HTTP session from its tracking map when the container destroys
 * that session. Creating a session needs no action. The Spring context is looked up from the
 * session's servlet context on every call instead of being kept in a field.
 */
package com.fendenex.environet.evo;

import com.fendenex.environet.evo.user.svc.UserService;

import javax.servlet.annotation.WebListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/** Destroy session event listener */
@WebListener
public class SessionListener implements HttpSessionListener {

  @Override
  public void sessionCreated(HttpSessionEvent se) {
    // NOOP
  }

  @Override
  public void sessionDestroyed(HttpSessionEvent se) {
    // Get the Spring application context
    ApplicationContext applicationContext =
        WebApplicationContextUtils.getWebApplicationContext(se.getSession().getServletContext());

    // Remove this session from the tracking map
    UserService userService = applicationContext.getBean(UserService.class);
    // Passes the session object itself, so UserService matches sessions by however its map
    // identifies them.
    userService.removeSessionFromMap(se.getSession());
  }
}
