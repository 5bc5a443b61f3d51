/*
 * Identity ValueTransformer: transformValue wraps the given value, even null, in a one-element
 * list and ignores metadata, path and operation. validatePath accepts only a null path, so any
 * nested field path is refused.
 */
package com.fendenex.environet.evo.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Default values transformer returning value unchanged
 *
 */
public class DefaultValueTransformer implements ValueTransformer {

    @Override
    public List<Object> transformValue(Object value,
                                       Object metadata,
                                       String filterFieldNamePath,
                                       Operation operation) {
        ArrayList<Object> transformedValues = new ArrayList<Object>(1);
        transformedValues.add(value);
        return transformedValues;
    }

    @Override
    public boolean validatePath(String filterFieldNamePath, Class<?> object) {
        return filterFieldNamePath == null;
    }
}
