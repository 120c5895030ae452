/*
 * Converts Ipv6Address values to and from text. Output uses the format style chosen at
 * construction, while input is accepted in whatever form Ipv6Address.parse handles.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;

public class Ipv6AddressStringer implements Stringer<Ipv6Address> {

  /**
   * Used only for output. Parsing ignores it, so text written in one style can still be read by an
   * instance configured with another.
   */
  private final Ipv6Address.FormatStyle ipv6AddressFormat;

  public Ipv6AddressStringer(final Ipv6Address.FormatStyle ipv6AddressFormat) {
    ValidationUtils.checkNull(ipv6AddressFormat);
    this.ipv6AddressFormat = ipv6AddressFormat;
  }

  public Class<Ipv6Address> getType() {
    return Ipv6Address.class;
  }

  @Override
  public String toString(final Ipv6Address t) {
    ValidationUtils.checkNull(t);
    return t.format(ipv6AddressFormat);
  }

  @Override
  public Ipv6Address fromString(final String string) throws ConversionException {
    ValidationUtils.checkNull(string); // Validate input
    try {
      return Ipv6Address.parse(string);
    } catch (ParseException pe) {
      // The ParseException is dropped, and the message quotes the rejected input instead.
      throw new ConversionException("\"" + string + "\" is not a valid IPv6 address value.");
    }
  }

}
