/*
 * Starts the ImdgClientManager singleton when the web application starts and shuts it down when
 * the application stops, so the client lives exactly as long as the deployment.
 */
package com.fendenex.environet.evo;

import com.fendenex.environet.evo.imdg.ImdgClientManager;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * In-Memory Data Grid Listener
 *
 */
public class ImdgListener implements ServletContextListener {

  @Override
  public void contextInitialized(ServletContextEvent sce) {
    ImdgClientManager.getInstance().startup();
  }

  @Override
  public void contextDestroyed(ServletContextEvent sce) {
    ImdgClientManager.getInstance().shutdown();
  }
}
