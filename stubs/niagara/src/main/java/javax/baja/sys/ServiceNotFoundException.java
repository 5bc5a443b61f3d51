// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.sys;

public class ServiceNotFoundException extends RuntimeException {
    public ServiceNotFoundException(String message) {
        super(message);
    }
}
