// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.sys;

/** A named member of a type: a property, an action or a topic. Frozen slots get their name from their field. */
public abstract class Slot {
    private volatile String name;

    Slot(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    void nameIfUnnamed(String fieldName) {
        if (name == null) {
            name = fieldName;
        }
    }

    @Override
    public String toString() {
        return String.valueOf(name);
    }
}
