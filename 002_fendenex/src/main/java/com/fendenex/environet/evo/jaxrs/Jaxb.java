package com.fendenex.environet.evo.jaxrs;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Helper class which does XML marshaling / unmarshaling.
 */
public abstract class Jaxb {

	/** Hold the cached jaxb contexts in a map */
	private Map<String, JAXBContext> jaxbContextMap = new HashMap<String, JAXBContext>();

	/** Property map */
	protected Map<String, Object> properties = null;

	/**
	 * Marshals JAXB-annotated object to an xml string.
	 *
	 * @param jaxbElement
	 *            The object to be marshaled
	 * @param jaxbFormattedOutput
	 *            If true, the output string will be more human readable. Otherwise it will return the xml as a single
	 *            line.
	 * @param additionalClassesToBeMarshaled
	 *            Additional JAXB-annotated classes to be picked up during marshalling
	 * @return The xml string
	 * @throws JAXBException
	 *             If any exception occurs during marshalling
	 */
	public String marshalData(final Object jaxbElement, final boolean jaxbFormattedOutput,
			final Class<?>... additionalClassesToBeMarshaled)
					throws JAXBException {
		StringWriter sw = new StringWriter();

		// A null object marshals to an empty string rather than throwing.
		if (jaxbElement == null) {
			return sw.toString();
		}
		// A String is returned unchanged and is never marshaled or escaped.
		if (jaxbElement instanceof String) {
			return (String) jaxbElement;
		}

		Class<?>[] additionalClasses = additionalClassesToBeMarshaled;
		// Arrays.asList is fixed-size, so it is copied before adding. The runtime class goes last
		// so the context always knows the root type; e.g. (A.class) with a B instance gives [A,
		// B].
		List<Class<?>> classes = new ArrayList<>(Arrays.asList(additionalClasses));
		classes.add(jaxbElement.getClass());
		additionalClasses = classes.toArray(new Class[classes.size()]);

		Marshaller marshaller = createMarshaller(jaxbFormattedOutput, additionalClasses);

		marshaller.marshal(jaxbElement, sw);

		return sw.toString();
	}

	/**
	 * Convenience method to unmarshal an XML string into an object.
	 *
	 * @param string
	 *            String to unmarshal
	 * @param clazz
	 *            class to unmarshal it into
	 * @param additionalClassesToUnmarshal
	 *            Additional XML-annotated classes to be picked up during unmarshalling
	 * @return instance of that class, populated with the values contained in the source xml string
	 * @throws JAXBException
	 *             thrown if anything breaks
	 */
	public <T> T unmarshalData(final String string, final Class<T> clazz,
			final Class<?>... additionalClassesToUnmarshal)
					throws JAXBException {
		// A null string gives null, and a String target returns the input unchanged without
		// parsing.
		if (string != null) {
			if (String.class.equals(clazz)) {
				T response = (T) string;
				return response;
			} else {
				// The text is encoded as UTF-8, so an XML declaration naming another encoding
				// would misread non-ASCII characters.
				InputStream inputStream = new ByteArrayInputStream(string.getBytes(StandardCharsets.UTF_8));
				return unmarshalData(inputStream, clazz, additionalClassesToUnmarshal);
			}
		}
		return null;
	}

	/**
	 * Convenience method to unmarshal an XML input stream into an object.
	 *
	 * @param inputStream
	 *            Stream to unmarshal
	 * @param clazz
	 *            class to unmarshal it into
	 * @param additionalClassesToUnmarshal
	 *            Additional XML-annotated classes to be picked up during unmarshalling
	 * @return instance of that class, populated with the values contained in the source xml stream
	 * @throws JAXBException
	 *             thrown if anything breaks
	 */
	public <T> T unmarshalData(final InputStream inputStream, final Class<T> clazz,
			final Class<?>... additionalClassesToUnmarshal)
					throws JAXBException {
		if (inputStream != null) {

			Class<?>[] additionalClasses = additionalClassesToUnmarshal;
			List<Class<?>> classes = new ArrayList<>(Arrays.asList(additionalClasses));
			classes.add(clazz);
			additionalClasses = classes.toArray(new Class[classes.size()]);

			Unmarshaller unmarshaller = createUnmarshaller(additionalClasses);

			// Parse without DTDs or external entities
			XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
			// With DTDs and external entities off, the parser neither reads entity declarations
			// from the input nor fetches outside resources.
			xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader reader;
			try {
				reader = xmlInputFactory.createXMLStreamReader(inputStream);
			} catch (XMLStreamException e) {
				// Wrapped so that callers only ever handle JAXBException.
				throw new JAXBException(e);
			}

			// Unmarshalling by declared type means the root element name does not have to match
			// clazz, and the result comes back wrapped, hence getValue().
			JAXBElement<T> obj = unmarshaller.unmarshal(reader, clazz);

			return obj.getValue();
		}
		return null;
	}

