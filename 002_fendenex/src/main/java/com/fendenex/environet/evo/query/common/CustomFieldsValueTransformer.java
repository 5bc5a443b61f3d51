/*
 * Looks up one custom field in a string map, using the path remainder after the field as the key;
 * the operation is ignored.
 */
package com.fendenex.environet.evo.query.common;

import com.fendenex.environet.evo.query.ValueTransformer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomFieldsValueTransformer implements ValueTransformer {

	@Override
	@SuppressWarnings("unchecked")
	public List<Object> transformValue(Object customFieldMap, Object dto, String remainingPath, Operation operation) {
		List<Object> values = new ArrayList<>();
		// A null map yields an empty list, while a missing key yields one empty string rather than
		// nothing.
		if (customFieldMap != null) {
			if (customFieldMap instanceof Map) {
				Map<String, String> map = (Map<String, String>) customFieldMap;
				values.add(map.getOrDefault(remainingPath, ""));
			} else {
				throw new RuntimeException("The CustomFieldsValueTransformer was not provided a list of Map<String, String>");
			}
		}

		return values;
	}

	@Override
	public boolean validatePath(String remainingPath, Class<?> fieldType) {
		// The key comes from the path, so a path ending at the field itself is rejected.
		return remainingPath != null;
	}
}
