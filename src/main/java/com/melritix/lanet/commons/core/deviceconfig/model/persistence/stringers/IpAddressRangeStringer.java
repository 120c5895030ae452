/*
 * Converts an IpAddressRange to text with its format method. Text is read back by trying an IPv4
 * range parser and then an IPv6 one, and only the failure of both is reported.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.text.Stringer;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.IpUtils;

import net.jcip.annotations.Immutable;

@Immutable
public class IpAddressRangeStringer implements Stringer<IpAddressRange> {

  public Class<IpAddressRange> getType() {
    return IpAddressRange.class;
  }

  @Override
  public String toString(IpAddressRange ipAddressRange) {
    if (ipAddressRange == null) throw new IllegalArgumentException("ipAddressRange is null");
    return ipAddressRange.format();
  }

  @Override
  public IpAddressRange fromString(String string) throws ConversionException {
    if (string == null) throw new IllegalArgumentException("s is null");
    try {
      // IPv4 is tried first. The IPv6 parser runs only after that throws ParseException, so text
      // that both parsers accept always yields the IPv4 result.
      return IpUtils.parseIpv4AddressRangeStringToValue(string);
    } catch (ParseException pe) {
      try {
        return IpUtils.parseIpv6AddressRangeStringToValue(string);
      } catch (ParseException pe2) {
        // Neither ParseException is attached as a cause; the message carries only the rejected
        // input.
        throw new ConversionException("\"" + string + "\" is not a valid ip address range value.");
      }
    }
  }

}
