// Stand-in of the station API, written for this project.
package javax.baja.license;

/** A licence the station does not accept. */
public class LicenseException extends Exception {
    public LicenseException(String message) {
        super(message);
    }
}
