// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.sys;

/** A slot that runs the component's public method "do" + capitalised name when invoked. */
public final class Action extends Slot {
    Action() {
        super(null);
    }
}
