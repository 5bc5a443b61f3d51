// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.util;

import java.util.UUID;

import javax.baja.sys.BValue;
import javax.baja.sys.Context;

/** A universally unique id; make() rejects text that is not a UUID. */
public final class BUuid extends BValue {
    public static final BUuid NULL = new BUuid(new UUID(0L, 0L));

    private final UUID uuid;

    private BUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public static BUuid make(String text) {
        return new BUuid(UUID.fromString(text.trim()));
    }

    @Override
    public String toString(Context cx) {
        return uuid.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BUuid && ((BUuid) o).uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return uuid.toString();
    }
}
