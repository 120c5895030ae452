/*
 * Adapts a list of historical flow-count records into a five-column, read-only Swing table with
 * JIDE cell styles, and can write the same rows to a CSV file. The column enum's declaration order
 * is the only column order. columnNames, the index map and every switch on
 * DATA_COUNT_COLUMN.index(column) rely on position 0 being the device name through position 4
 * being the flow rate. getValueAt returns typed values, such as a parsed IpAddress and raw
 * numbers, for display and sorting, while getStringValueAt returns the text that saveData writes.
 * setData replaces the rows wholesale and fires no change event of its own.
 */
package com.melritix.lanet.client.ui.netflow.device;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleTableModel;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.commons.core.colors.NFColorConstants;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.remote.netflow.dto.report.NFHistoricalPerformanceDataCount;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

public class NFHistoricalPerformanceDataCountTableModel extends AbstractTableModel implements StyleTableModel {

    private static final long serialVersionUID = -960855782548626340L;

    public static enum DATA_COUNT_COLUMN {
        /**
         * Declaration order fixes the column index: DEVICE_NAME is 0, NODE 1, DEVICE_ADDRESS 2,
         * FLOW_COUNT 3 and FLOWS_PER_SECOND 4.
         */
        DEVICE_NAME("Device"), NODE("Node"), DEVICE_ADDRESS("IP Address"), FLOW_COUNT("Flow Count"), FLOWS_PER_SECOND("Flow Rate (fps)");

        /**
         * Header text for the column; this field sits beside the enum's name() method, which still
         * returns the constant's identifier such as FLOW_COUNT.
         */
        public String name = "";

        private DATA_COUNT_COLUMN(String name) {
            this.name = name;
        }

        /**
         * Maps a model column index to its constant by position, e.g. 3 gives FLOW_COUNT; an index
         * outside 0 to 4 throws ArrayIndexOutOfBoundsException.
         */
        public static DATA_COUNT_COLUMN index(int col) {
            return values()[col];
        }

    }

    /**
     * Built from the enum labels in declaration order, so getColumnName(c) and
     * DATA_COUNT_COLUMN.index(c) describe the same column.
     */
    private String[] columnNames = new String[]{DATA_COUNT_COLUMN.DEVICE_NAME.name, DATA_COUNT_COLUMN.NODE.name, DATA_COUNT_COLUMN.DEVICE_ADDRESS.name, DATA_COUNT_COLUMN.FLOW_COUNT.name, DATA_COUNT_COLUMN.FLOWS_PER_SECOND.name};

    /**
     * One instance shared by every cell; getCellStyleAt rewrites it on each call.
     */
    private CellStyle cellStyle = new CellStyle();

    private final ImmutableMap<DATA_COUNT_COLUMN, Integer> columnToIndexMap;

    /**
     * Copy-on-write list, so table reads iterate a stable snapshot while setData changes the
     * contents; between its clear and addAll a reader can briefly see zero rows.
     */
    private final List<NFHistoricalPerformanceDataCount> beans = new CopyOnWriteArrayList<>();

    public NFHistoricalPerformanceDataCountTableModel() {
        ImmutableMapBuilder<DATA_COUNT_COLUMN, Integer> columnToIndexMapBuilder = new ImmutableMapBuilder<>();
        int index = 0;
        // Assigns indexes in values() order, matching columnNames, so
        // getColumnIndex(FLOWS_PER_SECOND) returns 4.
        for (DATA_COUNT_COLUMN column : DATA_COUNT_COLUMN.values()) {
            columnToIndexMapBuilder.put(column, index++);
        }
        columnToIndexMap = columnToIndexMapBuilder.freeze();
    }

