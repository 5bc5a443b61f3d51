/*
 * At startup, reads the application version from the web archive's manifest and stores it in the
 * static CURRENT_VERSION. It then passes that version to UpdateService.performUpdates, taken from
 * the Spring root context. The version is set before the updates run, so code that reads
 * CURRENT_VERSION after this listener sees the same value the updates used.
 */
package com.fendenex.environet.evo;

import com.fendenex.environet.evo.svc.UpdateService;

import java.io.InputStream;
import java.util.jar.Manifest;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Determine whether any updates to the application need to be performed.
 *
 */
public class UpdateServiceListener implements ServletContextListener {

  /**
   * Null until contextInitialized runs. It also stays null if the manifest or its
   * Implementation-Version entry cannot be read, and performUpdates then receives null.
   */
  public static String CURRENT_VERSION;

  @Override
  public void contextInitialized(ServletContextEvent sce) {
    EvoLogger.info("Initializing " + this.getClass().getName());
    CURRENT_VERSION = getCurrentVersion(sce);
    WebApplicationContext applicationContext =
        WebApplicationContextUtils.getWebApplicationContext(sce.getServletContext());
    UpdateService updateService = applicationContext.getBean(UpdateService.class);
    updateService.performUpdates(CURRENT_VERSION);
  }

  @Override
  public void contextDestroyed(ServletContextEvent sce) {
    // noop
  }

  /**
   * Any failure, such as a manifest resource that is missing or unreadable, is logged and returns
   * null instead of stopping startup.
   */
  private String getCurrentVersion(ServletContextEvent sce) {
    String currentVersion = null;
    try {
      ServletContext application = sce.getServletContext();
      InputStream inputStream = application.getResourceAsStream("/META-INF/MANIFEST.MF");
      Manifest manifest = new Manifest(inputStream);
      currentVersion = manifest.getMainAttributes().getValue("Implementation-Version");
    } catch (Exception e) {
      EvoLogger.severe("Failed to get manifest.", e);
    }
    return currentVersion;
  }
}
