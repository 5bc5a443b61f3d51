// Stand-in of the station API, written for this project.
package javax.baja.log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The station's audit log: who changed what in the station, oldest first. Kept in memory, the
 * last MAX_RECORDS records.
 */
public final class AuditLog {
    public static final int MAX_RECORDS = 10000;

    private static final Deque<Record> RECORDS = new ArrayDeque<>();
    private static long lastId;

    private AuditLog() {
    }

    public static synchronized void audit(String userName, String operation, String target) {
        RECORDS.addLast(new Record(++lastId, System.currentTimeMillis(), userName, operation, target));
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

    /** One change: when, by whom, what was done and to what. */
    public static final class Record {
        private final long id;
        private final long timestamp;
        private final String userName;
        private final String operation;
        private final String target;

        Record(long id, long timestamp, String userName, String operation, String target) {
            this.id = id;
            this.timestamp = timestamp;
            this.userName = userName;
            this.operation = operation;
            this.target = target;
        }

        public long getId() { return id; }
        public long getTimestamp() { return timestamp; }
        public String getUserName() { return userName; }
        public String getOperation() { return operation; }
        public String getTarget() { return target; }
    }
}
