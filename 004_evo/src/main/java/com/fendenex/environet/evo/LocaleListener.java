package com.fendenex.environet.evo;

import com.fendenex.environet.evo.locale.svc.LocaleService;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * This class is run at tomcat application context startup and initializes the
 * locale service.
 *
 */
public class LocaleListener implements ServletContextListener {

  @Override
  public void contextInitialized(ServletContextEvent sce) {
    EvoLogger.info("Initializing " + this.getClass().getName());

    try {
      LocaleService.initialize();
    } catch (Exception e) {
      // The error is logged before rethrowing, so the cause shows in the application log while
      // startup still fails.
      EvoLogger.severe(e.getMessage(), e);
      throw e;
    }

    // sanity check to ensure that the locale directory is set
    EvoLogger.info("Locale dir is set to: " + LocaleService.getLocaleDir());
  }

  @Override
  public void contextDestroyed(ServletContextEvent sce) {
    // noop
  }
}
