/*
 * Writes a JsonHideableField as its contained value, found through the serializer registered for
 * its declared class, or writes nothing when the field is hidden.
 */
package com.melritix.lanet.server.rest;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public final class JsonHideableFieldSerializer extends JsonSerializer<JsonHideableField> {
    @Override
    public void serialize(final JsonHideableField value, final JsonGenerator gen, final SerializerProvider serializers) throws IOException {
        // A hidden field writes no token here; skipping the whole property depends on isEmpty
        // below.
        if (!value.isHidden()) {
            final Class<?> containedType = value.getFieldClass();
            final Object containedValue = value.getValue();

            // The serializer is looked up by the declared class, not the runtime class of the
            // value.
            final JsonSerializer<Object> jsonSerializer = serializers.findValueSerializer(containedType);
            if (jsonSerializer != null) {
                if (containedValue != null) {
                    jsonSerializer.serialize(containedValue, gen, serializers);
                } else {
                    gen.writeNull();
                }
            }
        }
    }

    @Override
    public boolean isEmpty(final SerializerProvider provider, final JsonHideableField value) {
        // Jackson consults this for NON_EMPTY inclusion, so with that setting a hidden or null
        // field drops the property entirely.
        return value == null || value.isHidden();
    }
}
