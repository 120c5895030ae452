/*
 * Looks up one row's cell value either by column enum or by column model index.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.util.Labeled;

/**
 * Custom table values provider
 */
public interface TableValueColumnMapper<T extends Enum<T> & Labeled> {

    Object getColumnValue(T column);

    Object getColumnValue(int columnModelIndex);

}
