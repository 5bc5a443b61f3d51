/*
 * Ties the immediate job manager to the web context lifecycle. Startup logs and delegates to
 * ImmediateJobManagerInitializer.initialize, and context destruction calls shutdown on the
 * instance returned by ImmediateJobManager.getInstance.
 */
package com.fendenex.environet.evo;

import com.fendenex.environet.evo.immediatejobbatch.svc.ImmediateJobManager;
import com.fendenex.environet.evo.immediatejobbatch.svc.ImmediateJobManagerInitializer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ImmediateJobManagerListener implements ServletContextListener {

    public void contextInitialized(ServletContextEvent servletContextEvent) {
        EvoLogger.info("Initializing " + this.getClass().getName());
        ImmediateJobManagerInitializer.initialize();
    }

    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        ImmediateJobManager.getInstance().shutdown();
    }
}
