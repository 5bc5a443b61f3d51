// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.sys;

/** A complex value without lifecycle; changes inside it are reported to the component holding it. */
public abstract class BStruct extends BComplex {
}
