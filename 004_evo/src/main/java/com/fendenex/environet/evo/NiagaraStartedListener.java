/*
 * Holds up application startup until the Niagara server answers, after handing the Spring context
 * to EnvironetLoginModule. Each probe waits up to five seconds and each failure is followed by a
 * ten-second sleep, with no limit on attempts. An interrupt during the sleep ends the wait, and
 * startup continues without the server having been verified.
 */
package com.fendenex.environet.evo;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.security.EnvironetLoginModule;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Waits until the Niagara server responds, retrying until it does or the wait is interrupted.
 * This class is run at Tomcat application context startup.
 */
public class NiagaraStartedListener implements ServletContextListener {

  @Override
  public void contextInitialized(ServletContextEvent sce) {
    EvoLogger.info("Initializing " + this.getClass().getName());
    int timeoutMillis = 5000; // 5 seconds.
    int retryWaitTime = 10; // 10 seconds.
    ApplicationContext applicationContext =
        WebApplicationContextUtils.getWebApplicationContext(sce.getServletContext());
    NiagaraClient niagaraClient = applicationContext.getBean(NiagaraClient.class);
    // Done before the wait loop, so the login module gets the context whether or not the server is
    // reachable yet.
    EnvironetLoginModule.setApplicationContext(applicationContext);
    EvoLogger.info(
        String.format("Verifying Niagara server '%s' is running.", niagaraClient.getNiagaraServerUrl()));
    while (!niagaraClient.isRunning(timeoutMillis)) {
      EvoLogger.warning(
          String.format(
              "Niagara server '%s' is not responding. Retrying in %d seconds.",
              niagaraClient.getNiagaraServerUrl(), retryWaitTime));
      try {
        // retryWaitTime is in seconds; multiplying by 1000 gives the 10000 milliseconds that
        // Thread.sleep expects.
        Thread.sleep(retryWaitTime * 1000);
      } catch (InterruptedException ie) {
        EvoLogger.warning(String.format("'%s' interrupted.", this.getClass().getName()));
        // Leaving the loop here ends the wait, and startup carries on as if the check had
        // finished.
        break;
      }
    }
  }

  @Override
  public void contextDestroyed(ServletContextEvent sce) {
    // NOOP
  }
}
