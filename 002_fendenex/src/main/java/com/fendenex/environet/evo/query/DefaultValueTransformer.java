/*
 * Passes a value through unchanged as a one-element list and accepts only a null remaining path;
 * QueryFieldService treats fields naming it as having no transformer.
 */
package com.fendenex.environet.evo.query;

import java.util.ArrayList;
import java.util.List;

public class DefaultValueTransformer implements ValueTransformer
{

	@Override
	public List<Object> transformValue(Object value, Object container, String fieldPath, Operation operation) {

		List<Object> objects = new ArrayList<Object>();
		objects.add(value);
		return objects;
	}

	@Override
	public boolean validatePath(String path, Class<?> type) {
		
		return (path == null);
	}

}
