/*
 * Formats a count of seconds since the Unix epoch as an RFC 1123 date-time in UTC, taken either
 * from an FFDefaultIntegerValue's raw value or from a plain Integer; null or other types give "-".
 */
package com.melritix.lanet.commons.core.formatter;

import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultIntegerValue;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class EpochSecondsDisplayFormatter implements DisplayFormatter {

  /**
   * DateTimeFormatter is immutable, so one static instance serves every call; the fixed UTC zone
   * and fixed format mean the locale argument has no effect.
   */
  private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);

  @Override
  public String getDisplayString(Object value, Locale locale) {
    if (value != null) {
      if (value instanceof FFDefaultIntegerValue) {
        FFDefaultIntegerValue ffDefaultIntegerValue = (FFDefaultIntegerValue) value;
        Integer timestampIntegerValue = ffDefaultIntegerValue.getRawValue();
        return dateTimeFormatter.format(Instant.ofEpochSecond(timestampIntegerValue.longValue()));
      } else if (value instanceof Integer) {
        Integer timestampIntegerValue = (Integer) value;
        return dateTimeFormatter.format(Instant.ofEpochSecond(timestampIntegerValue.longValue()));
      }
    }
    return "-";
  }
}