	/**
	 * Creates a marshaler.
	 *
	 * @param jaxbFormattedOutput
	 *            if true, will format output
	 * @param entityClasses
	 *            Additional JAXB-annotated classes to be picked up during marshalling
	 * @return the marshaler
	 * @throws JAXBException
	 *             Thrown if any exception occurs during marshalling
	 */
	private Marshaller createMarshaller(final boolean jaxbFormattedOutput, final Class<?>... entityClasses)
			throws JAXBException {
		JAXBContext context = getContext(entityClasses);
		Marshaller marshaller = context.createMarshaller();

		if (jaxbFormattedOutput) {
			// Only set when requested; otherwise the output is a single line.
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		}
		return marshaller;
	}

	/**
	 * Creates an unmarshaller.
	 *
	 * @param entityClasses
	 *            Additional XML-annotated classes to be picked up during unmarshalling
	 * @return the unmarshaller
	 * @throws JAXBException
	 *             if the unmarshaller cannot be created
	 */
	private Unmarshaller createUnmarshaller(final Class<?>... entityClasses) throws JAXBException {
		JAXBContext context = getContext(entityClasses);
		Unmarshaller unmarshaller = context.createUnmarshaller();
		return unmarshaller;
	}

	/**
	 * Returns a Jaxb context. If a context exist on the map it returns that context otherwise it creates a new context
	 * and caches it.
	 *
	 * @param entityClasses
	 *            Additional XML/JAXB-annotated classes
	 * @return the context
	 * @throws JAXBException
	 *             if it fails getting a context
	 */
	private synchronized JAXBContext getContext(final Class<?>... entityClasses) throws JAXBException {
		// Names are joined in order, so [A, B] and [B, A] build separate contexts, while nulls are
		// skipped and [A, null] shares A's context.
		String key = getMapKey(entityClasses);
		// The map is a plain HashMap that is only touched under this method's lock, so two threads
		// never build or insert at the same time.
		if (!jaxbContextMap.containsKey(key)) {
			// properties is read only when a context is first created; cached contexts keep
			// whatever properties were set then.
			JAXBContext context = JAXBContext.newInstance(getJaxbClasses(entityClasses), properties);
			jaxbContextMap.put(key, context);
		}
		return jaxbContextMap.get(key);
	}

	/**
	 * Create a map key used to cache the equivalent jaxb context.
	 *
	 * @param entityClasses
	 *            Additional JAXB-annotated classes
	 * @return the key
	 */
	private String getMapKey(final Class<?>... entityClasses) {
		String dataKey = "";

		if (entityClasses != null && entityClasses.length > 0) {
			for (Class<?> clazz : entityClasses) {
				if (clazz != null) {
					dataKey = dataKey + clazz.getName();
				}
			}
		}
		return dataKey;
	}

	/**
	 * Returns an array of valid classes which need to be added to a jaxb context.
	 *
	 * @param entityClasses
	 *            Additional JAXB-annotated classes
	 * @return class array
	 */
	private Class<?>[] getJaxbClasses(final Class<?>... entityClasses) {
		ArrayList<Class<?>> jaxbClasses = new ArrayList<Class<?>>();
		if (entityClasses != null && entityClasses.length > 0) {
			for (Class<?> clazz : entityClasses) {
				// Nulls are dropped here just as in getMapKey, keeping the key and the context's
				// class list consistent.
				if (clazz != null) {
					jaxbClasses.add(clazz);
				}
			}
		}
		return jaxbClasses.toArray(new Class[jaxbClasses.size()]);
	}
}
