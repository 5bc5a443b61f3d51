// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.sys;

/** Forward-only iteration: next() moves to the following item, get() returns it. */
public interface Cursor {
    boolean next();

    Object get();
}
