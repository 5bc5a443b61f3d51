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
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

/**
 * Caches one JAXBContext per combination of classes; subclasses supply the context properties
 * through the properties field.
 */
public abstract class Jaxb {

    /**
     * Guarded by the synchronized getContext, because HashMap is not thread-safe.
     */
    private Map<String, JAXBContext> jaxbContextMap = new HashMap<String, JAXBContext>();
    /**
     * Stays null unless a subclass sets it; it is passed unchanged to every context this instance
     * creates.
     */
    protected Map<String, Object> properties = null;

    /**
     * Marshals the Java object into a string representation. Create the Java object marshaller then marshals the Object into its String
     * representation.
     * 
     * @param object
     *            The object to be marshalled.
     * @param formatted
     *            Whether the output is formatted.
     * @param addClasses
     *            Direct class names to be written to the marshaller if not already added. (In case they are subclasses of expected classes like
     *            JobProperties, etc) If missing an error will be thrown.
     * @return String representation of the object. An empty string is returned if the object is null.
     * @throws JAXBException If any unexpected problem occurs.
     */
    public String marshalData(Object object, boolean formatted, Class<?>... addClasses) throws JAXBException {
        StringWriter stringWriter = new StringWriter();
        // Null input gives an empty string, never null.
        if (object == null) {
            return stringWriter.toString();
        } else if (object instanceof String) {
            // already a cached fully formed representation.
            return (String) object;
        }

        // The object's own class goes last, so the cache key is the extra classes in argument
        // order followed by the runtime class.
        List<Class<?>> classesList = new ArrayList<Class<?>>(Arrays.asList(addClasses));
        classesList.add(object.getClass());
        Marshaller marshaller = createMarshaller(formatted, classesList.toArray(new Class<?>[classesList.size()]));
        marshaller.marshal(object, stringWriter);

        return stringWriter.toString();
    }

    /**
     * Unmarshals the Java object from a string representation. Create the Java object UnMarshaller then unmarshals the String into its Object
     * representation.
     * 
     * @param string
     *            The string to be unmarshalled.
     * @param expectedReturnType
     *            The exact type of the returned class. WARNING: If a generic type is called Generic.class then it will not be successfully
     *            unmarshalled. This may cause a null pointer exception.
     * @param addClasses
     *            Direct class names to be written to the marshaller if not already added. (In case they are subclasses of expected classes like
     *            JobProperties, etc).
     * @return Object representation of the String.
     * @throws JAXBException If any unexpected problem occurs.
     */
    public <T> T unmarshalData(String string, Class<T> expectedReturnType, Class<?>... addClasses) throws JAXBException {
        // Exit early if no data to unmarshal.
        if (string == null) {
            return null;
        }

        // When a String is requested, the input comes back as-is without being parsed.
        if (String.class.equals(expectedReturnType)) {
            return (T) string;
        }

        // The text is encoded as UTF-8 before parsing.
        InputStream byteInputStream = new ByteArrayInputStream(string.getBytes(StandardCharsets.UTF_8));
        return unmarshalData(byteInputStream, expectedReturnType, addClasses);
    }

    /**
     * Unmarshals the Java object from the InputStream. Create the Java object UnMarshaller then unmarshals the String into its Object
     * representation.
     * 
     * @param stream
     *            The InputStream to be unmarshalled.
     * @param expectedReturnType
     *            The exact type of the returned class. WARNING: If a generic type is called Generic.class then it will not be successfully
     *            unmarshalled.
     * @param addClasses
     *            Direct class names to be written to the marshaller if not already added. (In case they are subclasses of expected classes like
     *            JobProperties, etc).
     * @return Object representation of the String.
     * @throws JAXBException If any unexpected problem occurs.
     */
    public <T> T unmarshalData(InputStream stream, Class<T> expectedReturnType, Class<?>... addClasses) throws JAXBException {
        if (stream == null) {
            return null;
        }

        List<Class<?>> classesList = new ArrayList<Class<?>>(Arrays.asList(addClasses));
        // Adding the expected type means the context can bind it even when the caller passes no
        // extra classes.
        classesList.add(expectedReturnType);

        Unmarshaller unmarshaller = createUnmarshaller(classesList.toArray(new Class<?>[classesList.size()]));
        // Unmarshalling against a declared type returns a JAXBElement, so the root element name
        // does not have to match a mapped root.
        return unmarshaller.unmarshal(new StreamSource(stream), expectedReturnType).getValue();
    }

