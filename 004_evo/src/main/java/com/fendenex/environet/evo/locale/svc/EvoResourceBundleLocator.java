package com.fendenex.environet.evo.locale.svc;

import java.util.Locale;
import java.util.ResourceBundle;

import org.hibernate.validator.spi.resourceloading.ResourceBundleLocator;

/**
 * 
 * This class is the resource bundle locator for validation messages
 * using the Hibernate validator.
 *
 */
public class EvoResourceBundleLocator implements ResourceBundleLocator {
	
	/*
	 * (non-Javadoc)
	 * @see org.hibernate.validator.spi.resourceloading.ResourceBundleLocator#getResourceBundle(java.util.Locale)
	 */
	@Override
	public ResourceBundle getResourceBundle(Locale uselessLocale) {
		// The locale passed in by the validator is ignored. Validation messages always follow the
		// current user's locale from LocaleService.
		return LocaleService.loadResourceBundle("ValidationMessages", LocaleService.getUserLocale());
		
	}
}