    @Override
    public int getRowCount() {
        return beans.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    public int getColumnIndex(DATA_COUNT_COLUMN tableColumn) {
        Integer index = columnToIndexMap.get(tableColumn);
        if (index != null) {
            return index.intValue();
        }
        // Returned when the argument has no entry; the constructor enters every enum constant.
        return -1;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        NFHistoricalPerformanceDataCount data = getValueAt(rowIndex);
        if (data != null) {
            switch (DATA_COUNT_COLUMN.index(columnIndex)) {
                case DEVICE_NAME:
                    return data.getDeviceSystemName();
                case NODE:
                    return data.getNodeName();
                case DEVICE_ADDRESS:
                    // Parses the stored address text into an IpAddress so the column is typed as
                    // an address; a missing or unparsable address yields null rather than
                    // throwing.
                    try {
                        if (data.getDeviceAddress() == null) {
                            return null;
                        }
                        return IpAddress.parse(data.getDeviceAddress());
                    } catch (ParseException ex) {
                        return null;
                    }
                case FLOW_COUNT:
                    return data.getCount();
                case FLOWS_PER_SECOND:
                    return data.getFlowsPerSecond();
            }
        }
        return null;
    }

    /**
     * Text form used for CSV export: the address stays the raw string and the rate uses the
     * record's own formatted string, unlike the typed values from getValueAt.
     */
    public String getStringValueAt(int rowIndex, int columnIndex) {
        NFHistoricalPerformanceDataCount data = getValueAt(rowIndex);
        switch (DATA_COUNT_COLUMN.index(columnIndex)) {
            case DEVICE_NAME:
                return data.getDeviceSystemName();
            case NODE:
                return data.getNodeName();
            case DEVICE_ADDRESS:
                return data.getDeviceAddress();
            case FLOW_COUNT:
                return String.valueOf(data.getCount());
            case FLOWS_PER_SECOND:
                return data.getFlowsPerSecondString();
        }
        return null;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {

        // These classes tell the table how to render and compare each column, so each one has to
        // agree with the type getValueAt returns for that column.
        switch (DATA_COUNT_COLUMN.index(columnIndex)) {
            case DEVICE_NAME:
                return String.class;
            case NODE:
                return String.class;
            case DEVICE_ADDRESS:
                return IpAddress.class;
            case FLOW_COUNT:
                return Long.class;
            case FLOWS_PER_SECOND:
                return Float.class;
        }

        return String.class;
    }

    /**
     * Row lookup shared by both value methods; a row index at or past the end returns null instead
     * of throwing.
     */
    public NFHistoricalPerformanceDataCount getValueAt(int rowIndex) {
        if (hasData(rowIndex)) {
            NFHistoricalPerformanceDataCount bean = beans.get(rowIndex);
            return bean;
        }
        return null;
    }

    private boolean hasData(int rowIndex) {
        return rowIndex < beans.size();
    }

    /**
     * Replaces all rows with the given list's elements in order; no table event is fired here, so
     * the view updates only when something else notifies it.
     */
    public void setData(List<NFHistoricalPerformanceDataCount> data) {
        beans.clear();
        beans.addAll(data);
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    /**
     * Every column gets the same background regardless of index.
     */
    public Color getColumnColor(int column) {
        return NFColorConstants.TABLE_BACKGROUND.getColor();
    }

    /**
     * Refills the shared style, so the returned object holds only until the next call, and the row
     * is not consulted; numeric columns are right aligned, the rest left aligned, with DEVICE_NAME
     * reaching the default branch.
     */
    @Override
    public CellStyle getCellStyleAt(int row, int column) {
        DATA_COUNT_COLUMN ip = DATA_COUNT_COLUMN.index(column);
        cellStyle.setBackground(getColumnColor(column));
        cellStyle.setForeground(Color.BLACK);
        switch (ip) {
            case NODE:
            case DEVICE_ADDRESS: {
                cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
                break;
            }
            case FLOW_COUNT: {
                cellStyle.setHorizontalAlignment(SwingConstants.RIGHT);
                break;
            }
            case FLOWS_PER_SECOND: {
                cellStyle.setHorizontalAlignment(SwingConstants.RIGHT);
                break;
            }
            default: {
                cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
                break;
            }
        }
        return cellStyle;
    }

    @Override
    public boolean isCellStyleOn() {
        return true;
    }

    /**
     * Saves all data to a csv file
     */
    protected void saveData(Window parent, File file) {

        // Try-with-resources closes the writer and the stream even when a write fails; text is
        // encoded as UTF-8 and lines end with the platform separator.
        try (OutputStream out = new FileOutputStream(file);
                Writer writer = new OutputStreamWriter(out, "utf-8")) {
            String value;
            String lf = System.getProperty("line.separator");

            // Save the headers
            for (int c = 0; c < getColumnCount(); c++) {
                writer.write(getColumnName(c));
                // Commas go only between fields, so a five-column row has four.
                if (c < getColumnCount() - 1) {
                    writer.write(',');
                }
            }
            writer.write(lf);

            // Save each data row.
            for (int r = 0; r < getRowCount(); r++) {
                for (int c = 0; c < getColumnCount(); c++) {
                    value = getStringValueAt(r, c);
                    // Null text becomes an empty field, and a value containing a comma is wrapped
                    // in double quotes, e.g. a,b is written as "a,b".
                    if (value == null) {
                        value = "";
                    }
                    if (value.contains(",")) {
                        String newValue = "\"" + value + "\"";
                        value = newValue;
                    }
                    writer.write(value);
                    if (c < getColumnCount() - 1) {
                        writer.write(',');
                    }
                }
                writer.write(lf);
            }
        } catch (IOException e) {
            // Any open or write failure is reported in a modal dialog over parent instead of being
            // thrown to the caller.
            JOptionPane.showMessageDialog(parent, "Error saving file!\n" + e.getMessage(), "Save Count Data", JOptionPane.ERROR_MESSAGE);
        }
    }

}
