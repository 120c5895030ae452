/*
 * Stores a SessionId in BSON as the plain string from getSessionIdString. On read it passes the
 * stored string to the SessionId constructor, so the round trip holds only while those two agree.
 */
package com.melritix.lanet.server.audit.codec;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.session.SessionId;

import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;

public class SessionIdCodec implements Codec<SessionId> {
    @Override
    public void encode(BsonWriter writer, SessionId value, EncoderContext encoderContext) {
        ValidationUtils.checkAllNull(writer, value, encoderContext);

        // The string written here is the exact input the decode path hands back to new SessionId.
        writer.writeString(value.getSessionIdString());
    }

    @Override
    public Class<SessionId> getEncoderClass() {
        return SessionId.class;
    }

    @Override
    public SessionId decode(BsonReader reader, DecoderContext decoderContext) {
        ValidationUtils.checkAllNull(reader, decoderContext);

        // No parsing or checking happens here, so any stored string becomes a SessionId.
        return new SessionId(reader.readString());
    }
}
