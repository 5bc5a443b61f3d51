// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.alarm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.baja.naming.BOrdList;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.util.BUuid;

/** The station's alarm records, kept in memory in the order they were first written. */
public class BAlarmDatabase extends BObject {
    /**
     * Records live only in this map, so they are gone when the JVM exits, unlike the station's
     * real alarm database, which keeps them on disk across restarts.
     */
    private final Map<BUuid, BAlarmRecord> records = new LinkedHashMap<>();

    public AlarmDbConnection getDbConnection(Context cx) {
        return new Connection();
    }

    private final class Connection implements AlarmDbConnection {
        @Override
        public BAlarmRecord getRecord(BUuid uuid) {
            synchronized (records) {
                BAlarmRecord r = records.get(uuid);
                return r == null ? null : (BAlarmRecord) r.newCopy();
            }
        }

        @Override
        public Cursor scan() {
            return select(r -> true);
        }

        @Override
        public Cursor getAlarmsForSource(BOrdList source) {
            return select(r -> r.getSource().equals(source));
        }

        private Cursor select(Predicate<BAlarmRecord> filter) {
            List<BAlarmRecord> found = new ArrayList<>();
            synchronized (records) {
                for (BAlarmRecord r : records.values()) {
                    if (filter.test(r)) {
                        found.add((BAlarmRecord) r.newCopy());
                    }
                }
            }
            Iterator<BAlarmRecord> it = found.iterator();
            return new Cursor() {
                private BAlarmRecord current;

                @Override
                public boolean next() {
                    current = it.hasNext() ? it.next() : null;
                    return current != null;
                }

                @Override
                public Object get() {
                    return current;
                }
            };
        }

        @Override
        public void append(BAlarmRecord record) {
            update(record);
        }

        @Override
        public void update(BAlarmRecord record) {
            synchronized (records) {
                records.put(record.getUuid(), (BAlarmRecord) record.newCopy());
            }
        }

        @Override
        public void clearRecord(BUuid uuid, Context cx) {
            synchronized (records) {
                records.remove(uuid);
            }
        }

        @Override
        public void close() {
        }
    }
}
