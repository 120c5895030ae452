/*
 * Shows the IpAddress inside an FFIpAddress field using Ipv6Address.FormatStyle.COMPRESS_ZEROS.
 * Null input, any other type or a field with no address gives "-", and the locale is not used.
 */
package com.melritix.lanet.commons.core.formatter;

import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIpAddress;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;

import java.util.Locale;

public class IpAddressDisplayFormatter implements DisplayFormatter {

  public IpAddressDisplayFormatter() {
  }

  @Override
  public String getDisplayString(Object value, Locale locale) {
    if (value != null && value instanceof FFIpAddress) {
      FFIpAddress ffIpAddress = (FFIpAddress)value;
      IpAddress ipAddress = ffIpAddress.getObjectValue();
      if (ipAddress != null) {
        return ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS);
      } else {
        return "-";
      }
    } else {
      return "-";
    }
  }
}
