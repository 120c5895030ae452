/*
 * Reads a short from the field bytes through FFDataHelper; getObjectValue and getRawValue return
 * the same number. When an options mapper is set, getMappedObjectValue looks the number up and
 * shows a name with the number in brackets. toString uses that mapped text, and compareTo uses the
 * plain short.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.google.common.base.Strings;
import com.melritix.commons.text.StringUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;

public class FFVxlanSgt extends AbstractFlexFlowFieldValue<Short, Short>
    implements FlexFlowFieldMappedValue<String, Short, Short>, Comparable<FFVxlanSgt> {
  private FlexFlowOptionsMapper flexFlowOptionsMapper;

  public FFVxlanSgt(byte[] value) {
    super(value);
  }

  @Override
  public FFVxlanSgt newInstance(byte[] value) {
    return new FFVxlanSgt(value);
  }

  @Override
  public void setFlexFlowOptionsMapper(FlexFlowOptionsMapper flexFlowOptionsMapper) {
    this.flexFlowOptionsMapper = flexFlowOptionsMapper;
  }

  @Override
  public String getMappedObjectValue() {
    Short objectValue = getObjectValue();
    if (objectValue == null || flexFlowOptionsMapper == null) {
      // A missing value gives an empty string; a missing mapper gives the plain number.
      return objectValue == null ? "" : objectValue.toString();
    }
    // The mapper is keyed by the decimal string of the value.
    String mappedString = flexFlowOptionsMapper.getMappedString(objectValue.toString());
    if (StringUtils.isNullOrEmptyString(mappedString)) {
      return objectValue.toString();
    }
    // Example: value 17 mapped to "Employees" gives "Employees (17)"; a null or empty mapping
    // falls back to "17".
    return mappedString + " (" + objectValue + ")";
  }

  @Override
  public Short getObjectValue() {
    return getRawValue();
  }

  @Override
  public Short getRawValue() {
    return FFDataHelper.byteArrayToShort(getByteValue());
  }

  @Override
  public int compareTo(FFVxlanSgt o) {
    Short thisShort = getObjectValue();
    Short otherShort = o.getObjectValue();
    return thisShort.compareTo(otherShort);
  }

  @Override
  public String toString() {
    String mappedObjectValue = getMappedObjectValue();
    // Only a missing value makes the mapped text empty, and in that case the fallback below also
    // returns an empty string.
    if (!Strings.isNullOrEmpty(mappedObjectValue)) {
      return mappedObjectValue;
    }
    Short objectValue = getObjectValue();
    return objectValue == null ? "" : objectValue.toString();
  }
}
