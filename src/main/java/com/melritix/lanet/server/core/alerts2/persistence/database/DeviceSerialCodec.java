/*
 * Stores a DeviceSerial as a BSON string taken from getSerialString and rebuilds it by passing
 * that string to the DeviceSerial constructor.
 */
package com.melritix.lanet.server.core.alerts2.persistence.database;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;

public class DeviceSerialCodec implements Codec<DeviceSerial> {

   @Override
   public DeviceSerial decode(BsonReader reader, DecoderContext decoderContext) {
      // readString expects the current value to be a BSON string; any other BSON type makes the
      // reader throw.
      return new DeviceSerial(reader.readString());
   }

   @Override
   public void encode(BsonWriter writer, DeviceSerial deviceSerial, EncoderContext encoderContext) {
      writer.writeString(deviceSerial.getSerialString());
   }

   @Override
   public Class<DeviceSerial> getEncoderClass() {
      return DeviceSerial.class;
   }
}
