/*
 * Wraps a flex-flow field whose first byte is a traffic-type code. getObjectValue widens that byte
 * to an int and finds the matching constant through a map keyed by index value. The map is built
 * once, from values(), in the enum's static initializer.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.IndexedDisplayString;

import java.util.Arrays;
import java.util.function.Function;

public class FFVcTrafficType extends AbstractFlexFlowFieldValue<FFVcTrafficType.TrafficType, Byte> {
  public FFVcTrafficType(byte[] value) {
    super(value);
  }

  @Override
  public FlexFlowFieldValue<TrafficType, Byte> newInstance(byte[] value) {
    return new FFVcTrafficType(value);
  }

  @Override
  public TrafficType getObjectValue() {
    // The byte is sign-extended first, so raw bytes 0 to 2 map to constants; 0x81 becomes -127.
    return TrafficType.getTrafficTypeByValue(getRawValue().intValue());
  }

  @Override
  public Byte getRawValue() {
    // Only the first byte counts, so the stored array must not be empty.
    return getByteValue()[0];
  }

  public enum TrafficType implements IndexedDisplayString {
    /**
     * Unlike the priority and route enums, index 0 is a real category here rather than an unset
     * marker, so an all-zero byte decodes to REAL_TIME.
     */
    REAL_TIME(0, "Realtime"),
    TRANSACTIONAL(1, "Transactional"),
    BULK(2, "Bulk");

    private final int value;
    private final String displayName;
    private static final ImmutableMap<Integer, TrafficType> TRAFFIC_TYPE_MAP;

    static {
      ImmutableMap<Integer, TrafficType> trafficTypeMap =
          Arrays.stream(values())
              .collect(
                  ImmutableCollectors.toImmutableMap(
                      FFVcTrafficType.TrafficType::getIndexValue, Function.identity()));
      TRAFFIC_TYPE_MAP = trafficTypeMap;
    }

    TrafficType(int value, String displayName) {
      this.value = value;
      this.displayName = displayName;
    }

    @Override
    public int getIndexValue() {
      return value;
    }

    @Override
    public String getDisplayName() {
      return displayName;
    }

    public static TrafficType getTrafficTypeByValue(int value) {
      return TRAFFIC_TYPE_MAP.get(value);
    }
  }
}
