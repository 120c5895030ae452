/*
 * Joins a table values matrix with the info element row and column lookups.
 */
package com.melritix.lanet.client.ui.table;

public interface InfoElementTableValuesMatrix<T> extends TableValuesMatrix<T>, InfoElementTableContexts<T> {


}
