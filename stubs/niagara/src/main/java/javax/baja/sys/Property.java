// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.sys;

/**
 * A slot holding a value. Frozen properties are static fields made by newProperty; dynamic ones are
 * made by BComponent.add. Properties compare by identity. Flags and facets are accepted but not kept:
 * nothing reads them.
 */
public final class Property extends Slot {
    private final BValue defaultValue;
    private final boolean dynamic;

    Property(String name, BValue defaultValue, boolean dynamic) {
        super(name);
        this.defaultValue = defaultValue;
        this.dynamic = dynamic;
    }

    BValue getDefaultValue() {
        return defaultValue;
    }

    boolean isDynamic() {
        return dynamic;
    }
}
