/*
 * Supplies Jersey's bean validation with a configuration whose message interpolator reads
 * constraint violation messages through EvoResourceBundleLocator, so the texts come from the
 * bundles that locator finds.
 */
package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.locale.svc.EvoResourceBundleLocator;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.server.validation.ValidationConfig;
import org.hibernate.validator.messageinterpolation.ResourceBundleMessageInterpolator;

/**
 * Tell validation framework the class to use for resolving the message to use for constraints violations
 */
@Provider
public class ValidationContextResolver implements ContextResolver<ValidationConfig> {

    @Override
    public ValidationConfig getContext(Class<?> aClass) {
        // A new configuration is built on every call, and the class argument is ignored, so the
        // same settings apply to every type.
        ValidationConfig config = new ValidationConfig();
        config.messageInterpolator(new ResourceBundleMessageInterpolator(new EvoResourceBundleLocator()));
        return config;
    }
 }