    /**
     * Prepares a Marshaller for general use. All configuration necessary before marshalling objects should be done here.
     * 
     * @param addClasses
     *            Direct class names to be written to the marshaller if not already added. (In case they are subclasses of expected classes like
     *            JobProperties, etc)
     * @return The fully prepared Marshaller object
     * @throws JAXBException
     */
    private Marshaller createMarshaller(boolean formatted, Class<?>... addClasses) throws JAXBException {
        Marshaller marshaller = getContext(addClasses).createMarshaller();
        if (formatted) {
            // Left unset when false, so the provider's default (unformatted) output applies.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        }

        return marshaller;
    }

    /**
     * Prepares a UnMarshaller for general use. All configuration necessary before unmarshalling objects should be done here.
     * 
     * @param addClasses
     *            Direct class names to be written to the marshaller if not already added. (In case they are subclasses of expected classes like
     *            JobProperties, etc)
     * @return The fully prepared Unmarshaller object
     * @throws JAXBException If any unexpected problem occurs.
     */
    private Unmarshaller createUnmarshaller(Class<?>... addClasses) throws JAXBException {
        Unmarshaller unmarshaller = getContext(addClasses).createUnmarshaller();
        return unmarshaller;
    }

    /**
     * Returns the JAXBContext stored in the map.
     * 
     * @param addClasses
     *            Direct class names to be written to the Context if not already added. (In case they are subclasses of expected classes like
     *            JobProperties, etc)
     * @return The JAXBContext of the requested context
     * @throws JAXBException If any unexpected problem occurs.
     */
    private synchronized JAXBContext getContext(Class<?>... addClasses) throws JAXBException {
        // The key depends on class order, so the same classes passed in another order build and
        // cache a separate context.
        String contextName = getMapKey(addClasses);

        // A context is built at most once per key and then reused for the life of this instance.
        if (!jaxbContextMap.containsKey(contextName)) {
            JAXBContext context = JAXBContext.newInstance(getJaxbClasses(addClasses), properties);
            jaxbContextMap.put(contextName, context);
        }

        return jaxbContextMap.get(contextName);
    }

    /**
     * Takes a number of classes and generates a key for use in the jaxbContextMap.
     * 
     * @param addClasses
     *            Direct class names to be written to the Context if not already added. (In case they are subclasses of expected classes like
     *            JobProperties, etc)
     * @return The map key that will correspond to the argument classes.
     */
    private String getMapKey(Class<?>... addClasses) {
        // The key is the class names concatenated with no separator; null entries are skipped.
        String key = "";

        if (addClasses != null && addClasses.length > 0) {
            for (Class<?> class1 : addClasses) {
                if (class1 != null) {
                    key += class1.getName();
                }
            }
        }

        return key;
    }

    /**
     * Cleans up the argument list of classes
     * 
     * @param addClasses
     *            Direct class names to be written to the Context if not already added. (In case they are subclasses of expected classes like
     *            JobProperties, etc)
     * @return List of cleaned up classes.
     */
    private Class<?>[] getJaxbClasses(Class<?>... addClasses) {
        // Null entries are dropped, so only real classes reach JAXBContext.newInstance.
        ArrayList<Class<?>> classes = new ArrayList<Class<?>>();

        if (addClasses != null && addClasses.length > 0) {
            for (Class<?> class1 : addClasses) {
                if (class1 != null) {
                    classes.add(class1);
                }
            }
        }

        return classes.toArray(new Class<?>[classes.size()]);
    }
}
