/*
 * Shows an FFMedianetInterarrivalJitter raw value as its plain Long text, with no grouping, units
 * or locale. An invalid reading gives "N/A", while a null raw value, null input or any other type
 * gives "-".
 */
package com.melritix.lanet.commons.core.formatter;

import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetInterarrivalJitter;

import java.util.Locale;

public class InterarrivalJitterSecondsDisplayFormatter implements DisplayFormatter {

  @Override
  public String getDisplayString(Object value, Locale locale) {
    if (value != null && value instanceof FFMedianetInterarrivalJitter) {
      FFMedianetInterarrivalJitter jitterValue = (FFMedianetInterarrivalJitter)value;
      if (jitterValue.isInvalid()) {
        return "N/A";
      } else {
        Long rawValue = jitterValue.getRawValue();
        if (rawValue != null) {
          return rawValue.toString();
        } else {
          return "-";
        }
      }
    } else {
      return "-";
    }
  }
}
