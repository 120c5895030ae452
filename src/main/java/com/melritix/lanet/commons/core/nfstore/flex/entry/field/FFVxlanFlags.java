/*
 * Renders the first byte of a VXLAN flags field as a two-digit hex string and orders fields by
 * that byte's signed value.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

public class FFVxlanFlags extends AbstractFlexFlowFieldValue<String, Byte>
    implements FlexFlowFieldValue<String, Byte>, Comparable<FFVxlanFlags> {

  public FFVxlanFlags(byte[] value) {
    super(value);
  }

  @Override
  public FFVxlanFlags newInstance(byte[] value) {
    return new FFVxlanFlags(value);
  }

  @Override
  public String getObjectValue() {
    // Formatter treats a negative Byte as unsigned, so 8 gives "0x08" and -1 gives "0xFF".
    return String.format("0x%02X", getRawValue());
  }

  @Override
  public Byte getRawValue() {
    return getByteValue()[0];
  }

  @Override
  public int compareTo(FFVxlanFlags o) {
    Byte thisByteValue = getRawValue();
    Byte otherByteValue = o.getRawValue();
    return thisByteValue.compareTo(otherByteValue);
  }
}
