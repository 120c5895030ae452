/*
 * Stores a LogoutSource in BSON as one string value, its display name. On read it looks that
 * string up through LogoutSource.getEnumFromString. UserActivityCodecProvider returns this codec
 * when it is asked for LogoutSource.class.
 */
package com.melritix.lanet.server.audit.codec;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.audit.pojo.LogoutSource;

import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;

public class LogoutByCodec implements Codec<LogoutSource> {
    @Override
    public void encode(BsonWriter writer, LogoutSource value, EncoderContext encoderContext) {
        // The value is part of this check because its display name is read on the next line.
        ValidationUtils.checkAllNull(writer, value, encoderContext);

        // The stored value is the display name, not the enum constant name, so a changed display
        // name alters how existing documents decode.
        writer.writeString(value.getDisplayName());
    }

    @Override
    public Class<LogoutSource> getEncoderClass() {
        return LogoutSource.class;
    }

    @Override
    public LogoutSource decode(BsonReader reader, DecoderContext decoderContext) {
        ValidationUtils.checkAllNull(reader, decoderContext);

        // Decoding depends on the stored string matching a display name that LogoutSource still
        // knows.
        return LogoutSource.getEnumFromString(reader.readString());
    }
}
