/*
 * Backs the node flow count table: each row is one NFHistoricalPerformanceDataCount, and the four
 * columns come from the NodeFlowDataCountTableColumn enum. Both constructors build the column list
 * in the order createColumns gives, a column-to-index map and one cell style per column, and none
 * of these change afterwards. Rows live in one immutable list that setDataRows replaces whole and
 * then announces with fireTableDataChanged. getValueAt returns field values for display, while
 * getStringValueAt returns text for CSV export. Both pick the field with the same column switch.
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
import com.melritix.lanet.remote.netflow.dto.report.NFHistoricalPerformanceDataCount;

import java.awt.SystemColor;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

public class NFNodeFlowDataCountTableModel extends AbstractTableModel implements StyleTableModel {

    /**
     * Defines column order; every position-based lookup in this model indexes into this list.
     */
    private final ImmutableList<NodeFlowDataCountTableColumn> columns;
    /**
     * Reverse of columns, letting callers find a column's position from its enum constant.
     */
    private final ImmutableMap<NodeFlowDataCountTableColumn, Integer> columnToIndexMap;
    /**
     * Parallel to columns: entry i styles every cell in column i.
     */
    private final ImmutableList<CellStyle> columnStyles;

    /**
     * Replaced as a whole and never changed in place, and volatile makes each new reference
     * visible to other threads. It starts empty, so the no-argument constructor gives a zero-row
     * table.
     */
    private volatile ImmutableList<NFHistoricalPerformanceDataCount> dataRows = CollectionUtils.emptyImmutableList();

    public NFNodeFlowDataCountTableModel() {
        this.columns = createColumns();
        this.columnToIndexMap = createColumnToIndexMap(columns);
        this.columnStyles = createColumnStyles(columns);
    }

    public NFNodeFlowDataCountTableModel(Collection<NFHistoricalPerformanceDataCount> dataRows) {
        this.columns = createColumns();
        this.columnToIndexMap = createColumnToIndexMap(columns);
        this.columnStyles = createColumnStyles(columns);
        // No change event is fired here, since no listener can be attached before construction
        // ends.
        this.dataRows = CollectionUtils.toImmutableList(dataRows);
    }

    private ImmutableList<NodeFlowDataCountTableColumn> createColumns() {
        return CollectionUtils.toImmutableList(Arrays.asList(
                NodeFlowDataCountTableColumn.NODE,
                NodeFlowDataCountTableColumn.DEVICE_COUNT,
                NodeFlowDataCountTableColumn.FLOW_COUNT,
                NodeFlowDataCountTableColumn.FLOW_RATE));
    }

    /**
     * Numbers columns from zero in list order, so NODE maps to 0, DEVICE_COUNT to 1, FLOW_COUNT to
     * 2 and FLOW_RATE to 3.
     */
    private ImmutableMap<NodeFlowDataCountTableColumn, Integer> createColumnToIndexMap(List<NodeFlowDataCountTableColumn> columns) {
        int index = 0;

        ImmutableMapBuilder<NodeFlowDataCountTableColumn, Integer> columnToIndexMap = new ImmutableMapBuilder<>();
        for (NodeFlowDataCountTableColumn column : columns) {
            columnToIndexMap.put(column, index++);
        }

        return columnToIndexMap.freeze();
    }

    private ImmutableList<CellStyle> createColumnStyles(List<NodeFlowDataCountTableColumn> columns) {
        ImmutableListBuilder<CellStyle> columnStyles = new ImmutableListBuilder<>();
        for (NodeFlowDataCountTableColumn column : columns) {
            // A separate style per column: all use the system text colours, and only the
            // horizontal alignment taken from the enum differs.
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

    public void setDataRows(Collection<NFHistoricalPerformanceDataCount> dataRows) {
        // Null and empty input both become the empty list, so getRowCount never sees a null list.
        if (dataRows != null && !dataRows.isEmpty()) {
            this.dataRows = CollectionUtils.toImmutableList(dataRows);
        } else {
            this.dataRows = CollectionUtils.emptyImmutableList();
        }
        // Tells listeners, the table among them, that any row may have changed; the table then
        // re-fits its columns in its tableChanged.
        fireTableDataChanged();
    }

    public ImmutableList<NFHistoricalPerformanceDataCount> getDataRows() {
        // Returns the current immutable list, which later setDataRows calls replace rather than
        // alter.
        return dataRows;
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public String getColumnName(int column) {
        NodeFlowDataCountTableColumn tableColumn = columns.get(column);
        if (tableColumn != null) {
            return tableColumn.getDisplayName();
        }
        throw new IndexOutOfBoundsException(column + " is an invalid column index");
    }

    public int getColumnIndex(NodeFlowDataCountTableColumn tableColumn) {
        // Returns -1 for a column missing from the map, as any constant left out of createColumns
        // would be.
        Integer index = columnToIndexMap.get(tableColumn);
        if (index != null) {
            return index;
        }

        return -1;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        NodeFlowDataCountTableColumn column = columns.get(columnIndex);
        if (column != null) {
            return column.getClassType();
        }
        throw new IndexOutOfBoundsException(column + " is an invalid column index");
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        NodeFlowDataCountTableColumn column = columns.get(columnIndex);
        if (column != null) {
            NFHistoricalPerformanceDataCount rowData = dataRows.get(rowIndex);
            if (rowData != null) {
                // Returns the raw field values rather than text; getStringValueAt below holds the
                // text form of the same fields.
                switch (column) {
                    case NODE:
                        return rowData.getNodeName();
                    case DEVICE_COUNT:
                        return rowData.getNodeDeviceCount();
                    case FLOW_COUNT:
                        return rowData.getCount();
                    case FLOW_RATE:
                        return rowData.getFlowsPerSecond();
                    default:
                        return "";
                }
            }
            // Reached when the row list holds a null entry at rowIndex.
            throw new IndexOutOfBoundsException(rowIndex + " is an invalid row index");
        }
        throw new IndexOutOfBoundsException(columnIndex + " is an invalid column index");
    }

    public String getStringValueAt(int rowIndex, int columnIndex) {
        NodeFlowDataCountTableColumn column = columns.get(columnIndex);
        if (column != null) {
            NFHistoricalPerformanceDataCount rowData = dataRows.get(rowIndex);
            if (rowData != null) {
                switch (column) {
                    case NODE:
                        return rowData.getNodeName();
                    case DEVICE_COUNT:
                        return String.valueOf(rowData.getNodeDeviceCount());
                    case FLOW_COUNT:
                        return String.valueOf(rowData.getCount());
                    case FLOW_RATE:
                        // Flow rate uses the row's own string getter rather than String.valueOf,
                        // so exported text follows whatever formatting that getter applies.
                        return rowData.getFlowsPerSecondString();
                    default:
                        return "";
                }
            }
            throw new IndexOutOfBoundsException(rowIndex + " is an invalid row index");
        }
        throw new IndexOutOfBoundsException(columnIndex + " is an invalid column index");
    }

    @Override
    public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
        // All rows of a column share one style object, so rowIndex is ignored.
        CellStyle cellStyle = columnStyles.get(columnIndex);
        if (cellStyle != null) {
            return cellStyle;
        }

        throw new IndexOutOfBoundsException(columnIndex + " is an invalid column index");
    }

    @Override
    public boolean isCellStyleOn() {
        // Returning true makes the JIDE table apply getCellStyleAt to its cells.
        return true;
    }

    /**
     * Each constant carries its header text, its cell alignment and the class that getColumnClass
     * reports. A new constant also needs a place in createColumns and cases in both value
     * switches, or its cells fall to the default empty string.
     */
    public enum NodeFlowDataCountTableColumn implements Labeled {
        NODE("Node", SwingConstants.LEFT, String.class),
        DEVICE_COUNT("Device Count", SwingConstants.RIGHT, Integer.class),
        FLOW_COUNT("Flow Count", SwingConstants.RIGHT, Long.class),
        FLOW_RATE("Flow Rate (fps)", SwingConstants.RIGHT, Double.class);

        private final String displayName;
        private final int horizontalAlignment;
        private final Class<?> classType;

        NodeFlowDataCountTableColumn(String displayName, int horizontalAlignment, Class<?> classType) {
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
