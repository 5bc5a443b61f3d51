// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.naming;

import java.util.Arrays;

import javax.baja.sys.BValue;

/** An ordered list of ORDs; encodeToString joins them with newlines. */
public final class BOrdList extends BValue {
    public static final BOrdList NULL = new BOrdList(new BOrd[0]);

    private final BOrd[] ords;

    private BOrdList(BOrd[] ords) {
        this.ords = ords;
    }

    public static BOrdList make(BOrd[] ords) {
        return ords.length == 0 ? NULL : new BOrdList(ords.clone());
    }

    public int size() {
        return ords.length;
    }

    public BOrd get(int index) {
        return ords[index];
    }

    public String encodeToString() {
        StringBuilder sb = new StringBuilder();
        for (BOrd ord : ords) {
            sb.append(sb.length() == 0 ? "" : "\n").append(ord);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BOrdList && Arrays.equals(((BOrdList) o).ords, ords);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(ords);
    }

    @Override
    public String toString() {
        return encodeToString();
    }
}
