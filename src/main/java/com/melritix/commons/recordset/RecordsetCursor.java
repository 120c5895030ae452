package com.melritix.commons.recordset;

import com.melritix.commons.recordset.ex.FieldNotFoundException;
import com.melritix.commons.recordset.ex.InvalidCursorException;
import com.melritix.commons.recordset.ex.InvalidCursorPositionException;
import com.melritix.commons.recordset.ex.RecordNotFoundException;

import java.util.List;

/**
 * A recordset cursor that provides basic access to the recordset.
 * 
 * @see Recordset
 */
public interface RecordsetCursor extends RecordReader, RecordWriter {

  /**
   * Obtains the {@link RecordsetProvider} instance of this cursor.
   * 
   * @return the defining {@link RecordsetProvider} instance
   * @see RecordsetProvider
   * @see FieldDef
   */
  public RecordsetProvider getRecordsetProvider();
  
  /**
   * Indicates whether the record format contains the specified field.
   * 
   * @param fieldName field name
   * @return whether or not the record format contains the specified field
   */
  public boolean hasField(String fieldName);

  /**
   * Returns the ordered list of the names of each of the fields in the record format.
   * <p>
   * The list position for each field name is the field's positional index for access to a record field.
   * 
   * @return the list of defined field names of the record
   */
  public List<String> getFieldNames();

  /**
   * Returns the list of the various fields defined in the record format.
   * <p>
   * The list position for each Field object is the field's positional index for access to a record field.
   * 
   * @return the list of defined fields of the record
   */
  public List<FieldDef> getFields();

  /**
   * Returns the definition for the specified field name.
   * 
   * @param fieldName the field name, which <em>should</em> exist in the record format
   * @return the field definition for the field name
   */
  public FieldDef getField(String fieldName);
  
  /**
   * Returns the record field index of the specified field name.
   * 
   * @param fieldName a field name
   * @return the field index
   * @throws FieldNotFoundException when fieldName does not exist
   */
  public int getFieldIndex(String fieldName) throws FieldNotFoundException;
  
  /**
   * Returns the number of records in this recordset cursor.
   * 
   * @return the number of records in this recordset cursor
   * @throws InvalidCursorException if the cursor is invalid
   */
  public int size() throws InvalidCursorException;

  /**
   * Indicates whether this recordset cursor contains no rows.
   * 
   * @return whether or not this recordset cursor contains no records
   */
  public default boolean isEmpty() {
    // This compiles without a throws clause, so InvalidCursorException must be unchecked. An
    // invalid cursor therefore makes isEmpty throw it just as size() does.
    return size() <= 0;
  }

  /**
   * Returns the current position in the recordset (see {@link #position(int)}).
   * 
   * @return the current position
   * @throws InvalidCursorException if the cursor is invalid
   * @see #position(int)
   */
  public int position() throws InvalidCursorException;

  /**
   * Sets the cursor position to the specified index.
   * 
   * @param position the index position to use
   * @throws InvalidCursorPositionException if the provided position would exceed the bounds of the {@code Recordset}
   * @throws InvalidCursorException if the cursor is invalid
   * @see #position()
   */
  public void position(int position) throws InvalidCursorPositionException, InvalidCursorException;

  /**
   * Repositions this ({@code this}) recordset cursor to before its first row.
   * 
   * @throws InvalidCursorException if the cursor is invalid
   */
  public void beforeFirst() throws InvalidCursorException;

  /**
   * Repositions this ({@code this}) recordset cursor to after its last row.
   * 
   * @throws InvalidCursorException if the cursor is invalid
   */
  public void afterLast() throws InvalidCursorException;

  /**
   * Returns whether there is a next row in this recordset cursor.
   * 
   * @return whether or not there is a next row in this recordset cursor
   * @throws InvalidCursorException if the cursor is invalid
   */
  public boolean hasNext() throws InvalidCursorException;

  /**
   * Returns whether there is a previous row in this recordset cursor.
   * 
   * @return whether or not there is a previous row in this recordset cursor
   * @throws InvalidCursorException if the cursor is invalid
   */
  public boolean hasPrevious() throws InvalidCursorException;

  /**
   * Returns whether there is a current row in this recordset cursor.
   * 
   * @return whether or not there is a current row in this recordset cursor
   * @throws InvalidCursorException if the cursor is invalid
   */
  public boolean hasCurrent() throws InvalidCursorException;

  /**
   * Moves to the next row in this recordset cursor.
   * 
   * @throws InvalidCursorPositionException if the new position would fall outside of the Recordset's boundaries
   * @throws InvalidCursorException if the cursor is invalid
   */
  public void next() throws InvalidCursorPositionException, InvalidCursorException;

  /**
   * Moves to the previous row in this recordset cursor.
   * 
   * @throws InvalidCursorPositionException if the new position would fall outside of the Recordset's boundaries
   * @throws InvalidCursorException if the cursor is invalid
   */
  public void previous() throws InvalidCursorPositionException, InvalidCursorException;

  /**
   * Deletes the current row from this recordset.
   * 
   * @throws RecordNotFoundException if at the time of the call there is no row at the current cursor position
   * @throws InvalidCursorException if the cursor is invalid
   */
  public void delete() throws RecordNotFoundException, InvalidCursorException;
  
  /**
   * Converts the recordset cursor back to a {@link Recordset} instance.
   * 
   * @return a {@code Recordset} instance representative of this {@code RecordsetCursor}
   */
  public Recordset toRecordset();
}
