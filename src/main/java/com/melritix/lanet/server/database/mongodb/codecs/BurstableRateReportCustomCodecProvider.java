package com.melritix.lanet.server.database.mongodb.codecs;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.server.core.alerts2.persistence.database.DeviceSerialCodec;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;

import java.time.YearMonth;

import net.jcip.annotations.Immutable;

import org.bson.codecs.Codec;
import org.bson.codecs.configuration.CodecProvider;
import org.bson.codecs.configuration.CodecRegistry;

/**
 * This CodecProvider class handles all custom codec for business object only used in
 * the burstable rate report.
 */
@Immutable
public final class BurstableRateReportCustomCodecProvider implements CodecProvider {

  /**
   * Classes are matched by identity, so subclasses get no codec from here. Each call builds a
   * fresh codec instance. Returning null lets the registry ask its other providers.
   */
  @Override
  @SuppressWarnings("unchecked")
  public <T> Codec<T> get(Class<T> clazz, CodecRegistry registry) {

    if (clazz == BusinessHoursRange.class) {
      return (Codec<T>) new BusinessHoursRangeCodec();
    }

    if (clazz == DeviceSerial.class) {
      return (Codec<T>) new DeviceSerialCodec();
    }

    if (clazz == YearMonth.class) {
      return (Codec<T>) new YearMonthCodec();
    }

    return null;  // we don't have a codec to support the given class
  }
}
