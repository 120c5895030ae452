package com.melritix.lanet.client.ui.table;

/**
 * Abstraction for a 2-D table data matrix, with column headers
 * Table context can be defined to group table contents belonging to the same context
 * <p>Immutable interface storing:</p>
 * <ul>
 *  <li>Column headers</li>
 *  <li>A <code>List</code> of lists of cell values where each list represents a single row</li>
 *  <li>Column contents</li>
 *  <li>Alternately, the table can have no column headers and no data. The table context can be null</li>
 * </ul>
 */
public interface TableValuesMatrix<T> extends BaseTableValueMatrix, GenericTableContexts<T> {
}
