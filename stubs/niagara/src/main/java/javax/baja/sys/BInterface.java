// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.sys;

/** Base of the interfaces that components implement. */
public interface BInterface {
    Type getType();
}
