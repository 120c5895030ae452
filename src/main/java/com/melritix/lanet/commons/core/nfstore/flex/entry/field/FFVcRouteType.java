/*
 * Wraps a flex-flow field whose first byte is a route-type code. getObjectValue widens that byte
 * to an int and looks it up in the nested enum's map from index value to constant. That map is
 * built once, when the enum class initializes.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.IndexedDisplayString;

import java.util.Arrays;
import java.util.function.Function;

public class FFVcRouteType extends AbstractFlexFlowFieldValue<FFVcRouteType.RouteType, Byte> {
  public FFVcRouteType(byte[] value) {
    super(value);
  }

  @Override
  public FlexFlowFieldValue<RouteType, Byte> newInstance(byte[] value) {
    return new FFVcRouteType(value);
  }

  @Override
  public RouteType getObjectValue() {
    // The byte is sign-extended before the lookup, so only raw bytes 0 to 3 match a constant; a
    // raw 0x83 becomes -125.
    return RouteType.getRouteTypeByValue(getRawValue().intValue());
  }

  @Override
  public Byte getRawValue() {
    // Reads only the first byte, so the stored array needs at least one byte.
    return getByteValue()[0];
  }

  public enum RouteType implements IndexedDisplayString {
    UNSET(0, "Unset"),
    GATEWAY(1, "Gateway"),
    DIRECT(2, "Direct"),
    BACKHAUL(3, "Backhaul");

    private final int value;
    private final String displayName;
    /**
     * Built in the static block after all constants exist; getIndexValue supplies the key and the
     * constant itself is the value.
     */
    private static final ImmutableMap<Integer, RouteType> ROUTE_MAP;

    static {
      ImmutableMap<Integer, RouteType> routeMap =
          Arrays.stream(values())
              .collect(
                  ImmutableCollectors.toImmutableMap(
                      RouteType::getIndexValue, Function.identity()));
      ROUTE_MAP = routeMap;
    }

    RouteType(int value, String displayName) {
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

    public static RouteType getRouteTypeByValue(int value) {
      return ROUTE_MAP.get(value);
    }
  }
}
