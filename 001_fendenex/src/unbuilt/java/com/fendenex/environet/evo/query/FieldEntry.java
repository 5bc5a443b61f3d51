/*
 * Mutable pair of a reflected Field and a ValueTransformer. Both come from the constructor, may be
 * replaced through setters, and are stored without null checks.
 */
package com.fendenex.environet.evo.query;

import java.lang.reflect.Field;

public class FieldEntry {

    private Field field;
    private ValueTransformer valueTransformer;

    public FieldEntry(Field field, ValueTransformer valueTransformer) {
        this.field = field;
        this.valueTransformer = valueTransformer;
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public ValueTransformer getValueTransformer() {
        return valueTransformer;
    }

    public void setValueTransformer(ValueTransformer valueTransformer) {
        this.valueTransformer = valueTransformer;
    }
}
