/*
 * Stores byte buffers as hexadecimal text and reads them back.
 */
package com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.parse;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.io.buffer.FixedByteBuffer;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ByteBufferParser implements ApplicationTypeFileParser<ByteBuffer> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Hex decoding accepts either letter case. An odd-length string or a non-hex character is
     * logged and yields an empty immutable buffer instead of an exception.
     */
    @Override
    public ByteBuffer getValueFromString(String stringValue) {
        try {
            return new FixedByteBuffer(Hex.decodeHex(stringValue.toCharArray()));
        } catch (DecoderException e) {
            LOGGER.error("", e);
            return ByteBufferUtils.emptyImmutableBuffer();
        }
    }

    /**
     * Writes lowercase hex, two characters per byte, so the bytes 0x0A, 0xFF give "0aff".
     */
    @Override
    public String getStringFromValue(ByteBuffer value) {
        return new String(Hex.encodeHex(value.toByteArray()));
    }

}
