/*
 * Starts immediate job processing at application startup by getting ImmediateJobManagerInitializer
 * from the Spring root web context and calling initialize. At shutdown it stops processing through
 * the ImmediateJobManager singleton. Startup needs the root context to exist already, because a
 * null context from getWebApplicationContext makes the getBean call throw.
 */
package com.fendenex.environet.evo;

import com.fendenex.environet.evo.immediatejobbatch.svc.ImmediateJobManager;
import com.fendenex.environet.evo.immediatejobbatch.svc.ImmediateJobManagerInitializer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Immediate Job Manager Listener
 *
 */
public class ImmediateJobManagerListener implements ServletContextListener {

  @Override
  public void contextInitialized(ServletContextEvent sce) {
    EvoLogger.info("Initializing " + this.getClass().getName());
    ApplicationContext applicationContext =
        WebApplicationContextUtils.getWebApplicationContext(sce.getServletContext());
    ImmediateJobManagerInitializer immediateJobManagerInitializer =
        applicationContext.getBean(ImmediateJobManagerInitializer.class);
    immediateJobManagerInitializer.initialize();
  }

  @Override
  public void contextDestroyed(ServletContextEvent sce) {
    ImmediateJobManager.getInstance().shutdown();
  }
}
