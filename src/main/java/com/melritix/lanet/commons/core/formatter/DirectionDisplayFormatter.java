/*
 * Shows the direction held by an FFDirection field as its NFDataDirection display name; null
 * input, any other type or a field with no direction gives "-", and the locale is not used.
 */
package com.melritix.lanet.commons.core.formatter;

import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDirection;

import java.util.Locale;

public class DirectionDisplayFormatter implements DisplayFormatter {

  public DirectionDisplayFormatter() {
  }

  @Override
  public String getDisplayString(Object value, Locale locale) {
    if (value != null && value instanceof FFDirection) {
      FFDirection ffDirection = (FFDirection)value;
      NFDataDirection dataDirection = ffDirection.getObjectValue();
      if (dataDirection == null) {
        return "-";
      } else {
        return dataDirection.getDisplayName();
      }
    } else {
      return "-";
    }
  }
}
