// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.sys;

import java.util.Arrays;

/** The tags of a dynamic enum; ordinal i has tag i. */
public final class BEnumRange extends BValue {
    public static final BEnumRange DEFAULT = new BEnumRange(new String[0]);

    private final String[] tags;

    private BEnumRange(String[] tags) {
        this.tags = tags;
    }

    /** A range with the given tag at each given ordinal; ordinals left out have no tag. */
    public static BEnumRange make(int[] ordinals, String[] tags) {
        int size = 0;
        for (int ordinal : ordinals) {
            size = Math.max(size, ordinal + 1);
        }
        String[] byOrdinal = new String[size];
        for (int i = 0; i < ordinals.length; i++) {
            byOrdinal[ordinals[i]] = tags[i];
        }
        return new BEnumRange(byOrdinal);
    }

    /** The tag of the ordinal, or the ordinal as text when the range has none. */
    public String getTag(int ordinal) {
        return ordinal >= 0 && ordinal < tags.length && tags[ordinal] != null ? tags[ordinal] : String.valueOf(ordinal);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BEnumRange && Arrays.equals(((BEnumRange) o).tags, tags);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(tags);
    }

    @Override
    public String toString() {
        return String.join(",", tags);
    }
}
