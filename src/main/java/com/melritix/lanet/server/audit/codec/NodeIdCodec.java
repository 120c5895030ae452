/*
 * Stores a NodeId in BSON as the text form of its UUID. On read it parses that text back into a
 * UUID and wraps it in a new NodeId.
 */
package com.melritix.lanet.server.audit.codec;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeId;

import java.util.UUID;

import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;

public class NodeIdCodec implements Codec<NodeId> {
    @Override
    public void encode(BsonWriter writer, NodeId value, EncoderContext encoderContext) {
        ValidationUtils.checkAllNull(writer, value, encoderContext);

        // UUID.toString gives the canonical hyphenated form of five hex groups (8-4-4-4-12
        // characters), which is exactly what UUID.fromString accepts on decode.
        writer.writeString(value.getUuid().toString());
    }

    @Override
    public Class<NodeId> getEncoderClass() {
        return NodeId.class;
    }

    @Override
    public NodeId decode(BsonReader reader, DecoderContext decoderContext) {
        ValidationUtils.checkAllNull(reader, decoderContext);

        // UUID.fromString throws IllegalArgumentException on text that is not in UUID form, so a
        // malformed stored value fails here instead of producing a NodeId.
        return new NodeId(UUID.fromString(reader.readString()));
    }
}
