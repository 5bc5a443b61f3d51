// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.sys;

public class TypeNotFoundException extends RuntimeException {
    public TypeNotFoundException(String message) {
        super(message);
    }
}
