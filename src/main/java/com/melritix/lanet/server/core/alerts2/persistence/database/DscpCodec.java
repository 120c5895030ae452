/*
 * Stores a Dscp as a BSON 32-bit integer taken from getValue and turns it back into a Dscp through
 * Dscp.forValue.
 */
package com.melritix.lanet.server.core.alerts2.persistence.database;

import com.melritix.lanet.commons.core.ip.port.Dscp;

import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;

public class DscpCodec implements Codec<Dscp> {

   @Override
   public Dscp decode(BsonReader reader, DecoderContext decoderContext) {
      // The stored integer is passed to forValue unchanged, so only values that forValue maps back
      // decode to a Dscp.
      return Dscp.forValue(reader.readInt32());
   }

   @Override
   public void encode(BsonWriter writer, Dscp dscp, EncoderContext encoderContext) {
      writer.writeInt32(dscp.getValue());
   }

   @Override
   public Class<Dscp> getEncoderClass() {
      return Dscp.class;
   }
}
