// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.collection;

public interface Column {
    String getName();
}
