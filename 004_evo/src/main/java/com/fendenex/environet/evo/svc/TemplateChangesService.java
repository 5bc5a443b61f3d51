/*
 * Helpers that apply template values through caller-supplied setter callbacks and fill in defaults
 * only where values are missing.
 */
package com.fendenex.environet.evo.svc;

import org.springframework.stereotype.Service;

@Service
public class TemplateChangesService {
    public interface GenericCallback<T> {
        void invoke(T value);
    }

    /**
     * A null setter or null template value leaves the target untouched; a blank or whitespace-only
     * String is passed on as null, so " " clears the field rather than being skipped.
     */
    public <T> void setValue(T templateValue, GenericCallback<T> setter) {
        if (setter == null) {
            return;
        }
        if (templateValue != null) {
            if (templateValue instanceof String && ((String) templateValue).trim().isEmpty()) {
                templateValue = null;
            }
            setter.invoke(templateValue);
        }
    }

    /**
     * With a non-null template, a null toUpdate becomes defaultValue, which is handed to the
     * callback and returned; otherwise toUpdate is returned unchanged.
     */
    public <T> T setupDto(T template, T toUpdate, T defaultValue, GenericCallback<T> callback) {
        if (template != null) {
            if (toUpdate == null) {
                toUpdate = defaultValue;
            }
            callback.invoke(toUpdate);
        }
        return toUpdate;
    }

    public <T> void setDefaultValue(GenericCallback<T> setter, T currentValue, T defaultValue) {
        if (currentValue == null) {
            setter.invoke(defaultValue);
        }
    }
}
