// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.history;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The station's history service ("history:HistoryService"): the station's histories by id, kept in
 * memory while the station runs. The history extensions of the points write their records here.
 */
public class BHistoryService extends BComponent {
    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BHistoryService.class);

    /**
     * Histories live only in this map, so they are gone once the station stops, unlike Niagara,
     * whose history database keeps them on disk.
     */
    private final Map<String, BHistory> histories = new LinkedHashMap<>();

    public BHistory getHistory(String id) {
        synchronized (histories) {
            return histories.get(id);
        }
    }

    /** The histories in the order they were made. */
    public BHistory[] getHistories() {
        synchronized (histories) {
            return histories.values().toArray(new BHistory[0]);
        }
    }

    /** The history with the id; one is made, empty, for the source when the station has none. */
    public BHistory makeHistory(String id, BComponent source, int capacity, boolean unlimitedCapacity) {
        synchronized (histories) {
            BHistory history = histories.get(id);
            if (history == null) {
                history = new BHistory(id, source, capacity, unlimitedCapacity);
                histories.put(id, history);
            } else {
                history.setSource(source);
                history.setCapacity(capacity, unlimitedCapacity);
            }
            return history;
        }
    }

    /** Removes the history and its records; false when there is none. */
    public boolean deleteHistory(String id) {
        synchronized (histories) {
            return histories.remove(id) != null;
        }
    }
}
