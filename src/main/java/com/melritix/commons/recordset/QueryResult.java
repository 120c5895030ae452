package com.melritix.commons.recordset;

import com.melritix.commons.recordset.index.IndexDef;

import java.util.List;

/**
 * This interface is a container for a {@link Recordset} or other collection of records and provides the ability to ask questions
 * about its origin.
 * 
 * @see Recordset
 * @see IndexDef
 */
public interface QueryResult<T> {

  /**
   * Obtains the result of the query.
   * 
   * @return the result of the query
   */
  public T getResult();

  /**
   * Obtains the source index for the result.
   * 
   * @return the source index
   * @see #getSourceIndexes()
   * @see #wasSourceRecordsetPrefiltered(int)
   */
  public IndexDef getSourceIndex();

  /**
   * Obtains the source indexes for the result, if this was the result of a join operation.
   * 
   * @return the list of index definitions
   * @see #getSourceIndex()
   * @see #wasSourceRecordsetPrefiltered(int)
   */
  public List<IndexDef> getSourceIndexes();

  /**
   * Describes whether the indicated source recordset was prefiltered by its source index.
   * 
   * @param recordsetNumber the recordset number (from a join) to test
   * @return {@code true} if the indicated recordset was prefiltered, {@code false} otherwise
   */
  public boolean wasSourceRecordsetPrefiltered(int recordsetNumber);
}
