/*
 * Starts the job manager through JobManagerInitializer.initialize after logging when the web
 * context starts, and calls shutdown on JobManager.getInstance() when the context is destroyed.
 */
package com.fendenex.environet.evo;

import com.fendenex.environet.evo.jobbatch.svc.JobManager;
import com.fendenex.environet.evo.jobbatch.svc.JobManagerInitializer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class JobManagerListener implements ServletContextListener {

    public void contextInitialized(ServletContextEvent servletContextEvent) {
        EvoLogger.info("Initializing " + this.getClass().getName());
        JobManagerInitializer.initialize();
    }

    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        JobManager.getInstance().shutdown();
    }
}
