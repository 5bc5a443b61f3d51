package com.fendenex.environet;

import javax.baja.log.Log;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStruct;

/**
 * This class provides the logging for all Environet framework loggers.
 *
 */
public class EnvironetLogging
  {
  
  /// Severity Constants \\
  private static final int TRACE = 0; private static final int MESSAGE = 1;
  /**
   * Severities rise with importance; the threshold comparison in coreError relies on this order.
   */
  private static final int WARNING = 2; private static final int ERROR = 3;
  
  /// Log Object Constants \\
  private static Log coreLogObject = Log.getLog("EnvironetCore");
  
  /**
   * Log the message to the given log object.
   * @param logObject
   * @param obj
   * @param severity
   * @param message
   * @param exception
   */
  private static void log(Log logObject, Object obj, int severity, String message, Throwable exception)
    {
    // Checked first so the source string is built only for messages that will be logged.
    if (logObject.isLoggable(severity))
      {
      String logText = generateSource(logObject, obj) + ": " + message;
      logObject.log(severity, logText, exception);
      }
    }


  /**
   * Generate the logging source string for a component or class.
   * @param logObject
   * @param obj
   * @return
   */
  private static String generateSource(Log logObject, Object obj)
    {
    String typeName = null;
    String instanceName = null;
    
    if (obj != null)
      {
      if (obj instanceof BComponent)
        {
        typeName = ((BComponent)obj).getTypeDisplayName(null);
        instanceName = ((BComponent)obj).getName();
        }
      else if (obj instanceof BStruct)
        {
        typeName = ((BStruct)obj).getTypeDisplayName(null);
        instanceName = ((BStruct)obj).getName();
        }
      else if (obj instanceof Class<?>)
        {
        typeName = ((Class<?>)obj).getSimpleName();
        instanceName = null;
        }
      else   //something new, have not experient'd with.
        {
        // Class.toString puts "class " or "interface " before the fully qualified name.
        typeName = obj.getClass().toString();
        instanceName = "object";
        }
      }
    
    // Remove the log name prefix for cleaner logging.
    String logName = logObject.getLogName();
    if (typeName != null)
      {
      // Strips the log name from the front of the type name, so a type named "EnvironetCoreFoo"
      // logs as "Foo".
      if (typeName.startsWith(logName))
        typeName = typeName.substring(logName.length()).trim();
      // An instance name equal to the type name, ignoring case, is dropped: "(Foo(bar))" but
      // "(Foo)". A null obj gives "(null)".
      if (instanceName != null && !instanceName.equalsIgnoreCase(typeName))
        return "(" + typeName + "(" +instanceName +"))";
      else
        return "(" + typeName + ")";
      }
    else
      return "(null)";
    
    
    }

  /**
   * Log a trace statement with Exception to the coreLogObject.
   * @param obj
   * @param message
   * @param exception
   */
  public static void coreTrace(Object obj, String message, Throwable exception)
    { log(coreLogObject, obj, TRACE, message, exception); }

  /**
   * Log a message statement with Exception to the coreLogObject.
   * @param obj
   * @param message
   * @param exception
   */
  public static void coreMessage(Object obj, String message, Throwable exception)
    { log(coreLogObject, obj, MESSAGE, message, exception); }

  /**
   * Log a warning statement with Exception to the coreLogObject.
   * @param obj
   * @param message
   * @param exception
   */
  public static void coreWarning(Object obj, String message, Throwable exception)
    { log(coreLogObject, obj, WARNING, message, exception); }

  /**
   * Log a Error statement with Exception to the coreLogObject.
   * @param obj
   * @param message
   * @param exception
   */
  public static void coreError(Object obj, String message, Throwable exception)
    { log(coreLogObject, obj, ERROR, message, exception); }

  /**
   * Log a Error statement with Exception to the coreLogObject.
   */
  public static void coreError(String message, Throwable t) {
    // This overload adds no source prefix and compares severity directly instead of calling
    // isLoggable.
    if (ERROR >= coreLogObject.getSeverity()) {
    	coreLogObject.log(ERROR, message, t);
    }
  }
  
  /**
   * Log a trace statement to the coreLogObject.
   * @param obj
   * @param message
   */
  public static void coreTrace(Object obj, String message)
    { log(coreLogObject, obj, TRACE, message, null); }

  /**
   * Log a message statement to the coreLogObject.
   * @param obj
   * @param message
   */
  public static void coreMessage(Object obj, String message)
    { log(coreLogObject, obj, MESSAGE, message, null); }

  /**
   * Log a warning statement to the coreLogObject.
   * @param obj
   * @param message
   */
  public static void coreWarning(Object obj, String message)
    { log(coreLogObject, obj, WARNING, message, null); }

  /**
   * Log a Error statement to the coreLogObject.
   * @param obj
   * @param message
   */
  public static void coreError(Object obj, String message)
    { log(coreLogObject, obj, ERROR, message, null); }

  /**
   * Return a flag that indicates if TRACE logging is enabled.
   * @return
   */
  public static boolean isTraceEnabled()
    { return coreLogObject.isLoggable(TRACE); }
  
  ///////////////////////////////////////////////////////////////
  /// LOGGING UTILITIES 
  ///////////////////////////////////////////////////////////////

  /**
   * Return a string representation of the given byte.
   * <br>Bytes below 0x20 are shown as a backslash followed by their decimal value. 
   * @param b
   * @return
   */
  private static String byteRepresentation(byte b) {
    // byte is signed, so 0x80 to 0xFF are negative and also take the escape branch: 0x0A prints as
    // \10 and 0xFF as \-1.
    if (b >= 0x20) {
    	return Character.toString((char)b);
    }
  	return "\\"+b;
  }

  /**
   * Return a string representation of the given array of bytes.
   * @param bytes
   * @return
   */
  public static String dumpBytes(byte[] bytes) {
  	if (bytes != null) {
  		return dumpBytes(bytes, bytes.length);
  	}
    return "";  
  }

  /**
   * Return a string representation of the given array of bytes.
   * @param bytes
   * @param size
   * @return
   */
  public static String dumpBytes(byte[] bytes, int size) {
    // A null array gives an empty string with no quotes, while an empty array gives ''.
    if (bytes == null) {
      return "";
    }
  	StringBuilder sb = new StringBuilder();
  	sb.append('\'');
  	// size must not exceed bytes.length, or the loop throws ArrayIndexOutOfBoundsException. A zero
  	// or negative size gives just the two quotes.
  	for (int i = 0; i < size; i++) {
  		sb.append(EnvironetLogging.byteRepresentation(bytes[i]));
  	}
  	sb.append('\'');
  	return sb.toString();
  }
}
