// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.history;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;

/**
 * A history of the station: its records in time order, one per millisecond, kept in memory. Once
 * it holds its capacity of records, each new record pushes out the oldest, unless its capacity is
 * unlimited.
 */
public final class BHistory extends BObject {
    private final String id;
    private final TreeMap<Long, BHistoryRecord> records = new TreeMap<>();
    private volatile BComponent source;
    private int capacity;
    private boolean unlimitedCapacity;

    BHistory(String id, BComponent source, int capacity, boolean unlimitedCapacity) {
        this.id = id;
        this.source = source;
        this.capacity = capacity;
        this.unlimitedCapacity = unlimitedCapacity;
    }

    /** "/station name/history name". */
    public String getId() {
        return id;
    }

    /** The name of the history within its station: the last part of its id. */
    public String getHistoryName() {
        return id.substring(id.lastIndexOf('/') + 1);
    }

    /** The component whose values the history records, or null once it is gone from the station. */
    public BComponent getSource() {
        return source;
    }

    public void setSource(BComponent source) {
        this.source = source;
    }

    public synchronized int getCapacity() {
        return capacity;
    }

    public synchronized boolean isUnlimitedCapacity() {
        return unlimitedCapacity;
    }

    /** A smaller capacity pushes out the oldest records at once. */
    public synchronized void setCapacity(int capacity, boolean unlimitedCapacity) {
        this.capacity = Math.max(capacity, 0);
        this.unlimitedCapacity = unlimitedCapacity;
        trim();
    }

    /** Adds the record, or replaces the one with the same time. */
    public synchronized void append(BHistoryRecord record) {
        records.put(record.getTimestamp().getMillis(), record);
        trim();
    }

    /** Replaces the record with the given time; false when there is none. */
    public synchronized boolean update(BHistoryRecord record) {
        long time = record.getTimestamp().getMillis();
        if (!records.containsKey(time)) {
            return false;
        }
        records.put(time, record);
        return true;
    }

    public synchronized BHistoryRecord getRecord(BAbsTime timestamp) {
        return records.get(timestamp.getMillis());
    }

    /** The records from start to end, both included; a NULL time leaves that end open. */
    public synchronized List<BHistoryRecord> getRecords(BAbsTime start, BAbsTime end) {
        long from = start == null || start.equals(BAbsTime.NULL) ? Long.MIN_VALUE : start.getMillis();
        long to = end == null || end.equals(BAbsTime.NULL) ? Long.MAX_VALUE : end.getMillis();
        return from > to ? new ArrayList<>() : new ArrayList<>(records.subMap(from, true, to, true).values());
    }

    public synchronized List<BHistoryRecord> getRecords() {
        return new ArrayList<>(records.values());
    }

    public synchronized int getRecordCount() {
        return records.size();
    }

    public synchronized BHistoryRecord getFirstRecord() {
        Map.Entry<Long, BHistoryRecord> first = records.firstEntry();
        return first == null ? null : first.getValue();
    }

    public synchronized BHistoryRecord getLastRecord() {
        Map.Entry<Long, BHistoryRecord> last = records.lastEntry();
        return last == null ? null : last.getValue();
    }

    /** Removes the records that match; returns how many were removed. */
    public synchronized int removeRecords(Predicate<BHistoryRecord> filter) {
        int before = records.size();
        records.values().removeIf(filter);
        return before - records.size();
    }

    private void trim() {
        while (!unlimitedCapacity && records.size() > capacity) {
            records.pollFirstEntry();
        }
    }

    @Override
    public String toString() {
        return id;
    }
}
