/*
 * Static logging helpers that prefix every message with its request number through one Log4j
 * logger, e.g. requestId 42 and message done log Request #42: done. Debug and info check the level
 * first, so formatting is skipped when that level is off. Warning and fatal format every time and
 * leave filtering to Log4j.
 */
package com.fendenex.environet.evo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NiagaraLogger {
  private static Logger logger = LogManager.getLogger(NiagaraLogger.class.getName());

  public static void debug(long requestId, String message) {
    if (logger.isDebugEnabled()) {
      logger.debug(formatLog(requestId, message));
    }
  }

  public static void info(long requestId, String message) {
    if (logger.isInfoEnabled()) {
      logger.info(formatLog(requestId, message));
    }
  }

  public static void warning(long requestId, String message) {
    logger.warn(formatLog(requestId, message));
  }

  public static void warning(long requestId, String message, Throwable throwable) {
    logger.warn(formatLog(requestId, message), throwable);
  }

  public static void fatal(long requestId, String message) {
    logger.fatal(formatLog(requestId, message));
  }

  public static void fatal(long requestId, String message, Throwable throwable) {
    logger.fatal(formatLog(requestId, message), throwable);
  }

  private static String formatLog(long requestId, String message) {
    return String.format("Request #%d: %s", requestId, message);
  }
}
