/*
 * Adds lookups that return, for one column or one row index, the cells of that column or row keyed
 * by their info element id.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.Map;

public interface InfoElementTableContexts<T> extends GenericTableContexts<T> {

    public Map<InfoElementId, TableCellValue<?>> getInfoElementColumnContext(int columnIndex);

    public Map<InfoElementId, TableCellValue<?>> getInfoElementRowContext(int rowIndex);

}
