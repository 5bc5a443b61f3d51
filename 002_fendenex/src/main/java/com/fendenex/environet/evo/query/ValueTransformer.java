package com.fendenex.environet.evo.query;

import java.util.List;

/**
 * A value generator interface. This interface is used to generate a value for a property of
 * an EVO object which cannot be queried using any of its properties. An example would be a property
 * that is a list of other objects but is needed to be queryable by a property in one of those objects.
 *
 */

public interface ValueTransformer
{
	enum Operation{ORDER, FILTER};
	
	List<Object> transformValue(Object value, Object container, String fieldPath, Operation operation);
	
	/**
	 * Receives the path after the transformer's field, or null when there is none; returning false
	 * rejects the filter name.
	 */
	boolean validatePath(String remainingPath, Class<?> type);
}
