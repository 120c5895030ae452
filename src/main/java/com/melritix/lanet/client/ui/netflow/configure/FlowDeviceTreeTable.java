package com.melritix.lanet.client.ui.netflow.configure;

import com.jidesoft.grid.TreeTable;

import javax.swing.table.TableModel;

/**
 * The tree table of the flow configuration dialog: devices with their interfaces as children,
 * with the columns of FlowTreeColumn.
 */
public class FlowDeviceTreeTable extends TreeTable {

    private static final long serialVersionUID = 1L;

    public FlowDeviceTreeTable(TableModel model) {
        super(model);
    }

    /**
     * The view index of the column, found by its title, or -1 when the column is not shown.
     */
    public int getColumnIndex(FlowTreeColumn column) {
        for (int i = 0; i < getColumnCount(); i++) {
            if (column.getTitle().equals(getColumnName(i))) {
                return i;
            }
        }
        return -1;
    }
}
