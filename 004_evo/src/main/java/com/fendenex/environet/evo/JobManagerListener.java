/*
 * Starts job processing at application startup by getting JobManagerInitializer from the Spring
 * root web context and calling initialize. At shutdown it stops processing through the JobManager
 * singleton. The root context must already exist when this listener runs, or the getBean call
 * throws.
 */
package com.fendenex.environet.evo;

import com.fendenex.environet.evo.jobbatch.svc.JobManager;
import com.fendenex.environet.evo.jobbatch.svc.JobManagerInitializer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Job Manager Listener
 *
 */
public class JobManagerListener implements ServletContextListener {

  @Override
  public void contextInitialized(ServletContextEvent sce) {
    EvoLogger.info("Initializing " + this.getClass().getName());
    ApplicationContext applicationContext =
        WebApplicationContextUtils.getWebApplicationContext(sce.getServletContext());
    JobManagerInitializer jobManagerInitializer =
        applicationContext.getBean(JobManagerInitializer.class);
    jobManagerInitializer.initialize();
  }

  @Override
  public void contextDestroyed(ServletContextEvent sce) {
    JobManager.getInstance().shutdown();
  }
}
