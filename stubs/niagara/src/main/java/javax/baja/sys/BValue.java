// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.sys;

/** An object that can be a slot value. Simple values are immutable, so their copy is themselves. */
public abstract class BValue extends BObject {
    public BValue newCopy() {
        return this;
    }
}
