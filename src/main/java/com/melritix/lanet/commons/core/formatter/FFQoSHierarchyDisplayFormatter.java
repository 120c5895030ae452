/*
 * Shows the mapped text of either QoS class hierarchy field type, FFQoSClassHierarchy or
 * FFQoSClassHierarchyClassDerived, and "-" for anything else, null included. The locale is not
 * used, and the mapped value is returned as given.
 */
package com.melritix.lanet.commons.core.formatter;

import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFQoSClassHierarchy;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFQoSClassHierarchyClassDerived;

import java.util.Locale;

public class FFQoSHierarchyDisplayFormatter implements DisplayFormatter {

  public FFQoSHierarchyDisplayFormatter() {
  }

  @Override
  public String getDisplayString(Object value, Locale locale) {
    if (value instanceof FFQoSClassHierarchy) {
      FFQoSClassHierarchy hierarchy = (FFQoSClassHierarchy)value;
      return hierarchy.getMappedObjectValue();
    }
    else if (value instanceof FFQoSClassHierarchyClassDerived) {
      FFQoSClassHierarchyClassDerived hierarchy = (FFQoSClassHierarchyClassDerived)value;
      return hierarchy.getMappedObjectValue();
    } else {
      return "-";
    }
  }
}
