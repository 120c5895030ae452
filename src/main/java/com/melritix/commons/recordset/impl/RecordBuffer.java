/*
 * Collects field assignments for one record without touching it, and offers a merged view in which
 * assigned fields come from the buffer and the rest come from an optional underlying record. The
 * assigned flags, not the buffered values, decide what is written back, so assigning null differs
 * from leaving a field alone. Callers set values, read or copy the merged view, apply the changes
 * to a list or a RecordWriter, then clear the buffer for reuse.
 */
package com.melritix.commons.recordset.impl;

import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.util.ValidationUtils;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * <p>Keeps buffered field updates for a record.</p>
 */
final class RecordBuffer {
  private final List<Object> buffer;
  private List<Object> underlyingRecord;
  /**
   * A live view that reads buffer, assigned and underlyingRecord on each call, so it reflects
   * later setFieldValue and setUnderlyingRecord calls.
   */
  private List<Object> compositeRecord = new CompositeRecord();
  private final boolean[] assigned;
  private boolean hasChanges;

  public RecordBuffer(int fieldCount) {
    this(fieldCount, null);
  }

  public RecordBuffer(int fieldCount, List<Object> underlyingRecord) {
    if (fieldCount < 1) {
      throw new IllegalArgumentException("must have at least 1 field");
    }

    // Pre-filled with nulls so set works at any index from 0 to fieldCount - 1; other indexes
    // throw from the list or the array.
    buffer = new ArrayList<>(Collections.nCopies(fieldCount, null));
    assigned = new boolean[fieldCount];
    this.underlyingRecord = underlyingRecord;
  }

  public void setFieldValue(int fieldIndex, Object value) {
    buffer.set(fieldIndex, value);
    assigned[fieldIndex] = true;
    hasChanges = true;
  }

  public void setUnderlyingRecord(List<Object> underlyingRecord) {
    this.underlyingRecord = underlyingRecord;
  }

  public Object getFieldValue(int fieldIndex) {
    return compositeRecord.get(fieldIndex);
  }

  public List<Object> copyToRecord() {
    return new ArrayList<>(compositeRecord);
  }

  public boolean hasChanges() {
    return hasChanges;
  }

  public void applyChanges(List<Object> record) {
    ValidationUtils.checkNull(record);

    // Only flagged fields are written. For example, after setFieldValue(2, x) on a four-field
    // buffer, only index 2 of the target changes.
    if (hasChanges) {
      for (int i = 0;  i < buffer.size();  i++) {
        if (assigned[i]) {
          record.set(i, buffer.get(i));
        }
      }
    }
  }

  public void applyChanges(RecordWriter record) {
    ValidationUtils.checkNull(record);

    if (hasChanges) {
      for (int i = 0;  i < buffer.size();  i++) {
        if (assigned[i]) {
          record.setFieldValue(i, buffer.get(i));
        }
      }
    }
  }

  public void clear() {
    // Skipped when nothing was assigned, because buffer and flags are then still in their reset
    // state.
    if (hasChanges) {
      hasChanges = false;
      Collections.fill(buffer, null);
      Arrays.fill(assigned, false);
    }
  }

  private class CompositeRecord extends AbstractList<Object> {
    @Override
    public Object get(int index) {
      // An unassigned field with no underlying record reads as null.
      return assigned[index] ? buffer.get(index) : underlyingRecord != null ? underlyingRecord.get(index) : null;
    }

    @Override
    public int size() {
      return buffer.size();
    }
  }
}
