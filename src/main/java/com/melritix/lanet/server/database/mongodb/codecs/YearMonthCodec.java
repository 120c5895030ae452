/*
 * Stores a java.time.YearMonth in BSON as its ISO year-month string (yyyy-MM) and parses that
 * string back. Because both sides use the ISO form, stored values sort and compare correctly as
 * strings.
 */
package com.melritix.lanet.server.database.mongodb.codecs;

import com.melritix.commons.util.ValidationUtils;

import java.time.YearMonth;

import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;

/**
 * This codec for YearMonth allows support of the java date/time object for reading and writing to Mongo.
 */
public class YearMonthCodec implements Codec<YearMonth> {

  @Override
  public YearMonth decode(BsonReader reader, DecoderContext decoderContext) {
    ValidationUtils.checkNull(reader);
    ValidationUtils.checkNull(decoderContext);

    // YearMonth.parse throws DateTimeParseException for any string not in year-month form.
    return YearMonth.parse(reader.readString());
  }

  @Override
  public void encode(BsonWriter writer, YearMonth value, EncoderContext encoderContext) {
    ValidationUtils.checkNull(writer);
    ValidationUtils.checkNull(encoderContext);
    // A null month is rejected here rather than written as a BSON null.
    ValidationUtils.checkNull(value);

    writer.writeString(value.toString());
  }

  @Override
  public Class<YearMonth> getEncoderClass() {
    return YearMonth.class;
  }

}
