/*
 * Wraps one Log4j logger named after this class in static methods: info and warning map to info
 * and warn, severe to error, each with an optional throwable.
 */
package com.fendenex.environet.evo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The web application's log. Severe messages are logged at error level.
 */
public class EvoLogger {
  private static Logger logger = LogManager.getLogger(EvoLogger.class.getName());

  public static void info(String message) {
    logger.info(message);
  }

  public static void warning(String message) {
    logger.warn(message);
  }

  public static void warning(String message, Throwable throwable) {
    logger.warn(message, throwable);
  }

  public static void severe(String message) {
    logger.error(message);
  }

  public static void severe(String message, Throwable throwable) {
    logger.error(message, throwable);
  }
}
