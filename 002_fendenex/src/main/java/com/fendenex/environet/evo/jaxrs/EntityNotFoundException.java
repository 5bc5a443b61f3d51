/*
 * An unchecked exception that carries only a message, so callers can throw it without declaring
 * it, and the text is read back through getMessage().
 */
package com.fendenex.environet.evo.jaxrs;

/**
 * Exception thrown if an entity asked for does not exist, which results in a 404
 */
public class EntityNotFoundException extends RuntimeException {

	/** Serialization version */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            English message naming the entity that was not found
	 */
	public EntityNotFoundException(final String message) {
		super(message);
	}

}
