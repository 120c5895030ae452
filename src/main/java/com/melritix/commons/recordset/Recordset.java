package com.melritix.commons.recordset;

import com.melritix.commons.recordset.ex.DuplicateFieldException;
import com.melritix.commons.recordset.ex.DuplicateIndexException;
import com.melritix.commons.recordset.ex.DuplicateRecordException;
import com.melritix.commons.recordset.ex.FieldInUseException;
import com.melritix.commons.recordset.ex.FieldNotFoundException;
import com.melritix.commons.recordset.ex.IndexNotFoundException;
import com.melritix.commons.recordset.ex.InvalidFieldValueException;
import com.melritix.commons.recordset.ex.InvalidReferenceException;
import com.melritix.commons.recordset.ex.RecordConstraintException;
import com.melritix.commons.recordset.index.IndexDef;
import com.melritix.commons.recordset.query.BasicQuery;
import com.melritix.commons.recordset.query.DeleteQuery;
import com.melritix.commons.recordset.query.UpdateQuery;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * An object to manipulate structured in-memory data with a SQL-like query
 * language.
 * <p>
 * The recordset is composed of records that each have the same format. Each
 * record has zero or more fields and is accessed positionally, <em>i.e.</em>
 * with a 0-based index. The fields of each record are described by
 * {@link #getFields()}.
 * <p>
 * The recordset can have an optional primary index
 * (see {@link #setPrimaryIndex(IndexDef)}) and secondary indexes
 * (see {@link #addSecondaryIndex(IndexDef)}).
 * <p>
 * The recordset can be used as a temporary datastore in which various query
 * types can be performed: SELECTs (see {@link #select(String...)} for example),
 * UPDATEs (see {@link #update()}) and DELETEs (see {@link #delete()}).
 * <p>
 * The {@code Recordset} is <em>not thread-safe</em>.
 * </p>
 * 
 * @see RecordsetProvider
 * @see IndexDef
 */
@NotThreadSafe
public interface Recordset extends Serializable {

  /**
   * Obtains the {@link RecordsetProvider} instance of this {@code Recordset}.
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
   * Adds the specified field to the record format of this ({@code this}) table.
   * 
   * @param field the field to add
   * @throws DuplicateFieldException if the field name exists in the record format of this table
   * @throws InvalidReferenceException if the specified field is invalid
   * @throws InvalidFieldValueException if the specified field has a default value that is incompatible with the defined data type of the
   *         field
   */
  public void addField(FieldDef field) throws DuplicateFieldException, InvalidReferenceException, InvalidFieldValueException;

  /**
   * Updates the specified field in the record format of this ({@code this}) table.
   * 
   * @param field the field to update
   * @throws FieldNotFoundException if the field name does not exist in the record format of this table
   * @throws InvalidReferenceException if the specified field is invalid
   * @throws InvalidFieldValueException if the specified field has a default value that is incompatible with the defined data type of the
   *         field
   */
  public void updateField(FieldDef field) throws FieldNotFoundException, InvalidReferenceException, InvalidFieldValueException;

  /**
   * Removes the named field from the record format of this ({@code this}) table.
   * 
   * @param fieldName the name of the field to remove
   * @throws FieldNotFoundException if the field is not defined in this record format
   * @throws FieldInUseException if the field is in use and can't be removed
   * @throws RecordConstraintException if removing the field would violate a record constraint
   */
  public void removeField(String fieldName) throws FieldNotFoundException, FieldInUseException, RecordConstraintException;

  /**
   * Removes the indexed field from the record format of this ({@code this}) table.
   * 
   * @param fieldIndex the index of the field to remove
   * @throws FieldNotFoundException if the field is not defined in this record format
   * @throws FieldInUseException if the field is in use and can't be removed
   * @throws RecordConstraintException if removing the field would violate a record constraint
   */
  public void removeField(int fieldIndex) throws FieldNotFoundException, FieldInUseException, RecordConstraintException;

  /**
   * Defines the specified index as primary index of this ({@code this}) table.
   * 
   * @param primary the new primary index to use
   * @throws FieldNotFoundException if the primary index uses unknown field
   * @throws DuplicateRecordException if the index would create duplicate records if adopted
   */
  public void setPrimaryIndex(IndexDef primary) throws FieldNotFoundException, DuplicateRecordException;

  /**
   * Tests for a defined index with the specified name.
   * 
   * @param name the name of the index to test for
   * @return whether or not an index with the specified name has been defined
   * @see #getPrimaryIndex()
   */
  public boolean hasIndex(String name);

  /**
   * Returns the index definition for the primary index.
   * 
   * @return the primary index
   * @see #getSecondaryIndexes()
   */
  public IndexDef getPrimaryIndex();

  /**
   * Returns the list of secondary index names, which corresponds to the
   * ordered list of secondary indexes returned from
   * {@link #getSecondaryIndexes()}.
   * 
   * @return the list of secondary index names
   * @see #getSecondaryIndexes()
   * @see #getPrimaryIndex()
   * @see #hasIndex(String)
   */
  public List<String> getSecondaryIndexNames();

  /**
   * Returns the list of secondary indexes, which corresponds to the ordered
   * list of index names returned from {@link #getSecondaryIndexNames()}.
   * 
   * @return the list of secondary index definitions
   * @see #getSecondaryIndexNames()
   * @see #getPrimaryIndex()
   * @see #hasIndex(String)
   */
  public List<IndexDef> getSecondaryIndexes();

  /**
   * Adds the specified index as a secondary index of this ({@code this}) table.
   * 
   * @param index the new secondary index to add
   * @throws DuplicateIndexException if the index already exists
   * @throws FieldNotFoundException if the index uses unknown fields
   * @throws DuplicateRecordException if the specified index is a unique index
   *           and this Recordset has one or more records that do not adhere to
   *           the uniqueness constraints
   */
  public void addSecondaryIndex(IndexDef index) throws DuplicateIndexException, FieldNotFoundException, DuplicateRecordException;

  /**
   * Removes the secondary index identified by the specified index name.
   * 
   * @param indexName the name of the index to remove
   * @throws IndexNotFoundException if the named index does not exist
   */
  public void removeSecondaryIndex(String indexName) throws IndexNotFoundException;

  /**
   * Returns the number of records in this ({@code this}) table.
   * 
   * @return the number of records in this table
   */
  public int size();

  /**
   * Indicates whether this table contains no rows.
   * 
   * @return whether or not this table contains no rows
   */
  public default boolean isEmpty() {
    // This follows size() alone, so an implementation that overrides size changes this result too.
    // Because the test is <= 0, a negative size also counts as empty.
    return size() <= 0;
  }

  /**
   * Removes every row in this table.
   */
  public void clear();

  /**
   * Adds a new record to this table.
   * 
   * @param values values for each field, in order
   * @throws FieldNotFoundException if at least one field does not exist
   * @throws InvalidFieldValueException if at least one specified value is invalid for its field
   * @throws RecordConstraintException if the record would violate a record constraint, such as a unique index (see
   *           {@link #setPrimaryIndex(IndexDef)} and
   *           {@link #addSecondaryIndex(IndexDef)})
   */
  public void addRecord(List<? extends Object> values) throws FieldNotFoundException, InvalidFieldValueException, RecordConstraintException;

  /**
   * Adds a new record of values to this table.
   * 
   * @param values values for each field, in order
   * @throws FieldNotFoundException if at least one field does not exist
   * @throws InvalidFieldValueException if at least one specified value is invalid for its field
   * @throws RecordConstraintException if the record would violate a record constraint, such as a unique index (see
   *           {@link #setPrimaryIndex(IndexDef)} and
   *           {@link #addSecondaryIndex(IndexDef)})
   */
  public default void addRecord(Object... values) throws FieldNotFoundException, InvalidFieldValueException, RecordConstraintException {
    // Arrays.asList wraps the varargs array without copying, as a fixed-size list. A call with no
    // arguments passes an empty list, and an explicit null array throws NullPointerException here.
    // A single List argument binds to the List overload, not this one. To add a one-field record
    // whose value is a List, cast it to Object. An Object[] argument is spread into one value per
    // field.
    addRecord(Arrays.asList(values));
  }
  
  /**
   * Creates a cursor for this ({@code this}) table to access records.
   * 
   * @return an instance of a cursor for this table
   * @throws RecordConstraintException if a record constraint violation occurs while preparing the cursor
   * @see RecordsetCursor
   */
  public RecordsetCursor cursor() throws RecordConstraintException;
  
  /**
   * Creates an "appender" for this ({@code this}) table to insert records.
   * 
   * @return an instance of a record appender
   * @throws RecordConstraintException if a record constraint violation occurs while preparing the appender
   * @see RecordWriter
   */
  public RecordWriter createAppender() throws RecordConstraintException;
  
  /**
   * Creates an "aggregating appender" builder for this ({@code this}) table to insert records with aggregation.
   * @return an instance of a record appender builder
   * @see RecordWriter
   */
  public AggregatingRecordsetAppenderBuilder createAggregatingAppender();
  
  /**
   * Returns a row projection ("SELECT *" query) containing every field from
   * this ({@code this}) recordset.
   * 
   * @return a recordset projection
   */
  public BasicQuery.SimpleSelectResult selectAll();

  /**
   * Returns a DISTINCT row projection ("SELECT DISTINCT *" query) containing
   * every field from this ({@code this}) recordset.
   * 
   * @return a recordset projection
   */
  public BasicQuery.SimpleSelectResult selectAllDistinct();

  /**
   * Returns a row projection ("SELECT {@code fieldName}[,...]" query) of the
   * specified fields from this ({@code this}) recordset.
   * 
   * @param fieldNames the set of field names to project
   * @return a recordset projection
   */
  public BasicQuery.SimpleSelectResult select(String... fieldNames);

  /**
   * Returns a DISTINCT row projection ("SELECT DISTINCT {@code fieldName}[,...]" query) of the specified fields from this
   * ({@code this}) recordset.
   * 
   * @param fieldNames the set of field names to project
   * @return a recordset projection
   */
  public BasicQuery.SimpleSelectResult selectDistinct(String... fieldNames);

  /**
   * Returns a row projection query ("SELECT ([fieldName [AS alias]])[,...]" query) on this ({@code this}) recordset.
   * 
   * @return a recordset projection
   */
  public BasicQuery.ComplexSelectResult select();

  /**
   * Returns a DISTINCT row projection query ("SELECT DISTINCT ([fieldName [AS alias]])[,...]" query) on this ({@code this}) recordset.
   * 
   * @return a recordset projection
   */
  public BasicQuery.ComplexSelectResult selectDistinct();
  
  /**
   * Returns an update query ("UPDATE [SET] ([fieldName=value])[,...]" query) on this ({@code this}) recordset.
   * 
   * @return an update query
   */
  public UpdateQuery.UpdateResult update();
  
  /**
   * Returns a delete query ("DELETE FROM" query) on this ({@code this}) recordset.
   * 
   * @return a delete query
   */
  public DeleteQuery.DeleteResult delete();

  /**
   * This interface is the output of {@link Recordset#createAggregatingAppender()} and allows for the definition of field aggregation
   * for the appended records before finalization via {@link #build()}.
   * 
   * @see Recordset#createAggregatingAppender()
   * @see AggregatingRecordsetAppenderBuilder#build()
   */
  public interface AggregatingRecordsetAppenderBuilder {
    /**
     * Defines an aggregation on the specified field with the specified aggregation function (see
     * {@link RecordsetProvider#getAggregationFunction(String, String)}).
     * 
     * @param inputFieldName the input field name to aggregate
     * @param aggString the aggregation function String
     * @return the {@code AggregatingRecordsetAppenderBuilder} object
     * @see #aggField(String, String, String)
     * @see #build()
     * @see RecordsetProvider#getAggregationFunction(String, String)
     */
    public AggregatingRecordsetAppenderBuilder aggField(String inputFieldName, String aggString);
    
    /**
     * Defines an aggregation on the specified field with the specified aggregation function (see
     * {@link RecordsetProvider#getAggregationFunction(String, String)}) and the specified output field name.
     * 
     * @param inputFieldName the input field name to aggregate
     * @param aggString the aggregation function String
     * @param outputFieldAlias the output field name used when creating the resulting table
     * @return the {@code AggregatingRecordsetAppenderBuilder} object
     * @see #aggField(String, String)
     * @see #build()
     * @see RecordsetProvider#getAggregationFunction(String, String)
     */
    public AggregatingRecordsetAppenderBuilder aggField(String inputFieldName, String aggString, String outputFieldAlias);
    
    /**
     * Constructs the {@link RecordWriter} object for appending records to the recordset that handles the aggregation operations
     * defined by the caller (see {@link #aggField(String, String)}).
     * 
     * @return the {@code RecordWriter} object
     * @see #aggField(String, String)
     * @see RecordWriter
     */
    public RecordWriter build();
  }
}
