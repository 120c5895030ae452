/*
 * Backs the node buffer overflow table with an immutable list of per-node overflow statistics,
 * showing each node's name and total drop count. Column order, the column-to-index map and one
 * precomputed cell style per column are all derived from the list built by createColumns. Rows
 * change only when setDataRows swaps the whole volatile list, after which it fires a data-changed
 * event so an attached table redraws. Node names are not stored; they are looked up through the
 * NodeManager on each cell read.
 */
package com.melritix.lanet.client.ui.netflow.device;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleTableModel;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.NodeFlowCollectorBufferOverflowStats;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;

import java.awt.SystemColor;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

public class NFNodeBufferOverflowTableModel extends AbstractTableModel implements StyleTableModel {

    /**
     * Column order for the model; positions in this list are the model column indexes.
     */
    private final ImmutableList<NodeBufferOverflowTableColumn> columns;

    private final ImmutableMap<NodeBufferOverflowTableColumn, Integer> columnToIndexMap;

    /**
     * Parallel to columns: the style at index i belongs to column i and is returned for every row.
     */
    private final ImmutableList<CellStyle> columnStyles;

    private final NodeManager nodeManager;

    /**
     * Volatile and immutable, so a reader on another thread sees either the previous list or the
     * new one whole, never a partly filled one; it starts empty.
     */
    private volatile ImmutableList<NodeFlowCollectorBufferOverflowStats> dataRows = CollectionUtils.<NodeFlowCollectorBufferOverflowStats> emptyImmutableList();

    /**
     * Constructor.
     */
    public NFNodeBufferOverflowTableModel(
            NodeManager nodeManager
    ) {
        // getNodeName calls nodeManager for every non-null node id, so the argument is checked
        // here.
        ValidationUtils.checkNull(nodeManager);

        // Order matters, because the index map and the styles are built from columns.
        columns = createColumns();
        columnToIndexMap = createColumnToIndexMap(columns);
        columnStyles = createColumnStyles(columns);

        this.nodeManager = nodeManager;
    }

    /**
     * Constructor with initial data rows.
     */
    public NFNodeBufferOverflowTableModel(
            NodeManager nodeManager, Collection<NodeFlowCollectorBufferOverflowStats> dataRows
    ) {
        ValidationUtils.checkNull(nodeManager);

        columns = createColumns();
        columnToIndexMap = createColumnToIndexMap(columns);
        columnStyles = createColumnStyles(columns);

        this.nodeManager = nodeManager;

        // Initial rows are held as an immutable list; unlike setDataRows, no event is fired, since
        // nothing can be listening during construction.
        this.dataRows = CollectionUtils.<NodeFlowCollectorBufferOverflowStats> toImmutableList(dataRows);
    }

    private ImmutableList<NodeBufferOverflowTableColumn> createColumns() {
        // NODE is column 0 and OVERFLOW_COUNT is column 1.
        return CollectionUtils.<NodeBufferOverflowTableColumn> toImmutableList(Arrays.<NodeBufferOverflowTableColumn> asList(
                NodeBufferOverflowTableColumn.NODE, NodeBufferOverflowTableColumn.OVERFLOW_COUNT));
    }

    private ImmutableMap<NodeBufferOverflowTableColumn, Integer> createColumnToIndexMap(List<NodeBufferOverflowTableColumn> columns) {
        ImmutableMapBuilder<NodeBufferOverflowTableColumn, Integer> columnToIndexMap = new ImmutableMapBuilder<>();
        int index = 0;
        // Each index equals the list position, e.g. OVERFLOW_COUNT maps to 1.
        for (NodeBufferOverflowTableColumn column : columns) {
            columnToIndexMap.put(column, index++);
        }
        return columnToIndexMap.freeze();
    }

    private ImmutableList<CellStyle> createColumnStyles(List<NodeBufferOverflowTableColumn> columns) {
        ImmutableListBuilder<CellStyle> columnStyles = new ImmutableListBuilder<>();
        for (NodeBufferOverflowTableColumn column : columns) {
            // Uses the system text colours, while the alignment comes from the column constant.
            CellStyle cellStyle = new CellStyle();
            cellStyle.setBackground(SystemColor.text);
            cellStyle.setForeground(SystemColor.textText);
            cellStyle.setHorizontalAlignment(column.getHorizontalAlignment());
            columnStyles.add(cellStyle);
        }
        return columnStyles.freeze();
    }

    @Override
    public int getRowCount() {
        return dataRows.size();
    }

    public void setDataRows(Collection<NodeFlowCollectorBufferOverflowStats> dataRows) {
        // Null and empty input both become the shared empty list, giving zero rows.
        if ((dataRows != null) && !dataRows.isEmpty()) {
            this.dataRows = CollectionUtils.<NodeFlowCollectorBufferOverflowStats> toImmutableList(dataRows);
        } else {
            this.dataRows = CollectionUtils.<NodeFlowCollectorBufferOverflowStats> emptyImmutableList();
        }
        // Notifies listeners after the swap so the view reloads its row count and cells;
        // NFNodeBufferOverflowTable also resizes its columns on this event.
        fireTableDataChanged();
    }

