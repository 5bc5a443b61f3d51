// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.sys;

/** Carries the caller's locale and facets; the project passes null or a BFacets. */
public interface Context {
}
