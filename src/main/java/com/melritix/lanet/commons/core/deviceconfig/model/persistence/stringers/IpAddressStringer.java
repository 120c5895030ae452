/*
 * Converts an IpAddress to text and back. IPv6 output uses a configured format style, and null is
 * represented by a configured placeholder string in both directions, so a null address round-trips
 * as that placeholder.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;

import net.jcip.annotations.Immutable;

@Immutable
public class IpAddressStringer implements Stringer<IpAddress> {

  /**
   * Applied only when formatting; parsing goes through IpAddress.parse without it.
   */
  private final Ipv6Address.FormatStyle ipv6FormatStyle;
  /**
   * The text that stands for a null address: toString writes it for null, and fromString returns
   * null when the input equals it exactly.
   */
  private final String nullString;

  public IpAddressStringer(final Ipv6Address.FormatStyle ipv6FormatStyle, final String nullString) {
    ValidationUtils.checkNull(ipv6FormatStyle);
    ValidationUtils.checkNull(nullString);
    this.ipv6FormatStyle = ipv6FormatStyle;
    this.nullString = nullString;
  }

  public Class<IpAddress> getType() {
    return IpAddress.class;
  }

  @Override
  public String toString(final IpAddress t) {
    // A null address is written as nullString rather than refused.
    if (t != null) {
      return t.format(ipv6FormatStyle);
    } else {
      return nullString;
    }
  }

  @Override
  public IpAddress fromString(final String s) throws ConversionException {
    // The comparison is made from the placeholder's side, so a null s does not throw here and goes
    // on to IpAddress.parse. With nullString "" an empty input returns null.
    if (nullString.equals(s)) {
      return null;
    } else {
      try {
        return IpAddress.parse(s);
      } catch (ParseException pe) {
        throw new ConversionException(pe);
      }
    }
  }

}
