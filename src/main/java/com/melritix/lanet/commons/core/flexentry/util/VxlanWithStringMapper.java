/*
 * Turns a numeric flex field value into a display string of the form "mapped (original)" when an
 * options mapping exists for the field's info element. isValid limits the mapper to template
 * fields whose info element id equals the one given at construction. getJsonValueAt returns the
 * input unchanged when there is no mapping, the value is not numeric, or the mapped string is null
 * or empty.
 */
package com.melritix.lanet.commons.core.flexentry.util;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

public class VxlanWithStringMapper implements FlexFieldMapper {

  private final InfoElementId originalFieldId;

  public VxlanWithStringMapper(InfoElementId originalFieldId) {
    ValidationUtils.checkNull(originalFieldId);
    this.originalFieldId = originalFieldId;
  }

  @Override
  public boolean isValid(FlexFlowTemplateField flexFlowTemplateField) {
    InfoElementId infoElementId = flexFlowTemplateField.getInfoElementId();
    return originalFieldId.equals(infoElementId);
  }

  @Override
  public Object getJsonValueAt(FlexFlowTemplateField flexFlowTemplateField, FlexDataEntry flexDataEntry,
                               FlexFlowOptionsManager flexFlowOptionsManager, Object value) {
    // The mapping is looked up under the display name of the ALL technology type for every field,
    // and a null result means the value passes through untouched.
    FlexFlowOptionsMapper mapper = flexFlowOptionsManager
      .getMapping(FlowTechnologyType.ALL.getDisplayName(), flexFlowTemplateField.getInfoElementId());
    if (mapper == null) {
      return value;
    }

    Number numberValue = null;
    if (value instanceof String) {
      // the original value type was not Long, we have to check if value is parsable to number
      try {
        // NumberFormatException is an IllegalArgumentException, so a non-numeric string such as
        // "abc", or " 12" with its space, lands in the catch and is returned as is.
        numberValue = Long.parseLong((String) value);
      } catch (IllegalArgumentException e) {
        return value;
      }
    }

    // Non-string values that are not Numbers, and a null value, are returned unchanged here.
    if (numberValue == null && !(value instanceof Number)) {
      // only numeric values are mapped
      return value;
    }

    // The original text is the lookup key, not the parsed number, so "007" is looked up as "007"
    // rather than "7"; the parse above only checks that the value is numeric.
    String stringValue = value.toString();
    String mappedString = mapper.getMappedString(stringValue);
    if (mappedString == null || mappedString.isEmpty()) {
      return value;
    }

    // For example, value 42 with mapped string "abc" gives "abc (42)".
    return mappedString.concat(" (").concat(stringValue).concat(")");
  }

}
