/*
 * JMX bean that keeps no state of its own. Each getter reads and parses a value from the
 * EvoProperties singleton. Each setter writes the new value back as a string, but only when it
 * differs from the current one. Switching the job manager flag also starts or stops the JobManager
 * at once, while thread count and timeout are only stored.
 */
package com.fendenex.environet.evo.admin.jmx;

import com.fendenex.environet.evo.EvoProperties;
import com.fendenex.environet.evo.jobbatch.svc.JobManager;
import com.fendenex.environet.evo.jobbatch.svc.JobManagerInitializer;

/**
 * Properties below 'GeistEvo' so we can expose it.
 */
public class EvoConfiguration implements EvoConfigurationMBean {

  /**
   * Object name the bean is found under; AdminResource queries this exact string.
   */
  public static final String MBEAN_NAME = "GeistEvo:type=EvoConfiguration";

  @Override
  public boolean isJobManagerEnabled() {
    // Boolean.parseBoolean yields false for null or any text other than "true" in any case.
    return Boolean.parseBoolean(EvoProperties.getInstance().getProperty(EvoProperties.Key.JOB_MANAGER_ENABLED));
  }

  @Override
  public void setJobManagerEnabled(boolean isJobManagerEnabled) {
    // Comparing with the stored value first means that setting the same flag twice neither
    // restarts nor shuts down the job manager.
    boolean oldValue = isJobManagerEnabled();
    if (isJobManagerEnabled != oldValue) {
      EvoProperties.getInstance().setProperty(EvoProperties.Key.JOB_MANAGER_ENABLED, String.valueOf(isJobManagerEnabled));
      if (isJobManagerEnabled) {
        // Create a fresh job manager instance and start it up again.
        JobManager.renewInstance();
        JobManagerInitializer.initialize();
      }
      else {
        JobManager.getInstance().shutdown();
      }
    }
  }

  @Override
  public int getJobManagerThreadCount() {
    // Integer.parseInt throws NumberFormatException if the stored text is null or not a whole
    // number.
    return Integer.parseInt(EvoProperties.getInstance().getProperty(EvoProperties.Key.JOB_MANAGER_THREADCOUNT));
  }

  @Override
  public void setJobManagerThreadCount(int jobManagerThreadCount) {
    int oldValue = getJobManagerThreadCount();
    if (jobManagerThreadCount != oldValue) {
      EvoProperties.getInstance().setProperty(EvoProperties.Key.JOB_MANAGER_THREADCOUNT, String.valueOf(jobManagerThreadCount));
    }
  }

  @Override
  public int getJobManagerShutdownTimeout() {
    return Integer.parseInt(EvoProperties.getInstance().getProperty(EvoProperties.Key.JOB_MANAGER_SHUTDOWN_TIMEOUT));
  }

  @Override
  public void setJobManagerShutdownTimeout(int jobManagerShutdownTimeout) {
    int oldValue = getJobManagerShutdownTimeout();
    if (jobManagerShutdownTimeout != oldValue) {
      EvoProperties.getInstance().setProperty(EvoProperties.Key.JOB_MANAGER_SHUTDOWN_TIMEOUT, String.valueOf(jobManagerShutdownTimeout));
    }
  }

}
