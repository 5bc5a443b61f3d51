package com.fendenex.environet.evo.jaxrs;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.WebApplicationException;

/**
 * Class used to map between custom exceptions thrown in the resources and http error codes used in the responses.
 */
public class ResponseExceptionMapper {

	/** Map of mapped exceptions */
	private static Map<Class<? extends RuntimeException>, Integer> mappedExceptions = new HashMap<Class<? extends RuntimeException>, Integer>();

	/** Map of mapped codes */
	private static Map<Integer, Class<? extends RuntimeException>> mappedStatuses = new HashMap<Integer, Class<? extends RuntimeException>>();

	/*
	 * Initialize the maps.
	 */
	static {
		// The mapping is one-to-one, so a second exception for a used status is ignored and the
		// first registration wins.
		registerException(InvalidParameterException.class, 409);
		registerException(EntityNotFoundException.class, 404);
	}

	/**
	 * Gets the exception class that is mapped to a given status code.
	 *
	 * @param status
	 * 			Status code
	 *
	 * @return class
	 * 			Exception class mapped to status code
	 */
	public static Class<? extends RuntimeException> getExceptionClass(int status) {
		// An unmapped status gives null, not a default exception.
		if(mappedStatuses.containsKey(Integer.valueOf(status))) {
			return mappedStatuses.get(Integer.valueOf(status));
		}

		return null;
	}

	/**
	 * Gets the status code that is mapped to a given exception class
	 *
	 * @param exceptionClass
	 * 			Exception class
	 *
	 * @return status
	 * 			Status that the exception maps out to
	 */
	public static Integer getStatus(Class<? extends RuntimeException> exceptionClass) {
		// Exact class match only; a subclass of a registered exception maps to null.
		if(mappedExceptions.containsKey(exceptionClass)) {
			return mappedExceptions.get(exceptionClass);
		}

		return null;
	}

	/**
	 * Map a specific exception to a http status code
	 *
	 * @param exceptionClass
	 * 			Throwable exception class
	 *
	 * @param status
	 * 			Status code to be mapped to
	 */
	private static void registerException(Class<? extends RuntimeException> exceptionClass, int status) {
		// Both maps are only written during class initialization, since this method is private and
		// called only from the static block, so reads need no locking.
		if(WebApplicationException.class.equals(exceptionClass) || mappedExceptions.containsKey(exceptionClass) || mappedStatuses.containsKey(status)) {
			return;
		}

		mappedExceptions.put(exceptionClass, status);
		mappedStatuses.put(status, exceptionClass);
	}
}
