/*
 * Backs the advisory table with one row per advisory in a list and four read-only columns: time,
 * severity level, title, and node info looked up by node id. New advisories are appended under the
 * MAX_ADVISORIES cap, with the oldest dropped first. Through JIDE's StyleModel, the severity
 * column is displayed as the severity name with a small icon, while its cell value stays the
 * level.
 */
package com.melritix.lanet.client.ui.advisory;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleModel;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.advisory.Advisory;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.node.NodeManager;

import java.util.List;

import javax.swing.Icon;
import javax.swing.table.DefaultTableModel;

public class AdvisoryTableModel extends DefaultTableModel implements StyleModel {

    /**
     * The list passed in is used as given, and each row index equals its list index.
     */
    private final List<Advisory> advisories;
    private final NodeManager nodeManager;
    public static final int MAX_ADVISORIES = 500; // Soft limit for managed advisories

    public AdvisoryTableModel(List<Advisory> advisories, NodeManager nodeManager) {
        ValidationUtils.checkNull(advisories);
        ValidationUtils.checkNull(nodeManager);

        this.advisories = advisories;
        this.nodeManager = nodeManager;
    }

    @Override
    public String getColumnName(int columnIndex) {
        // AdvisoryDialog also uses these names as keys when it looks columns up by header.
        switch (columnIndex) {
            case 0:
                return "Time";
            case 1:
                return "Severity";
            case 2:
                return "Title";
            case 3:
                return "Node";
            default:
                throw new IllegalArgumentException("Unsupported column index: " + columnIndex);
        }
    }

    @Override
    public int getColumnCount() {
        return 4;
    }

    @Override
    public int getRowCount() {
        if (advisories == null) {
            return 0;
        } else {
            return advisories.size();
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Advisory advisory = advisories.get(rowIndex);
        switch (columnIndex) {
            case 0:
                return advisory.getTime();
            case 1:
                // Sorting compares this level value; the text shown comes from getCellStyleAt.
                return advisory.getSeverity().getLevel();
            case 2:
                return advisory.getTitle();
            case 3:
                // Looked up on every read, so the cell shows whatever the node manager holds when
                // the table renders.
                return nodeManager.getNodeInfo(advisory.getNodeId());
            default:
                throw new IllegalArgumentException("Unsupported column index: " + columnIndex);
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    public void addAdvisory(Advisory advisory) {
        ValidationUtils.checkNull(advisory);
        // With 500 entries, adding one removes index 0 first, so the count stays at 500.
        if (advisories.size() >= MAX_ADVISORIES) {
            advisories.remove(0);
        }
        advisories.add(advisory);
    }

    @Override
    public CellStyle getCellStyleAt(int row, int column) {
        if (column == 1) {
            CellStyle cellStyle = new CellStyle();
            Advisory advisory = advisories.get(row);
            Icon icon = Severity.getIcon(advisory.getSeverity());
            // When scaling to 12x12 yields null, the cell still shows the severity name without an
            // icon.
            Icon scaledIcon = UiUtils.scaleIcon(icon, 12, 12);
            if (scaledIcon != null) {
                cellStyle.setIcon(scaledIcon);
            }
            cellStyle.setText(advisory.getSeverity().name());
            return cellStyle;
        }
        // Every other column gets null and keeps its default look.
        return null;
    }

    @Override
    public boolean isCellStyleOn() {
        return true;
    }

    public Advisory getAdvisory(int rowIndex) {
        // Rows out of range, negative ones included, return null instead of throwing.
        if (rowIndex < advisories.size() && rowIndex >= 0) {
            return advisories.get(rowIndex);
        }
        return null;
    }

    public int getIndexOf(Advisory advisory) {
        ValidationUtils.checkNull(advisory);
        // List.indexOf matches by equals and returns -1 when the advisory is not held.
        return advisories.indexOf(advisory);
    }
}
