// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.sys;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/** An immutable map of named values, used as slot metadata, alarm data and as a Context. */
public final class BFacets extends BValue implements Context {
    public static final BFacets NULL = new BFacets(Collections.emptyMap());

    private final Map<String, BObject> map;

    private BFacets(Map<String, BObject> map) {
        this.map = map;
    }

    public static BFacets make(String key, int value) {
        return make(key, BInteger.make(value));
    }

    public static BFacets make(String key, String value) {
        return make(key, BString.make(value));
    }

    public static BFacets make(String key, BObject value) {
        Map<String, BObject> m = new LinkedHashMap<>();
        m.put(key, value);
        return new BFacets(Collections.unmodifiableMap(m));
    }

    /** Both sets of facets; on a key in both, the second wins. */
    public static BFacets make(BFacets first, BFacets second) {
        Map<String, BObject> m = new LinkedHashMap<>();
        if (first != null) {
            m.putAll(first.map);
        }
        if (second != null) {
            m.putAll(second.map);
        }
        return new BFacets(Collections.unmodifiableMap(m));
    }

    public BObject get(String key) {
        return map.get(key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BFacets && ((BFacets) o).map.equals(map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return map.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(","));
    }
}
