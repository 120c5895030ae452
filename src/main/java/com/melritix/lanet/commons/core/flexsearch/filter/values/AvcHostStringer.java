package com.melritix.lanet.commons.core.flexsearch.filter.values;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.extractor.GeneralExtractors;

/**
 * <p>
 * Converts string to host header bytes and vice versa for the AVC host
 * InfoElement.
 * <p>
 * See:
 * <ul>
 * <li>{@link GeneralExtractors#HTTP_HOST_BYTES_TO_STRING}
 * <li>{@link GeneralExtractors#STRING_TO_HTTP_HOST_BYTES}
 * </ul>
 */
public class AvcHostStringer implements Stringer<ByteBuffer> {

    public Class<ByteBuffer> getType() {
        return ByteBuffer.class;
    }

    @Override
    public String toString(final ByteBuffer value) {
        ValidationUtils.checkNull(value);

        return GeneralExtractors.HTTP_HOST_BYTES_TO_STRING.extract(value);
    }

    @Override
    public ByteBuffer fromString(final String string) throws ConversionException {
        ValidationUtils.checkNull(string);
        // It is a Host header value!

        return GeneralExtractors.STRING_TO_HTTP_HOST_BYTES.extract(string);
    }

}
