/*
 * Ranks alert states for ORDER operations and passes values through unchanged for any other
 * operation, returning exactly one value each time.
 */
package com.fendenex.environet.evo.query.common;

import com.fendenex.environet.evo.query.ValueTransformer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlertStateValueTransformer implements ValueTransformer {
	// The order that we want our alert states to be in
	private static List<String> STATE_SORT_ORDER = new ArrayList<>(Arrays.asList("OFF_NORMAL_UNACKED", "INFO_UNACKED", "OFF_NORMAL_ACKED", "NORMAL_UNACKED", "NORMAL_ACKED", "INFO_ACKED"));

	@Override
	public List<Object> transformValue(Object value, Object parent, String remainingPath, Operation operation) {
		List<Object> values = new ArrayList<>();

		// Ranks follow STATE_SORT_ORDER case-insensitively, so "info_acked" becomes INFO_ACKED at
		// index 5; unknown strings and non-strings, null included, get -1.
		if (Operation.ORDER.equals(operation)) {
			if (value instanceof String) {
				String stringValue = value.toString().toUpperCase();
				values.add(STATE_SORT_ORDER.indexOf(stringValue));
			} else {
				values.add(-1);
			}
		} else {
			values.add(value);
		}
		return values;
	}

	@Override
	public boolean validatePath(String remainingPath, Class<?> fieldType) {
		// Only a bare field path is accepted, never a sub-path.
		return remainingPath == null;
	}
}
