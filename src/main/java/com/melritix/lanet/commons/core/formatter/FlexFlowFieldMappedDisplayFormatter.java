/*
 * Shows a FlexFlowFieldMappedValue through the toString of its mapped object, or "-" when that
 * object is null. Every other value, null included, goes to a StringDisplayFormatter that is
 * created once per instance.
 */
package com.melritix.lanet.commons.core.formatter;

import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldMappedValue;

import java.util.Locale;

public class FlexFlowFieldMappedDisplayFormatter implements DisplayFormatter {

  private final StringDisplayFormatter stringDisplayFormatter;

  public FlexFlowFieldMappedDisplayFormatter() {
    this.stringDisplayFormatter = new StringDisplayFormatter();
  }

  @Override
  public String getDisplayString(Object value, Locale locale) {
    if (value instanceof FlexFlowFieldMappedValue) {
      FlexFlowFieldMappedValue<?, ?, ?> ffValue = (FlexFlowFieldMappedValue<?, ?, ?>)value;
      Object object = ffValue.getMappedObjectValue();
      return object == null ? "-" : object.toString();
    } else {
      return stringDisplayFormatter.getDisplayString(value, locale);
    }
  }
}
