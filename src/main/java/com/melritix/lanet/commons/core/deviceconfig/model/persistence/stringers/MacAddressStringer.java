/*
 * Converts MacAddress values to and from text in a single layout chosen at construction. The same
 * MacAddress.Format is passed to both formatting and parsing, so an instance reads the layout it
 * writes.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.text.Stringer;
import com.melritix.lanet.commons.domain.lan.MacAddress;

import net.jcip.annotations.Immutable;

@Immutable
public class MacAddressStringer implements Stringer<MacAddress> {

  /**
   * Shared by toString and fromString; a null format is refused in the constructor.
   */
  private final MacAddress.Format format;

  public MacAddressStringer(MacAddress.Format format) {
    if (format == null) throw new IllegalArgumentException("format is null");
    this.format = format;
  }

  public Class<MacAddress> getType() {
    return MacAddress.class;
  }

  @Override
  public String toString(MacAddress macAddress) {
    // Null is refused rather than given placeholder text.
    if (macAddress == null) throw new IllegalArgumentException("macAddress is null");
    return macAddress.format(format);
  }

  @Override
  public MacAddress fromString(String string) throws ConversionException {
    if (string == null) throw new IllegalArgumentException("s is null");
    try {
      return MacAddress.parse(format, string);
    } catch (ParseException pe) {
      // Parse detail is discarded; only the rejected input appears in the message.
      throw new ConversionException("\"" + string + "\" is not a valid MAC address value.");
    }
  }

}
