// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.sys;

/** Slot flags. */
public final class Flags {
    public static final int READONLY = 1;

    private Flags() {
    }
}
