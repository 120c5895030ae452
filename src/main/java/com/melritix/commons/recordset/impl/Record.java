/*
 * Wraps a non-null list of field values as a serializable record. The list is kept by reference,
 * not copied, so RecordStore's buffered updates change the record in place through getFieldValues.
 */
package com.melritix.commons.recordset.impl;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

/**
 * <p>Denotes a record with field values.</p>
 */
@NotThreadSafe
final class Record implements Serializable {
  private final List<Object> fieldValues;

  public Record(List<Object> fieldValues) {
    ValidationUtils.checkNull(fieldValues);

    this.fieldValues = fieldValues;
  }

  public List<Object> getFieldValues() {
    return fieldValues;
  }

  @Override
  public String toString() {
    // String.valueOf renders null field values as "null".
    return "Record[fieldValues=" + fieldValues.stream().map(String::valueOf).collect(Collectors.joining(", ")) + "]";
  }
}
