/*
 * Declares what the aggregate report tables share: loading or clearing rows, wiring client
 * services, reading back a row's item, and reading a cell in a text-ready form beside the usual
 * getValueAt.
 */
package com.melritix.lanet.client.ui.ipsla.reporting;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaAggregateItem;

import java.util.List;

import javax.swing.table.TableModel;

public interface IpslaAggregateTableModel extends TableModel {
    void clear();

    void setItem(IpslaAggregateItem item);

    void setItems(List<IpslaAggregateItem> items);

    void fireTableStructureChanged();

    void fireTableDataChanged();

    void setServices(ClientServices services);

    Object getStringValueAt(int rowIndex, int columnIndex);

    IpslaAggregateItem getItem(int rowIndex);
}
