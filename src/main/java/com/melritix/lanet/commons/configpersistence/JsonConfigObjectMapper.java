/*
 * Converts config objects to and from JSON with a caller-supplied Jackson ObjectMapper, so naming,
 * inclusion and module settings all come from that mapper. Reads bind the stream to the stored
 * container class.
 */
package com.melritix.lanet.commons.configpersistence;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melritix.commons.util.ValidationUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// configuration reader/writer for JSON configs
public class JsonConfigObjectMapper<T> implements ConfigObjectMapper<T> {

    private final Class<T> containerClass;
    private final ObjectMapper objectMapper;

    public JsonConfigObjectMapper(final Class<T> containerClass, final ObjectMapper objectMapper){
        ValidationUtils.checkAllNull(containerClass, objectMapper);

        this.containerClass = containerClass;
        this.objectMapper = objectMapper;
    }

    @Override
    public T readStream(final InputStream inputStream) throws IOException {
        ValidationUtils.checkNull(inputStream);

        // Jackson's readValue with a Class target returns an instance of containerClass or throws,
        // and its exceptions are IOException subtypes.
        return objectMapper.readValue(inputStream, containerClass);
    }

    @Override
    public void writeStream(final T object, final OutputStream outputStream) throws IOException {
        ValidationUtils.checkAllNull(object, outputStream);

        // Jackson closes the stream after writing unless the supplied mapper disables
        // AUTO_CLOSE_TARGET; the caller's try-with-resources closing it again has no further
        // effect.
        objectMapper.writeValue(outputStream, object);
    }
}
