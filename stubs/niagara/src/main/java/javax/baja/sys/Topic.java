// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.sys;

/** A slot that fires events along the links whose source slot it is. */
public final class Topic extends Slot {
    Topic() {
        super(null);
    }
}
