// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.naming;

/** Unchecked and unrelated to the other ORD exceptions, so callers may catch them together. */
public class InvalidOrdBaseException extends RuntimeException {
    public InvalidOrdBaseException(String message) {
        super(message);
    }
}
