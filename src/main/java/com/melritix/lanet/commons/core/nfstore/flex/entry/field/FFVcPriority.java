/*
 * Wraps a flex-flow field whose first byte is a priority code. getObjectValue sign-extends that
 * byte to an int and looks it up in the nested enum's index-to-constant map, which is built once
 * when the enum class loads. Instances sort by the raw byte.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.IndexedDisplayString;

import java.util.Arrays;
import java.util.function.Function;

public class FFVcPriority extends AbstractFlexFlowFieldValue<FFVcPriority.Priority, Byte>
    implements Comparable<FFVcPriority> {
  public FFVcPriority(byte[] value) {
    super(value);
  }

  @Override
  public FlexFlowFieldValue<Priority, Byte> newInstance(byte[] value) {
    return new FFVcPriority(value);
  }

  @Override
  public FFVcPriority.Priority getObjectValue() {
    return Priority.getPriorityByValue(getRawValue().intValue());
  }

  @Override
  public Byte getRawValue() {
    // Only the first byte of the stored array is read, so the array must hold at least one byte;
    // any further bytes are ignored.
    return getByteValue()[0];
  }

  @Override
  public int compareTo(FFVcPriority o) {
    Byte thisByte = getRawValue();
    Byte otherByte = o.getRawValue();
    // Uses signed byte order, so a raw 0x80 (-128) sorts before 0x01.
    return thisByte.compareTo(otherByte);
  }

  public enum Priority implements IndexedDisplayString {
    UNSET(0, "Unset"),
    CONTROL(1, "Control"),
    HIGH(2, "High"),
    NORMAL(3, "Normal"),
    LOW(4, "Low");

    private final int value;
    private final String displayName;
    /**
     * Filled in the static block rather than in the constructor, because an enum constructor runs
     * before the enum's static fields are set up; by the time the static block runs, values()
     * holds every constant.
     */
    private static final ImmutableMap<Integer, Priority> PRIORITY_MAP;

    static {
      ImmutableMap<Integer, Priority> priorityMap =
          Arrays.stream(values())
              .collect(
                  ImmutableCollectors.toImmutableMap(
                      FFVcPriority.Priority::getIndexValue, Function.identity()));
      PRIORITY_MAP = priorityMap;
    }

    Priority(int value, String displayName) {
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

    /**
     * The key is the int index, so a raw byte 0x02 becomes 2 and gives HIGH.
     */
    public static Priority getPriorityByValue(int value) {
      return PRIORITY_MAP.get(value);
    }
  }
}
