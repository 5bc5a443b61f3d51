/*
 * Turns component statuses into priority ranks from ComponentStatusService.STATUS_PRIORITY_ORDER
 * for ORDER operations and into status names otherwise, returning one value in every case.
 */
package com.fendenex.environet.evo.query.common;

import com.fendenex.environet.evo.facilities.svc.ComponentStatus;
import com.fendenex.environet.evo.facilities.svc.ComponentStatusService;
import com.fendenex.environet.evo.query.ValueTransformer;

import java.util.ArrayList;
import java.util.List;

public class StatusValueTransformer implements ValueTransformer {

	@Override
	public List<Object> transformValue(Object value, Object parent, String remainingPath, Operation operation) {
		List<Object> values = new ArrayList<>();

		if (Operation.ORDER.equals(operation)) {
			if (value instanceof ComponentStatus) {
				values.add(ComponentStatusService.STATUS_PRIORITY_ORDER.indexOf(value));
			} else if (value != null) {
				String stringValue = value.toString().toUpperCase();
				try {
					ComponentStatus componentStatus = ComponentStatus.valueOf(stringValue);
					values.add(ComponentStatusService.STATUS_PRIORITY_ORDER.indexOf(componentStatus));
				} catch (IllegalArgumentException e) {
					values.add(Integer.MAX_VALUE);
				}
			} else {
				values.add(Integer.MAX_VALUE);
			}
		} else {
			// Enum values become their names, so the result is text whether the field holds the
			// enum or a string.
			values.add(value instanceof ComponentStatus ? ((ComponentStatus) value).name() : value);
		}
		return values;
	}

	@Override
	public boolean validatePath(String remainingPath, Class<?> fieldType) {
		return remainingPath == null;
	}
}
