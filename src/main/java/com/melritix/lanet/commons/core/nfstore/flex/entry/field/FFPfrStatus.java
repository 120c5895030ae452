/*
 * Decodes a two-byte flex-flow status field into a fixed text label. getRawValue turns the stored
 * bytes into a Short through FFDataHelper, getObjectValue matches that number against a table of
 * known codes, and compareTo orders instances by the resulting label. Nothing is cached and no
 * external mapper is involved, so the label depends only on the bytes given to the constructor.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;

import org.apache.commons.codec.binary.Hex;

/**
 * Raw value is a Short and object value a String label; unlike the reason field, this class has no
 * mapped-value support.
 */
public class FFPfrStatus extends AbstractFlexFlowFieldValue<String, Short> implements FlexFlowFieldValue<String, Short>, Comparable<FFPfrStatus> {

  public FFPfrStatus(byte[] value) {
    super(value);
  }

  /**
   * One-byte form, so the Short is decoded from a single-element array.
   */
  public FFPfrStatus(byte value) {
    super(new byte[] {value});
  }

  @Override
  public FFPfrStatus newInstance(byte[] value) {
    // The copy carries no state beyond its bytes, so it labels the same bytes identically.
    return new FFPfrStatus(value);
  }

  @Override
  public String getObjectValue() {
    // Example: a decoded value of 513 gives "BR: up", and 4097 gives "Exit: up".
    if (getRawValue().shortValue() == 256) {
      return "MC: going down";
    }
    if (getRawValue().shortValue() == 257) {
      return "MC: going up";
    }
    if (getRawValue().shortValue() == 512) {
      return "BR: down";
    }
    if (getRawValue().shortValue() == 513) {
      return "BR: up";
    }
    if (getRawValue().shortValue() == 4096) {
      return "Exit: down";
    }
    if (getRawValue().shortValue() == 4097) {
      return "Exit: up";
    }
    if (getRawValue().shortValue() == 4098) {
      return "Exit: an RSVP connection set up";
    }
    if (getRawValue().shortValue() == 4099) {
      return "Exit: an RSVP connection disconnected";
    }
    // Codes from 4352 to 4356 describe exit policy states.
    if (getRawValue().shortValue() == 4352) {
      return "Exit: InPolicy";
    }
    if (getRawValue().shortValue() == 4353) {
      return "Exit: cost-minimization OOP";
    }
    if (getRawValue().shortValue() == 4354) {
      return "Exit: range OOP";
    }
    if (getRawValue().shortValue() == 4356) {
      return "Exit: utilization OOP";
    }
    if (getRawValue().shortValue() == 8192) {
      return "Internal Interface: down";
    }
    if (getRawValue().shortValue() == 8193) {
      return "Internal Interface: up";
    }
    if (getRawValue().shortValue() == 12288) {
      return "Passive Update: Not Current Interface";
    }
    if (getRawValue().shortValue() == 12289) {
      return "Passive Update: Current Interface";
    }
    if (getRawValue().shortValue() == 12544) {
      return "Passive Performance: InPolicy Performance";
    }
    if (getRawValue().shortValue() == 12545) {
      return "Passive Performance: round-trip time";
    }
    if (getRawValue().shortValue() == 12546) {
      return "Passive Performance: loss";
    }
    if (getRawValue().shortValue() == 12547) {
      return "Passive Performance: unreachable";
    }
    if (getRawValue().shortValue() == 16384) {
      return "Active Update: Not Current Interface";
    }
    if (getRawValue().shortValue() == 16385) {
      return "Active Update: Current Interface";
    }
    if (getRawValue().shortValue() == 16640) {
      return "Active Performance: InPolicy";
    }
    if (getRawValue().shortValue() == 16641) {
      return "Active Performance: round-trip time";
    }
    if (getRawValue().shortValue() == 16642) {
      return "Active Performance: loss";
    }
    if (getRawValue().shortValue() == 16643) {
      return "Active Performance: unreachable";
    }
    if (getRawValue().shortValue() == 16654) {
      return "Active Performance: jitter";
    }
    if (getRawValue().shortValue() == 16655) {
      return "Active Performance: MOS";
    }
    // The TC Uncontrol codes start at 20481, and the TC OOP codes follow the same pattern starting
    // at 21505.
    if (getRawValue().shortValue() == 20481) {
      return "TC Uncontrol: round-trip-time";
    }
    if (getRawValue().shortValue() == 20482) {
      return "TC Uncontrol: loss";
    }
    if (getRawValue().shortValue() == 20483) {
      return "TC Uncontrol: unreachable";
    }
    if (getRawValue().shortValue() == 20484) {
      return "TC Uncontrol: cost-minimization";
    }
    if (getRawValue().shortValue() == 20485) {
      return "TC Uncontrol: utilization";
    }
    if (getRawValue().shortValue() == 20486) {
      return "TC Uncontrol: range";
    }
    if (getRawValue().shortValue() == 20494) {
      return "TC Uncontrol: jitter";
    }
    if (getRawValue().shortValue() == 20495) {
      return "TC Uncontrol: MOS";
    }
    if (getRawValue().shortValue() == 20736) {
      return "TC is in Choose State";
    }
    if (getRawValue().shortValue() == 20992) {
      return "TC is in Holddown State";
    }
    if (getRawValue().shortValue() == 21248) {
      return "TC is in InPolicy State";
    }
    if (getRawValue().shortValue() == 21505) {
      return "TC OOP round-trip-time";
    }
    if (getRawValue().shortValue() == 21506) {
      return "TC OOP loss";
    }
    if (getRawValue().shortValue() == 21507) {
      return "TC OOP unreachable";
    }
    if (getRawValue().shortValue() == 21508) {
      return "TC OOP cost-minimization";
    }
    if (getRawValue().shortValue() == 21509) {
      return "TC OOP utilization";
    }
    if (getRawValue().shortValue() == 21510) {
      return "TC OOP range";
    }
    if (getRawValue().shortValue() == 21518) {
      return "TC OOP jitter";
    }
    if (getRawValue().shortValue() == 21519) {
      return "TC OOP MOS";
    }
    if (getRawValue().shortValue() == 24576) {
      return "Cost-Minimization: re-start";
    }
    if (getRawValue().shortValue() == 24577) {
      return "Cost-Minimization: update";
    }
    if (getRawValue().shortValue() == 24578) {
      return "Cost-Minimization: rollup update";
    }
    if (getRawValue().shortValue() == 24579) {
      return "Cost-Minimization: end-of-month update";
    }
    // Any code not listed, for example 4355, falls through to "0x" plus the lowercase hex of the
    // stored bytes.
    return "0x" + new String(Hex.encodeHex(getByteValue()));
  }

  @Override
  public Short getRawValue() {
    return FFDataHelper.byteArrayToShort(getByteValue());
  }

  @Override
  public int compareTo(FFPfrStatus o) {
    return this.getObjectValue().compareTo(o.getObjectValue());
  }

}
