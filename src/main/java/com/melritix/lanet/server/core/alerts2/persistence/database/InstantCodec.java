package com.melritix.lanet.server.core.alerts2.persistence.database;

import java.time.Instant;

import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;

/**
 * Stores an Instant as a BSON date (milliseconds since the epoch), so documents can be queried and
 * sorted by time; sub-millisecond precision is dropped.
 */
public class InstantCodec implements Codec<Instant> {

   @Override
   public Instant decode(BsonReader reader, DecoderContext decoderContext) {
      return Instant.ofEpochMilli(reader.readDateTime());
   }

   @Override
   public void encode(BsonWriter writer, Instant instant, EncoderContext encoderContext) {
      writer.writeDateTime(instant.toEpochMilli());
   }

   @Override
   public Class<Instant> getEncoderClass() {
      return Instant.class;
   }
}
