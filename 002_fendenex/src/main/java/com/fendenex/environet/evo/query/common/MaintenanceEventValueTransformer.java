/*
 * Resolves the paths "name" and "location.name" against a maintenance event's components instead
 * of against the field value itself.
 */
package com.fendenex.environet.evo.query.common;

import com.fendenex.environet.evo.facilities.jaxrs.dto.MaintenanceEventDto;
import com.fendenex.environet.evo.query.ValueTransformer;

import java.util.ArrayList;
import java.util.List;

public class MaintenanceEventValueTransformer implements ValueTransformer {
	/**
	 * The value argument and the operation are ignored; a parent that is not a
	 * MaintenanceEventDto, or any other path, yields an empty list.
	 */
	@Override
	public List<Object> transformValue(Object value, Object parent, String remainingPath, Operation operation) {
		// Yields one value per component of the maintenance event, taken from the parent DTO.

		List<Object> values = new ArrayList<>();
		if (parent instanceof MaintenanceEventDto) {
			if("name".equals(remainingPath)) {
				((MaintenanceEventDto) parent).getComponents().forEach(componentDto -> {
					values.add(componentDto.getName());
				});
			} else if("location.name".equals(remainingPath)) {
				((MaintenanceEventDto) parent).getComponents().forEach(componentDto -> {
					values.add(componentDto.getLocationName());
				});
			}
		}
		return values;
	}

	@Override
	public boolean validatePath(String remainingPath, Class<?> fieldType) {
		// Every path passes validation, so unknown paths are accepted and then produce no values.
		return true;
	}
}
