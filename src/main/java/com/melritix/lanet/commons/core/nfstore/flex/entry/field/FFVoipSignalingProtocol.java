/*
 * Decodes the first byte of a field into a VoIP signaling protocol name. The constructor keeps
 * that byte as an UnsignedByte, or null for an empty array. getObjectValue matches it against the
 * enum constants and falls back to "Unknown" followed by the number. compareTo orders by the
 * numeric value and puts unset values last.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;

public class FFVoipSignalingProtocol extends AbstractFlexFlowFieldValue<String, UnsignedByte>
    implements FlexFlowFieldValue<String, UnsignedByte>, Comparable<FFVoipSignalingProtocol> {
  private static String UNKNOWN_VOIP_PROTOCOL = "Unknown";

  private UnsignedByte unsignedByte;

  public FFVoipSignalingProtocol(byte[] value) {
    super(value);
    // An empty array leaves the value unset; getObjectValue then returns null and compareTo sorts
    // this instance last.
    if (value.length != 0) {
      this.unsignedByte = new UnsignedByte(value[0]);
    } else {
      this.unsignedByte = null;
    }
  }

  @Override
  public FlexFlowFieldValue<String, UnsignedByte> newInstance(byte[] value) {
    return new FFVoipSignalingProtocol(value);
  }

  @Override
  public String getObjectValue() {
    if (this.unsignedByte == null) {
      return null;
    }
    VoipSignalingProtocol voipSignalingProtocol =
        VoipSignalingProtocol.getVoipSignalingProtocol(this.unsignedByte);

    return voipSignalingProtocol != null
        ? voipSignalingProtocol.getDisplayValue()
        : UNKNOWN_VOIP_PROTOCOL + this.unsignedByte.intValue();
  }

  @Override
  public UnsignedByte getRawValue() {
    return this.unsignedByte;
  }

  @Override
  public int compareTo(FFVoipSignalingProtocol o) {
    // An unset value returns 1 without checking o, so an unset instance sorts after everything,
    // including another unset one.
    if (this.unsignedByte == null) {
      return 1;
    }
    if (o.unsignedByte == null) {
      return -1;
    }
    return Integer.compare(this.unsignedByte.intValue(), o.unsignedByte.intValue());
  }

  public enum VoipSignalingProtocol {
    SIP(1, "SIP"),
    H_323(2, "H.323"),
    SKINNY(3, "Skinny");

    private UnsignedByte unsignedByte;
    private String displayValue;

    VoipSignalingProtocol(Integer intValue, String displayValue) {
      ValidationUtils.checkAllNull(intValue, displayValue);
      // byteValue keeps only the low eight bits, so codes must stay within one byte to match
      // stored values.
      this.unsignedByte = new UnsignedByte(intValue.byteValue());
      this.displayValue = displayValue;
    }

    public UnsignedByte getUnsignedByte() {
      return unsignedByte;
    }

    public String getDisplayValue() {
      return displayValue;
    }

    public static VoipSignalingProtocol getVoipSignalingProtocol(UnsignedByte protocolValue) {
      // Scans the three constants in declaration order and compares them with UnsignedByte.equals;
      // the first match wins, and no match gives null. getObjectValue checks for null before
      // calling this.
      return Arrays.asList(VoipSignalingProtocol.values()).stream()
          .filter(
              voipSignalingProtocol -> protocolValue.equals(voipSignalingProtocol.getUnsignedByte()))
          .findFirst()
          .orElse(null);
    }
  }
}
