/*
 * Shows a flow field whose object value is an IndexedDisplayString as its index followed by its
 * display name in brackets, so index 3 and name "abc" give "3 (abc)"; every other input gives the
 * placeholder.
 */
package com.melritix.lanet.commons.core.formatter;

import com.melritix.commons.util.IndexedDisplayString;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;

import java.util.Locale;

public class IndexedStringDisplayFormatter implements DisplayFormatter {

  private final String defaultNoDataPlaceHolder;

  public IndexedStringDisplayFormatter() {
    this.defaultNoDataPlaceHolder = "-";
  }

  public IndexedStringDisplayFormatter(String defaultNoDataPlaceHolder) {
    // A custom placeholder is passed through ValidationUtils.checkEmptyString; the no-argument
    // constructor uses "-".
    ValidationUtils.checkEmptyString(defaultNoDataPlaceHolder);
    this.defaultNoDataPlaceHolder = defaultNoDataPlaceHolder;
  }

  @Override
  public String getDisplayString(Object value, Locale locale) {
    if (value instanceof FlexFlowFieldValue) {
      FlexFlowFieldValue<?, ?> ffValue = (FlexFlowFieldValue<?, ?>)value;
      Object object = ffValue.getObjectValue();
      if (object instanceof IndexedDisplayString) {
        IndexedDisplayString indexedDisplayString = (IndexedDisplayString)object;
        return indexedDisplayString.getIndexValue() + " (" + indexedDisplayString.getDisplayName() + ")";
      }
    }
    return defaultNoDataPlaceHolder;
  }
}
