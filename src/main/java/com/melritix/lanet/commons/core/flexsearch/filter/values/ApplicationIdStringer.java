/*
 * Converts between a decimal application id string and a 4-byte buffer holding that int. toString
 * reads the int back out through FFDataHelper.
 */
package com.melritix.lanet.commons.core.flexsearch.filter.values;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.FixedByteBuffer;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;

/**
 * <p>
 * Converts an application id string to a 4-byte buffer and vice versa.
 */
public class ApplicationIdStringer implements Stringer<ByteBuffer> {

    public Class<ByteBuffer> getType() {
        return ByteBuffer.class;
    }

    @Override
    public String toString(final ByteBuffer value) {
        ValidationUtils.checkNull(value);
        int applicationId = FFDataHelper.byteBufferToInt(value);
        return String.valueOf(applicationId);
    }

    @Override
    public ByteBuffer fromString(final String string) throws ConversionException {
        ValidationUtils.checkNull(string);

        try {
            // Surrounding whitespace is trimmed, so " 42 " parses as 42. Non-numeric text or
            // values outside the int range raise NumberFormatException, which is wrapped below.
            int applicationId = Integer.parseInt(string.trim());
            ByteBuffer buffer =  new FixedByteBuffer(4);
            // The int is written at offset 0, filling all four bytes of the new buffer.
            buffer.putInt(0, applicationId);
            return buffer;
        } catch (NumberFormatException nfe) {
            throw new ConversionException("Unable to parse \"" + string + "\" as an integer.", nfe);
        }
    }

}
