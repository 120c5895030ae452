package com.melritix.commons.recordset;

import com.melritix.commons.recordset.ex.FieldNotFoundException;
import com.melritix.commons.recordset.ex.InvalidRecordReaderException;

import java.util.List;

/**
 * The interface for basic, read-only access to a record, as provided by a recordset cursor.
 * 
 * @see Recordset
 * @see RecordsetCursor
 */
public interface RecordReader {

  /**
   * Accesses the individual field value in the record by field name.
   * 
   * @param fieldName the field name
   * @return the value of the field
   * @throws FieldNotFoundException if the field name is not defined in the recordset for the record
   * @throws InvalidRecordReaderException if the reader can't access the record
   */
  public <T> T getFieldValue(String fieldName) throws FieldNotFoundException, InvalidRecordReaderException;

  /**
   * Accesses the individual field value in the record by field index.
   * 
   * @param fieldIndex the field index
   * @return the value of the field
   * @throws FieldNotFoundException if the field index is not defined in the recordset for the record
   * @throws InvalidRecordReaderException if the reader can't access the record
   */
  public <T> T getFieldValue(int fieldIndex) throws FieldNotFoundException, InvalidRecordReaderException;

  /**
   * Accesses the record in its entirety as a list of values (see {@link Recordset#getFields()} for the definition of the fields and
   * their indexes).
   * 
   * @return the record as a list of values
   * @throws InvalidRecordReaderException if the reader can't access the record
   */
  public List<Object> getRecord() throws InvalidRecordReaderException;

}
