/*
 * Writes a Java String as a BSON string value and reads it back unchanged.
 * UserActivityCodecProvider returns it for String.class.
 */
package com.melritix.lanet.server.audit.codec;

import com.melritix.commons.util.ValidationUtils;

import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;

public class StringCodec implements Codec<String> {
    @Override
    public void encode(BsonWriter writer, String value, EncoderContext encoderContext) {
        ValidationUtils.checkAllNull(writer, value, encoderContext);

        writer.writeString(value);
    }

    @Override
    public Class<String> getEncoderClass() {
        return String.class;
    }

    @Override
    public String decode(BsonReader reader, DecoderContext decoderContext) {
        ValidationUtils.checkAllNull(reader, decoderContext);

        // readString requires the current BSON value to be a string; for any other BSON type the
        // driver's reader throws BsonInvalidOperationException.
        return reader.readString();
    }
}
