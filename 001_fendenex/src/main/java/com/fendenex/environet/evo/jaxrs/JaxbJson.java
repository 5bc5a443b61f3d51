package com.fendenex.environet.evo.jaxrs;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.bind.JAXBException;

/**
 * JAXB-annotated objects as JSON: the root object's properties only (no root name), null values
 * left out, unknown properties ignored. Done by Jackson reading the JAXB annotations for this
 * class's calls alone; the JVM-wide JAXB implementation (the javax.xml.bind.context.factory system
 * property the MOXy version set, which changed every other JAXBContext of the program) stays as it is.
 */
public class JaxbJson extends Jaxb {

    private static JaxbJson instance = new JaxbJson();

    private final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new JaxbAnnotationModule())
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JaxbJson() {
    }

    public static JaxbJson getInstance() {
        return instance;
    }

    @Override
    public String marshalData(final Object jaxbElement, final boolean jaxbFormattedOutput,
            final Class<?>... additionalClassesToBeMarshaled) throws JAXBException {
        if (jaxbElement == null) {
            return "";
        }
        if (jaxbElement instanceof String) {
            return (String) jaxbElement;
        }
        try {
            return jaxbFormattedOutput ? mapper.writerWithDefaultPrettyPrinter().writeValueAsString(jaxbElement)
                    : mapper.writeValueAsString(jaxbElement);
        } catch (IOException e) {
            throw new JAXBException(e);
        }
    }

    @Override
    public <T> T unmarshalData(final InputStream inputStream, final Class<T> clazz,
            final Class<?>... additionalClassesToUnmarshal) throws JAXBException {
        if (inputStream == null) {
            return null;
        }
        try {
            // A generic answer type (an API response whose data type varies) takes its data type
            // from the one additional class given.
            if (clazz.getTypeParameters().length == 1 && additionalClassesToUnmarshal.length == 1
                    && additionalClassesToUnmarshal[0] != null) {
                return mapper.readValue(inputStream,
                        mapper.getTypeFactory().constructParametricType(clazz, additionalClassesToUnmarshal[0]));
            }
            return mapper.readValue(inputStream, clazz);
        } catch (IOException e) {
            throw new JAXBException(e);
        }
    }
}
