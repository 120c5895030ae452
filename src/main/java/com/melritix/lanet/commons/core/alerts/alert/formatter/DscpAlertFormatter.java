/*
 * Shows a DSCP byte as its Dscp display name. When the Dscp constructor rejects the number with
 * IllegalArgumentException, it falls back to the plain decimal value.
 */
package com.melritix.lanet.commons.core.alerts.alert.formatter;

import com.melritix.lanet.commons.core.ip.port.Dscp;

public class DscpAlertFormatter implements AlertFormatter<Byte> {

  @Override
  public String formatToString(Byte value) {
    try {
      Dscp dscp = new Dscp(value.intValue());
      return dscp.getDisplayName();
    } catch (IllegalArgumentException iae) {
      return String.valueOf(value.intValue());
    }
  }
}
