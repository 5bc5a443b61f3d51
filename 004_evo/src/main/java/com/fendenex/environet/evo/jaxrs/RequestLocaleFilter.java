/*
 * Sets the locale for the current request from the client's language preferences, falling back to
 * the JVM default. JAX-RS returns acceptable languages sorted by quality, so the first entry is
 * the most preferred one; a request without language preferences gives an empty list and the
 * default.
 */
package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.locale.svc.LocaleService;

import java.util.Locale;

import javax.annotation.Priority;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.collections.CollectionUtils;

/**
 * Intercepts all requests and sets the locale according to the first requested locale.
 */
@Provider
@Priority(3)
public class RequestLocaleFilter implements ContainerRequestFilter {


    @Override
    public void filter(ContainerRequestContext containerRequest) throws WebApplicationException {
        Locale locale = Locale.getDefault();
        if (CollectionUtils.isNotEmpty(containerRequest.getAcceptableLanguages())) {
            Locale firstLocale = containerRequest.getAcceptableLanguages().get(0);
            // if a wildcard locale is supplied, just go with the default
            if (!firstLocale.getLanguage().equals(new Locale("*").getLanguage())) {
                locale = firstLocale;
            }
        }

        // Called on every request, including the fallback case.
        LocaleService.setUserLocale(locale);
    }
}
