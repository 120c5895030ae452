/*
 * Converts Ipv4Address values to and from dotted text, using the address's format method for
 * output and Ipv4Address.parse for input.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.text.Stringer;
import com.melritix.lanet.common.domain.ip.Ipv4Address;

import net.jcip.annotations.Immutable;

@Immutable
public class Ipv4AddressStringer implements Stringer<Ipv4Address> {

  public Class<Ipv4Address> getType() {
    return Ipv4Address.class;
  }

  @Override
  public String toString(final Ipv4Address ipAddress) {
    // Null is refused; no placeholder text exists for a missing address.
    if (ipAddress == null) throw new IllegalArgumentException("ipAddress is null");
    return ipAddress.format();
  }

  @Override
  public Ipv4Address fromString(final String string) throws ConversionException {
    if (string == null) throw new IllegalArgumentException("s is null");
    try {
      return Ipv4Address.parse(string);
    } catch (ParseException pe) {
      // The ParseException is not kept as a cause. The message names the rejected input instead,
      // for example "\"1.2.3\" is not a valid IPv4 address value."
      throw new ConversionException("\"" + string + "\" is not a valid IPv4 address value.");
    }
  }

}
