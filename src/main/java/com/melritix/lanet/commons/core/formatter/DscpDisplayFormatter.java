/*
 * Turns a DSCP field into its display name, from either an FFTos field holding a Dscp or an
 * FFMedianetShortValue whose raw number indexes the Dscp list; other input gives "-".
 */
package com.melritix.lanet.commons.core.formatter;

import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetShortValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFTos;

import java.util.List;
import java.util.Locale;

public class DscpDisplayFormatter implements DisplayFormatter {

  // This data is used to map a medianet number (integer) to a Dscp type
  private final List<Dscp> DSCP_VALUES = Dscp.values();

  @Override
  public String getDisplayString(Object value, Locale locale) {
    if (value != null &&  value instanceof FFTos) {
      FFTos ffTos = (FFTos)value;
      Dscp dscp = ffTos.getObjectValue();
      if (dscp != null) {
        return dscp.getDisplayName();
      } else {
        return "-";
      }
    } else if (value != null && value instanceof FFMedianetShortValue) {
      FFMedianetShortValue ffShortValue = (FFMedianetShortValue)value;
      // Medianet fields show an invalid reading as "N/A", and a raw value that is null or at least
      // the size of the Dscp list also gives "N/A", so the lookup below never reads past the end
      // of the list.
      if (ffShortValue.isInvalid()) {
        return "N/A";
      } else {
        Short rawValue = ffShortValue.getRawValue();
        if (rawValue != null && rawValue < DSCP_VALUES.size()) {
          Dscp dscp = DSCP_VALUES.get(rawValue);
          return dscp.getDisplayName();
        } else {
          return "N/A";
        }
      }
    } else {
      return "-";
    }
  }
}
