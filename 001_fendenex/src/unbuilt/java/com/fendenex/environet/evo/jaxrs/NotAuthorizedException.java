/*
 * An unchecked exception that NotAuthorizedExceptionMapper, in this package, turns into a logged
 * plain-text 409 Conflict response.
 */
package com.fendenex.environet.evo.jaxrs;

public class NotAuthorizedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotAuthorizedException() {
        super();
    }

    public NotAuthorizedException(String message) {
        super(message);
    }

    public NotAuthorizedException(String message, Throwable cause) {
        super(message, cause);
    }

}
