package com.fendenex.environet.evo.admin.jmx;

/**
 * MBean interface for global app config settings.
 */
public interface EvoConfigurationMBean {

  /**
   * @return isJobManagerEnabled
   */
  public boolean isJobManagerEnabled();

  /**
   * @param isJobManagerEnabled
   */
  public void setJobManagerEnabled(boolean isJobManagerEnabled);

  /**
   * @return jobManagerThreadCount
   */
  public int getJobManagerThreadCount();

  /**
   * @param jobManagerThreadCount
   */
  public void setJobManagerThreadCount(int jobManagerThreadCount);

  /**
   * @return jobManagerShutdownTimeout
   */
  public int getJobManagerShutdownTimeout();

  /**
   * @param jobManagerShutdownTimeout
   */
  public void setJobManagerShutdownTimeout(int jobManagerShutdownTimeout);

}
