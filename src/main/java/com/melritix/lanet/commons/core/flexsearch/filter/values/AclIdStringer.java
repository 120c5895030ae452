/*
 * Converts between a byte buffer holding an ACL id and the text form used in filter values.
 * toString copies the buffer's bytes into an FFAclId and returns that object's value. fromString
 * goes the other way: it requires exactly three parts, drops the first two characters of each,
 * decodes the rest as hex and packs the bytes in order into a 12-byte fixed buffer.
 */
package com.melritix.lanet.commons.core.flexsearch.filter.values;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.FixedByteBuffer;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFAclId;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class AclIdStringer implements Stringer<ByteBuffer> {
    public Class<ByteBuffer> getType() {
        return ByteBuffer.class;
    }

    @Override
    public String toString(final ByteBuffer object) {
        ValidationUtils.checkNull(object);
        byte[] byteArray = object.toByteArray();
        FFAclId ffAclId = new FFAclId(byteArray);
        return ffAclId.getObjectValue();
    }

    @Override
    public ByteBuffer fromString(final String string) throws ConversionException {
        ValidationUtils.checkNull(string);

        final String[] parts = string.split("");
        if (parts.length != 3) {
            throw new ConversionException("" + string + "");
        }

        // Three hex parts packed into a 12-byte ACL id
        int byteArrayPos = 0;
        final byte[] byteArray = new byte[12];
        // byteArrayPos carries across parts, so each part's bytes follow the previous part's. The
        // combined decoded length of the three parts must fit in the 12-byte array.
        for (String part : parts) {
            part = part.trim().toLowerCase();
            if (!part.startsWith("")) {
                throw new ConversionException("" + part + "");
            }
            part = part.substring(2);

            try {
                // Hex.decodeHex rejects odd-length or non-hex text with a DecoderException, which
                // is rethrown as a ConversionException carrying the whole input.
                final byte[] partByteArray = Hex.decodeHex(part.toCharArray());

                for (byte partByte : partByteArray) {
                    byteArray[byteArrayPos++] = partByte;
                }
            } catch (DecoderException de) {
                throw new ConversionException("" + string + "");
            }
        }

        return new FixedByteBuffer(byteArray);
    }

}
