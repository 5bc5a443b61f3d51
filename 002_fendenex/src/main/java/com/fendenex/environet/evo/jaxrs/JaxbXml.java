package com.fendenex.environet.evo.jaxrs;

import javax.xml.bind.JAXBException;

/**
 * Helper class which does XML marshaling / unmarshaling.
 */
public class JaxbXml extends Jaxb {

	/** Static instance of this class */
	private static JaxbXml instance = new JaxbXml();

	/**
	 * private constructor.
	 */
	private JaxbXml() {
	}

	/**
	 * @return the JaxbXml instance
	 */
	public static JaxbXml getInstance() {
		// One shared instance, so every builder shares a single context cache.
		return instance;
	}

	/**
	 * Marshals JAXB-annotated object to an xml string.
	 *
	 * @param jaxbElement
	 *            The object to be marshaled
	 * @param additionalClassesToBeMarshaled
	 *            Additional JAXB-annotated classes to be picked up during marshalling
	 * @return The xml string
	 * @throws JAXBException
	 *             If any exception occurs during marshalling
	 */
	public String marshalData(final Object jaxbElement, final Class<?>... additionalClassesToBeMarshaled)
			throws JAXBException {
		// Always unformatted, single-line XML.
		return marshalData(jaxbElement, false, additionalClassesToBeMarshaled);
	}
}
