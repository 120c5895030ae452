package com.melritix.commons.recordset;

import com.melritix.commons.recordset.ex.DuplicateRecordException;
import com.melritix.commons.recordset.ex.FieldNotFoundException;
import com.melritix.commons.recordset.ex.InvalidFieldValueException;
import com.melritix.commons.recordset.ex.InvalidRecordWriterException;

/**
 * This interface provides the update methods for {@link Recordset} cursors and appenders.
 * 
 * @see RecordsetCursor
 */
public interface RecordWriter {

  /**
   * Sets the value of a single field in the record.
   * 
   * @param fieldName name of the field
   * @param value new field value
   * @throws FieldNotFoundException if the field does not exist
   * @throws InvalidFieldValueException if the specified value is invalid for the field
   * @throws InvalidRecordWriterException if the writer can't write the record
   */
  public void setFieldValue(String fieldName, Object value) throws FieldNotFoundException, InvalidFieldValueException, InvalidRecordWriterException;

  /**
   * Sets the value of a single field in the record.
   * 
   * @param fieldIndex index of the field
   * @param value new field value
   * @throws FieldNotFoundException if the field does not exist
   * @throws InvalidFieldValueException if the specified value is invalid for the field
   * @throws InvalidRecordWriterException if the writer can't write the record
   */
  public void setFieldValue(int fieldIndex, Object value) throws FieldNotFoundException, InvalidFieldValueException, InvalidRecordWriterException;

  /**
   * Sets values for all fields of the record. This is a convenience method that
   * allows one-line definitions of the entire record.
   * 
   * @param values values for each field, in order
   * @throws FieldNotFoundException if at least one field does not exist for the value
   * @throws InvalidFieldValueException if at least one specified value is invalid for its field
   * @throws InvalidRecordWriterException if the writer can't write the record
   */
  public default void setFieldValues(Object... values) throws FieldNotFoundException, InvalidFieldValueException, InvalidRecordWriterException {
    // Values map by position: values[i] goes to field i. Fewer values than fields leaves the
    // remaining fields as they are. A value past the last field reaches setFieldValue with an
    // index the record lacks, which the contract reports as FieldNotFoundException. Fields set
    // before a failure stay set. A null array, including a bare setFieldValues(null), throws
    // NullPointerException at values.length.
    for (int i = 0; i < values.length; i++) {
      setFieldValue(i, values[i]);
    }
  }

  /**
   * Commits changes to the record.
   * 
   * @throws InvalidFieldValueException if at least one field does not have a valid value
   * @throws DuplicateRecordException if the record would duplicate an existing record with respect to any unique index (see
   *           {@link Recordset#setPrimaryIndex(com.melritix.commons.recordset.index.IndexDef)} and
   *           {@link Recordset#addSecondaryIndex(com.melritix.commons.recordset.index.IndexDef)})
   * @throws InvalidRecordWriterException if the writer can't write the record
   */
  public void commit() throws InvalidFieldValueException, DuplicateRecordException, InvalidRecordWriterException;

  /**
   * Clears the record.
   */
  public void clear();

}
