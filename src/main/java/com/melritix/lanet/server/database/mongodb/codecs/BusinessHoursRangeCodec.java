/*
 * Stores a BusinessHoursRange in BSON as a string and reads it back. Encoding writes toString and
 * decoding passes the read string to BusinessHoursRange.valueOf, so the two only round-trip while
 * valueOf accepts what toString produces.
 */
package com.melritix.lanet.server.database.mongodb.codecs;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;

import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;

/**
 * This codec for BusinessHoursRange allows support of the custom object for reading and writing to Mongo.
 */
public final class BusinessHoursRangeCodec implements Codec<BusinessHoursRange> {


  @Override
  public BusinessHoursRange decode(BsonReader reader, DecoderContext decoderContext) {
    ValidationUtils.checkNull(reader);
    ValidationUtils.checkNull(decoderContext);

    // Expects the current value to be a BSON string; readString fails on any other type.
    return BusinessHoursRange.valueOf(reader.readString());
  }

  @Override
  public void encode(BsonWriter writer, BusinessHoursRange value, EncoderContext encoderContext) {
    ValidationUtils.checkNull(writer);
    // A null range is rejected here rather than written as a BSON null, so fields of this type
    // cannot be stored as null through this codec.
    ValidationUtils.checkNull(value);
    ValidationUtils.checkNull(encoderContext);

    writer.writeString(value.toString());
  }

  @Override
  public Class<BusinessHoursRange> getEncoderClass() {
    return BusinessHoursRange.class;
  }

}
