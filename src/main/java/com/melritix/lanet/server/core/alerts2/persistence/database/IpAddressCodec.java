/*
 * Stores an IpAddress as a BSON string produced by format and rebuilds it with IpAddress.parse.
 */
package com.melritix.lanet.server.core.alerts2.persistence.database;

import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.commons.core.ip.port.IpAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;

public class IpAddressCodec implements Codec<IpAddress> {
   private static final Logger LOGGER = LogManager.getLogger();

   @Override
   public IpAddress decode(BsonReader reader, DecoderContext decoderContext) {
      // The string is read before the try block, so a non-string BSON value makes the reader throw
      // instead of being logged.
      final String ipValue = reader.readString();
      try {
         return IpAddress.parse(ipValue);
      } catch (ParseException e) {
         LOGGER.error("Unable to decode IP Address from database", e);
         return null;
      }
   }

   @Override
   public void encode(BsonWriter writer, IpAddress ipAddress, EncoderContext encoderContext) {
      writer.writeString(ipAddress.format());
   }

   @Override
   public Class<IpAddress> getEncoderClass() {
      return IpAddress.class;
   }
}
