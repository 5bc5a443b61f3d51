/*
 * Lets device JSON be rewritten before normal binding. The whole object is read into a tree, then
 * passed through each DeviceTemplateJsonMigrator found under the injectable value "migrators". The
 * result goes to the wrapped default deserializer for DeviceDto. resolve forwards to that default
 * deserializer so it is set up before deserialize delegates to it.
 */
package com.fendenex.environet.evo.templates.svc;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.ResolvableDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;

import java.io.IOException;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class DeviceTemplateDeserializer extends StdDeserializer<DeviceDto> implements ResolvableDeserializer {

    private static final long serialVersionUID = 1L;
    private final JsonDeserializer<?> defaultDeserializer;

    public DeviceTemplateDeserializer(JsonDeserializer<?> defaultDeserializer) {
        super(DeviceDto.class);
        this.defaultDeserializer = defaultDeserializer;
    }

    @Override
    public DeviceDto deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        ObjectCodec codec = parser.getCodec();
        JsonNode json = codec.readTree(parser);

        // Each migrator receives the previous one's output, so list order is migration order; a
        // null or empty list leaves the JSON as read.
        List<DeviceTemplateJsonMigrator> migrators = (List<DeviceTemplateJsonMigrator>) context.findInjectableValue("migrators", null, null);
        if (CollectionUtils.isNotEmpty(migrators)) {
            for (DeviceTemplateJsonMigrator migrator : migrators) {
                json = migrator.migrateJson(json);
            }
        }

        // A parser from traverse starts before any token; nextToken moves it onto the object's
        // first token, where the delegate expects to begin.
        JsonParser newParser = json.traverse();
        newParser.nextToken();
        return (DeviceDto) defaultDeserializer.deserialize(newParser, context);
    }

    /**
     * The default deserializer must implement ResolvableDeserializer, or this cast throws
     * ClassCastException.
     */
    @Override
    public void resolve(DeserializationContext ctxt) throws JsonMappingException {
        ((ResolvableDeserializer) defaultDeserializer).resolve(ctxt);
    }
}
