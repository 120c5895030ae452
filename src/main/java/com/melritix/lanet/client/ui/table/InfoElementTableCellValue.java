/*
 * A table cell value that also carries the info element id it shows.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

public interface InfoElementTableCellValue<T> extends TableCellValue<T> {

    public InfoElementId getInfoElementId();

}
