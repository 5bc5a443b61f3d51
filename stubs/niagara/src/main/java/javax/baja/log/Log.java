// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named log written to java.util.logging. Severities: 0 trace (FINE), 1 message (INFO),
 * 2 warning (WARNING), 3 error (SEVERE).
 */
public final class Log {
    private static final Map<String, Log> LOGS = new ConcurrentHashMap<>();
    private static final Level[] LEVELS = {Level.FINE, Level.INFO, Level.WARNING, Level.SEVERE};

    private final String name;
    private final Logger logger;

    private Log(String name) {
        this.name = name;
        this.logger = Logger.getLogger(name);
    }

    public static Log getLog(String name) {
        return LOGS.computeIfAbsent(name, Log::new);
    }

    public String getLogName() {
        return name;
    }

    /** The lowest severity that is logged, from the logger's effective level. */
    public int getSeverity() {
        Logger l = logger;
        while (l.getLevel() == null && l.getParent() != null) {
            l = l.getParent();
        }
        int level = l.getLevel() == null ? Level.INFO.intValue() : l.getLevel().intValue();
        for (int severity = 0; severity < LEVELS.length; severity++) {
            if (level <= LEVELS[severity].intValue()) {
                return severity;
            }
        }
        return LEVELS.length;
    }

    public boolean isLoggable(int severity) {
        return logger.isLoggable(level(severity));
    }

    public void log(int severity, String message, Throwable t) {
        logger.logp(level(severity), name, null, message, t);
    }

    private static Level level(int severity) {
        return LEVELS[Math.max(0, Math.min(LEVELS.length - 1, severity))];
    }
}
