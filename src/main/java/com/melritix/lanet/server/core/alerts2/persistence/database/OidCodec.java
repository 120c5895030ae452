/*
 * Stores an Oid as a BSON string from format and rebuilds it by passing that string to the Oid
 * constructor, so format output must be accepted by that constructor.
 */
package com.melritix.lanet.server.core.alerts2.persistence.database;

import com.melritix.lanet.commons.core.snmp.Oid;

import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;

public class OidCodec implements Codec<Oid> {

   @Override
   public Oid decode(BsonReader reader, DecoderContext decoderContext) {
      return new Oid(reader.readString());
   }

   @Override
   public void encode(BsonWriter writer, Oid oid, EncoderContext encoderContext) {
      writer.writeString(oid.format());
   }

   @Override
   public Class<Oid> getEncoderClass() {
      return Oid.class;
   }
}
