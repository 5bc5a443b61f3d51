// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.sys;

/** Marks a component whose value is numeric. */
public interface BINumeric extends BInterface {
}
