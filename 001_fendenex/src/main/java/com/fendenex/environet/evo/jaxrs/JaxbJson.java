package com.fendenex.environet.evo.jaxrs;

import java.util.HashMap;
import java.util.Map;

/**
 * JAXB configured for JSON through EclipseLink MOXy.
 *
 */
public class JaxbJson extends Jaxb {

    /**
     * Created eagerly when the class loads, so the system property below is set before any context
     * is requested.
     */
    private static JaxbJson instance = new JaxbJson();

    /*
     * This will cause all objects to be JAXB mapped for JSON.
     */
    private JaxbJson() {
        Map<String, Object> properties = new HashMap<String, Object>(2);
        // The media type, root-element and attribute settings below apply to every context this
        // singleton creates.
        properties.put("eclipselink.media-type", "application/json");
        // JSON Binding
        properties.put("eclipselink.json.include-root", false);
        // XML attributes appear as JSON keys with an "@" prefix, for example "@id".
        properties.put("eclipselink.json.attribute-prefix", "@");
        // Property is checked when creating the JAXBContext.
        System.setProperty("javax.xml.bind.context.factory", "org.eclipse.persistence.jaxb.JAXBContextFactory");
        this.properties = properties;
    }

    public static JaxbJson getInstance() {
        return instance;
    }

}
