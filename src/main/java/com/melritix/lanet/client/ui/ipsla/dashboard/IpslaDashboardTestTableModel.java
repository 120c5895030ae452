/*
 * Read-only four-column table model whose rows pair an IP SLA type with a block of pass, warning
 * and failure counts. Rows come from the list given to setData. getValueAt returns the type object
 * itself and the counts as the block supplies them, while getStringValueAt returns the type's
 * display name and the counts as text. Until data is set, the model reports zero rows and empty
 * cells.
 */
package com.melritix.lanet.client.ui.ipsla.dashboard;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.ipsla.IpslaDashboardBlock;

import java.util.List;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

public class IpslaDashboardTestTableModel extends DefaultTableModel {

    /**
     * Null until setData is called. It is the caller's own list, so later changes to it show up in
     * the table.
     */
    private List<Map.Entry<IpSla.Type, IpslaDashboardBlock>> dataList;

    public String getColumnName(int column) {
        switch (column) {
            case 0:
                return "Type";
            case 1:
                return "Normal";
            case 2:
                return "Warning";
            case 3:
                return "Errors";
            default:
                // An unknown column gets an empty header instead of an exception.
                return "";
        }
    }

    public int getRowCount() {
        return dataList == null ? 0 : dataList.size();
    }

    public Object getValueAt(int row, int column) {
        if (dataList != null) {
            Map.Entry<IpSla.Type, IpslaDashboardBlock> entry = dataList.get(row);
            IpslaDashboardBlock block = entry.getValue();
            switch (column) {
                case 0:
                    // Returns the type object rather than its display name, so the renderer
                    // decides how it looks.
                    return entry.getKey();
                case 1:
                    // Column 1 is pass count
                    return block.getPassCount();
                case 2:
                    // Column 2 is warnings count
                    return block.getWarningCount();
                case 3:
                    // Column 3 is failures count
                    return block.getFailCount();
                default:
                    break;
            }
        }
        // Returned for an unknown column or before any data is set.
        return "";
    }

    // Same as getValueAt, but returns the type's display name and the counts as strings
    public Object getStringValueAt(int row, int column) {
        if (dataList != null) {
            Map.Entry<IpSla.Type, IpslaDashboardBlock> entry = dataList.get(row);
            IpslaDashboardBlock block = entry.getValue();
            switch (column) {
                case 0:
                    return entry.getKey().getDisplayName();
                case 1:
                    return String.valueOf(block.getPassCount());
                case 2:
                    return String.valueOf(block.getWarningCount());
                case 3:
                    return String.valueOf(block.getFailCount());
                default:
                    break;
            }
        }
        return "";
    }

    public int getColumnCount() {
        return 4;
    }

    public boolean isCellEditable(int row, int column) {
        // Every cell is read-only, whatever the row or column.
        return false;
    }

    public void setData(List<Map.Entry<IpSla.Type, IpslaDashboardBlock>> dataList) {
        // Stores the list itself rather than a copy, and fires no table event, so views must be
        // refreshed separately.
        ValidationUtils.checkNull(dataList);
        this.dataList = dataList;
    }

    public List<Map.Entry<IpSla.Type, IpslaDashboardBlock>> getTestTypes() {
        // Returns the list the model is using, not a copy.
        return dataList;
    }

    public void clear() {
        // Empties the caller's list in place and fires no event; it needs setData to have been
        // called first, because dataList starts as null.
        this.dataList.clear();
    }

}
