/*
 * Starts the scheduler at application startup by getting SchedulerInitializer from the Spring root
 * web context and calling initialize. At shutdown it stops the scheduler through the Scheduler
 * singleton. The root context must already exist when this listener runs, or the getBean call
 * throws.
 */
package com.fendenex.environet.evo;

import com.fendenex.environet.evo.scheduling.svc.Scheduler;
import com.fendenex.environet.evo.scheduling.svc.SchedulerInitializer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Scheduler Listener
 *
 */
public class SchedulerListener implements ServletContextListener {

  @Override
  public void contextInitialized(ServletContextEvent sce) {
    EvoLogger.info("Initializing " + this.getClass().getName());
    ApplicationContext applicationContext =
        WebApplicationContextUtils.getWebApplicationContext(sce.getServletContext());
    SchedulerInitializer schedulerInitializer =
        applicationContext.getBean(SchedulerInitializer.class);
    schedulerInitializer.initialize();
  }

  @Override
  public void contextDestroyed(ServletContextEvent sce) {
    Scheduler.getInstance().shutdown();
  }
}
