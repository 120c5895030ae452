/*
 * Supplies one shared Jackson ObjectMapper to JAX-RS through the ContextResolver mechanism.
 * createDefaultObjectMapper is static so that other code, such as the logging filter, can build
 * the same configuration. That configuration adds custom serializers for UnsignedLong, Ipv4Address
 * and JsonHideableField, and a deserializer for Ipv4Address. It also enables indented output,
 * allows empty beans, uses the standard date format in UTC, and registers the Guava module.
 */
package com.melritix.lanet.server.rest;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.server.rest.responses.ResponseUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.util.TimeZone;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

@Provider
public class ObjectMapperProvider implements ContextResolver<ObjectMapper> {
    /**
     * Built once per provider instance and returned for every requested type.
     */
    final ObjectMapper objectMapper = createDefaultObjectMapper();

    @Override
    public ObjectMapper getContext(Class<?> type) {
        return objectMapper;
    }

    public static class UnsignedLongSerializer extends JsonSerializer<UnsignedLong> {
        @Override
        public void serialize(UnsignedLong objectToSerialize, JsonGenerator generator, SerializerProvider provider) throws IOException, JsonProcessingException {
            // The value is written as a JSON number obtained from longValue.
            generator.writeNumber(objectToSerialize.longValue());
        }
    }

    private static class DefaultIpv4AddressSerializer extends JsonSerializer<Ipv4Address> {
        @Override
        public void serialize(Ipv4Address value, JsonGenerator jgen, SerializerProvider provider)
                throws IOException, JsonProcessingException {
            // Ipv4Address values are written as their format() string, and the deserializer below
            // reverses this by passing that string to the constructor.
            jgen.writeString(value.format());
        }
    }

    private static class DefaultIpv4AddressDeserializer extends JsonDeserializer<Ipv4Address> {
        @Override
        public Ipv4Address deserialize(JsonParser jp, DeserializationContext ctxt)
                throws IOException, JsonProcessingException {
            String ipAddressString = jp.getValueAsString();

            return new Ipv4Address(ipAddressString);
        }
    }

    public static ObjectMapper createDefaultObjectMapper() {
        ObjectMapper objectMapper = new ObjectMapper();
        SimpleModule liveNxSerializerModule = new SimpleModule("LiveNxSerializerModule");
        liveNxSerializerModule.addSerializer(UnsignedLong.class, new UnsignedLongSerializer());
        liveNxSerializerModule.addSerializer(Ipv4Address.class, new DefaultIpv4AddressSerializer());
        // JsonHideableField values are written through JsonHideableFieldSerializer.
        liveNxSerializerModule.addSerializer(JsonHideableField.class, new JsonHideableFieldSerializer());
        liveNxSerializerModule.addDeserializer(Ipv4Address.class, new DefaultIpv4AddressDeserializer());

        objectMapper.registerModule(liveNxSerializerModule);

        objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        // With this disabled, an object with no serializable properties becomes {} instead of
        // causing an exception.
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

        // Use the standard time format in UTC
        DateFormat df = ResponseUtils.getStandardTimeFormat();
        // The time zone is forced to UTC, so Date fields render the same way whatever the server's
        // default zone is.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        objectMapper.setDateFormat(df);

        /* Guava module is handled here */
        objectMapper.registerModule(new GuavaModule());

        return objectMapper;
    }
}
