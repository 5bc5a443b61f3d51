// Stand-in of the station API, written for this project.
package javax.baja.log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The station's console: the messages its logs write, oldest first. install() adds a handler to
 * the root java.util.logging logger that keeps, in memory, the last MAX_RECORDS messages logged
 * anywhere in the station.
 */
public final class ConsoleLog {
    public static final int MAX_RECORDS = 1000;

    private static final Deque<Record> RECORDS = new ArrayDeque<>();
    private static long lastId;
    private static Handler handler;

    private ConsoleLog() {
    }

    public static synchronized void install() {
        if (handler != null) {
            return;
        }
        SimpleFormatter formatter = new SimpleFormatter();
        handler = new Handler() {
            @Override
            public void publish(LogRecord logRecord) {
                if (!isLoggable(logRecord)) {
                    return;
                }
                String message = formatter.formatMessage(logRecord);
                if (logRecord.getThrown() != null) {
                    message += " " + logRecord.getThrown();
                }
                add(logRecord.getMillis(), logRecord.getLoggerName(), severity(logRecord.getLevel()), message);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger.getLogger("").addHandler(handler);
    }

    /** The station's severities: 0 trace, 1 message, 2 warning, 3 error. */
    private static int severity(Level level) {
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) {
            return 3;
        }
        if (value >= Level.WARNING.intValue()) {
            return 2;
        }
        return value >= Level.INFO.intValue() ? 1 : 0;
    }

    private static synchronized void add(long timestamp, String logName, int severity, String message) {
        RECORDS.addLast(new Record(++lastId, timestamp, logName, severity, message));
        while (RECORDS.size() > MAX_RECORDS) {
            RECORDS.removeFirst();
        }
    }

    public static synchronized List<Record> getRecords() {
        return new ArrayList<>(RECORDS);
    }

    /** @return the number of records removed */
    public static synchronized int remove(Collection<Long> ids) {
        Set<Long> idSet = new HashSet<>(ids);
        int before = RECORDS.size();
        RECORDS.removeIf(record -> idSet.contains(record.getId()));
        return before - RECORDS.size();
    }

    /** One message: when, from which log, how severe. */
    public static final class Record {
        private final long id;
        private final long timestamp;
        private final String logName;
        private final int severity;
        private final String message;

        Record(long id, long timestamp, String logName, int severity, String message) {
            this.id = id;
            this.timestamp = timestamp;
            this.logName = logName;
            this.severity = severity;
            this.message = message;
        }

        public long getId() { return id; }
        public long getTimestamp() { return timestamp; }
        public String getLogName() { return logName; }
        public int getSeverity() { return severity; }
        public String getMessage() { return message; }
    }
}