    /**
     * Gets this table's data
     *
     * @return ImmutableList<NodeFlowCollectorBufferOverflowStats>
     */
    public ImmutableList<NodeFlowCollectorBufferOverflowStats> getDataRows() {
        // Returns the list current at the time of the call; a later setDataRows replaces the
        // field, not this list.
        return dataRows;
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    public int getColumnIndex(NodeBufferOverflowTableColumn tableColumn) {
        Integer index = columnToIndexMap.get(tableColumn);
        if (index != null) {
            return index.intValue();
        }
        // Returned when the constant is not among this model's columns.
        return -1;
    }

    @Override
    public String getColumnName(int column) {
        // A null from the list lookup is turned into an IndexOutOfBoundsException naming the
        // index.
        NodeBufferOverflowTableColumn tableColumn = columns.get(column);
        if (tableColumn != null) {
            return tableColumn.getDisplayName();
        }
        throw new IndexOutOfBoundsException(column + " is an invalid column index");
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        NodeBufferOverflowTableColumn column = columns.get(columnIndex);
        if (column != null) {
            return column.getClassType();
        }
        throw new IndexOutOfBoundsException(column + " is an invalid column index");
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Resolves the column first, then the row; NODE yields the resolved node name and
        // OVERFLOW_COUNT the stats' total count.
        NodeBufferOverflowTableColumn column = columns.get(columnIndex);
        if (column != null) {
            NodeFlowCollectorBufferOverflowStats rowData = dataRows.get(rowIndex);
            if (rowData != null) {
                switch (column) {
                case NODE:
                    return getNodeName(rowData.getNodeId());
                case OVERFLOW_COUNT:
                    return rowData.getTotalOverflowCount();
                default:
                    break;
                }
            } else {
                throw new IndexOutOfBoundsException(rowIndex + " is an invalid row index");
            }
            // Reached only by a column constant with no case above, and yields an empty string.
            return "";
        }
        throw new IndexOutOfBoundsException(columnIndex + " is an invalid column index");
    }

    /**
     * Used to get the value of a cell as a string
     *
     * @return String
     */
    public String getStringValueAt(int rowIndex, int columnIndex) {
        // Same lookup as getValueAt, but the count is converted with String.valueOf for CSV
        // export, e.g. 42 becomes "42".
        NodeBufferOverflowTableColumn column = columns.get(columnIndex);
        if (column != null) {
            NodeFlowCollectorBufferOverflowStats rowData = dataRows.get(rowIndex);
            if (rowData != null) {
                switch (column) {
                case NODE:
                    return getNodeName(rowData.getNodeId());
                case OVERFLOW_COUNT:
                    return String.valueOf(rowData.getTotalOverflowCount());
                default:
                    break;
                }
            } else {
                throw new IndexOutOfBoundsException(rowIndex + " is an invalid row index");
            }
            return "";
        }
        throw new IndexOutOfBoundsException(columnIndex + " is an invalid column index");
    }

    /**
     * Falls back in steps: the name registered in the NodeManager, else the id's own text, else
     * "Unknown Node" when the stats carry no id.
     */
    private String getNodeName(NodeId nodeId) {
        if (nodeId != null) {
            NodeInfo nodeInfo = nodeManager.getNodeInfo(nodeId);
            if (nodeInfo != null) {
                return nodeInfo.getName();
            }
            return nodeId.toString();
        }
        return "Unknown Node";
    }

    @Override
    public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
        // The same style object is returned for every row of a column, so the row index is
        // ignored.
        CellStyle cellStyle = columnStyles.get(columnIndex);
        if (cellStyle != null) {
            return cellStyle;
        }
        throw new IndexOutOfBoundsException(columnIndex + " is an invalid column index");
    }

    @Override
    public boolean isCellStyleOn() {
        return true;
    }

    public static enum NodeBufferOverflowTableColumn implements Labeled {
        /**
         * Each constant carries its header text, its alignment and the class reported by
         * getColumnClass; OVERFLOW_COUNT is right aligned as a count.
         */
        NODE("Node", SwingConstants.LEFT, String.class), OVERFLOW_COUNT("Total Drops", SwingConstants.RIGHT, Long.class);

        private final String displayName;

        private final int horizontalAlignment;

        private final Class<?> classType;

        private NodeBufferOverflowTableColumn(String displayName, int horizontalAlignment, Class<?> classType) {
            this.displayName = displayName;
            this.horizontalAlignment = horizontalAlignment;
            this.classType = classType;
        }

        public String getDisplayName() {
            return displayName;
        }

        public int getHorizontalAlignment() {
            return horizontalAlignment;
        }

        public Class<?> getClassType() {
            return classType;
        }
    }
}
