/*
 * Presents a list of forwarding table entries to a JIDE/Swing table as ten read-only columns, and
 * paints selected rows light gray through StyleTableModel. The column constants index columnNames
 * and drive the switches in getValueAt, getColumnClass and getStringForValueAt, so all of these
 * must stay in the same order. getValueAt returns raw objects for rendering, while
 * getStringForValueAt returns the display text that exportData writes as comma-separated rows.
 * setHighlightedRows replaces the highlighted row list and fires a data-changed event so the table
 * repaints with the new backgrounds.
 */
package com.melritix.lanet.client.ui.routing.forwardingtable;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleTableModel;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.routing.forwardingtable.ForwardingTableEntry;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTableEntry;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;
import com.melritix.lanet.commons.domain.routing.TypeOfRoute;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class ForwardingTableTableModel extends AbstractTableModel implements StyleTableModel {
    /**
     * The order must match the column index constants below, because getColumnName indexes this
     * array directly.
     */
    private String[] columnNames = {"Candidate Default Route", "Protocol", "Network", "Mask", "Next-Hop",
                                    "Next-Hop Interface", "Admin Distance", "Route Metric", "Last Update Time", "Type of Route"};

    /**
     * Column indices used both as positions in columnNames and as switch cases in every value and
     * class lookup.
     */
    public static final int CANDIDATE_DEFAULT_ROUTE_COLUMN = 0;
    public static final int PROTOCOL_COLUMN = 1;
    public static final int NETWORK_COLUMN = 2;
    public static final int MASK_COLUMN = 3;
    public static final int NEXT_HOP_COLUMN = 4;
    public static final int NEXT_HOP_INTERFACE_COLUMN = 5;
    public static final int ADMIN_DISTANCE_COLUMN = 6;
    public static final int ROUTE_METRIC_COLUMN = 7;
    public static final int LAST_UPDATE_TIME = 8;
    public static final int TYPE_OF_ROUTE_COLUMN = 9;

    /**
     * The list given to the constructor is stored as is, not copied. Changes made to it elsewhere
     * therefore show up in getRowCount and the cell values.
     */
    private final List<FullForwardingTableEntry> entries;
    /**
     * One CellStyle instance is shared by all cells. getCellStyleAt changes its background and
     * returns it, so each result holds only until the next call.
     */
    private final CellStyle cellStyle = new CellStyle();
    /**
     * Row indices to paint light gray; every getCellStyleAt call scans this list with contains.
     */
    private List<Integer> highlightedRows = new ArrayList<Integer>();

    public ForwardingTableTableModel(List<FullForwardingTableEntry> entries) {
        if (entries == null) {
            throw new IllegalArgumentException("entries is null");
        }
        this.entries = entries;
        //basically, avoid unecessary check, this row  is always out of range
        highlightedRows.add(-1);
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    @Override
    public int getRowCount() {
        return entries.size();
    }

    /**
     * Returns the raw value for a cell, or null for an unknown column. A missing update time is
     * shown as "" rather than null.
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        final FullForwardingTableEntry entry = entries.get(rowIndex);
        switch (columnIndex) {
            case CANDIDATE_DEFAULT_ROUTE_COLUMN: return entry.isCandidateDefaultRoute() ? "*" : "";
            case PROTOCOL_COLUMN: return entry.getRoutingProtocol();
            case NETWORK_COLUMN:  return entry.getRouteDestination();
            case MASK_COLUMN: return entry.getRouteMask();
            case NEXT_HOP_COLUMN: return entry.getNextHopAddress();
            case NEXT_HOP_INTERFACE_COLUMN: return entry.getNextHopInterface();
            case ADMIN_DISTANCE_COLUMN: return entry.getAdminDistance();
            case ROUTE_METRIC_COLUMN: return entry.getRouteMetric();
            case LAST_UPDATE_TIME: return entry.getLastUpdateTime() == null ? "" : entry.getLastUpdateTime();
            case TYPE_OF_ROUTE_COLUMN: return entry.getTypeOfRoute();
            default: return null;
        }

    }

    /**
     * Each case returns columnClasses[columnIndex], so the array order must match the constants.
     * For example, ADMIN_DISTANCE_COLUMN (6) reports Integer and ROUTE_METRIC_COLUMN (7) reports
     * Long.
     */
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        final Class<?> columnClasses[] = {String.class, RoutingProtocol.class, Ipv4Address.class, Ipv4Address.class, Ipv4Address.class, String.class,Integer.class, Long.class, String.class, TypeOfRoute.class};
        switch (columnIndex) {
            case CANDIDATE_DEFAULT_ROUTE_COLUMN: return columnClasses[0];
            case PROTOCOL_COLUMN: return columnClasses[1];
            case NETWORK_COLUMN:  return columnClasses[2];
            case MASK_COLUMN: return columnClasses[3];
            case NEXT_HOP_COLUMN: return columnClasses[4];
            case NEXT_HOP_INTERFACE_COLUMN: return columnClasses[5];
            case ADMIN_DISTANCE_COLUMN: return columnClasses[6];
            case ROUTE_METRIC_COLUMN: return columnClasses[7];
            case LAST_UPDATE_TIME: return columnClasses[8];
            case TYPE_OF_ROUTE_COLUMN: return columnClasses[9];
            default: return null;
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    /**
     * Linear search with equals that returns the first matching row, or -1 when no entry matches.
     */
    public int getIndexOfEntry(ForwardingTableEntry entry) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).equals(entry)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps the given list by reference, which must not be null because getCellStyleAt calls
     * contains on it. Firing a data-changed event makes the table fetch styles again.
     */
    public void setHighlightedRows(List<Integer> rows) {
        highlightedRows = rows;
        fireTableDataChanged();
    }

    /**
     * The column is ignored, so highlighting always covers whole rows. Row 2 in highlightedRows
     * gives every cell of row 2 a light gray background; all other rows get white.
     */
    @Override
    public CellStyle getCellStyleAt(int row, int col) {
        if (highlightedRows.contains(row)) {
            cellStyle.setBackground(Color.LIGHT_GRAY);
        } else {
            cellStyle.setBackground(Color.WHITE);
        }

        return cellStyle;
    }

    @Override
    public boolean isCellStyleOn() {
        return true;
    }

    /**
     * FileWriter replaces any existing file, and try-with-resources closes it even when writing
     * fails.
     */
    public void exportData(File file) throws IOException {
        try (FileWriter out = new FileWriter(file)) {
            writeOutRoutersTableData(out);
        }
    }

    /**
     * Writes the header without a trailing comma, then each row with a comma after every cell, and
     * then a blank line. Cell text comes from getStringForValueAt. Commas and platform line
     * separators become spaces, and null values, such as a missing interface name, become empty
     * cells.
     */
    private void writeOutRoutersTableData(FileWriter out) throws IOException {
        for (int i = 0; i < getColumnCount(); i ++)  {
            String ending = ",";
            if (i == getColumnCount() - 1) {
                ending = System.getProperty("line.separator");
            }

            out.write(getColumnName(i) + ending);
        }

        for (int j = 0; j < getRowCount(); j ++)  {
            for (int i = 0; i < getColumnCount(); i ++)  {
                String s = getStringForValueAt(j, i);
                if (s != null) {
                    s = s.replace(',', ' ');
                    s = s.replace(System.getProperty("line.separator"), " ");
                }
                out.write((s == null ? "" : s) + ",");

            }
            out.write(System.getProperty("line.separator"));
        }
        out.write(System.getProperty("line.separator"));
    }

    /**
     * Only the upper bound is checked here; a negative index is passed on to List.get.
     */
    public FullForwardingTableEntry getEntryAtIndex(int rowIndex) {
        if (rowIndex >= entries.size()){
            throw new IllegalArgumentException("rowIndex is out of bounds");
        }
        return entries.get(rowIndex);
    }

    /**
     * Produces the same text as the CSV exporter's cells, but without removing commas. A null
     * next-hop interface is returned as null, and an unknown column also gives null.
     */
    public String getStringForValueAt(int rowIndex, int columnIndex) {
        final FullForwardingTableEntry entry = entries.get(rowIndex);

        switch (columnIndex) {
            case CANDIDATE_DEFAULT_ROUTE_COLUMN:
                return entry.isCandidateDefaultRoute() ? "*" : "";
            case PROTOCOL_COLUMN:
                return RoutingProtocol.getShortDisplayNameForEnum(entry.getRoutingProtocol());
            case NETWORK_COLUMN:
                return entry.getRouteDestination().format();
            case MASK_COLUMN:
                return entry.getRouteMask().format();
            case NEXT_HOP_COLUMN:
                return entry.getNextHopAddress() == null ? "" : entry.getNextHopAddress().format();
            case NEXT_HOP_INTERFACE_COLUMN:
                return entry.getNextHopInterface();
            case ADMIN_DISTANCE_COLUMN:
                return entry.getAdminDistance().toString();
            case ROUTE_METRIC_COLUMN:
                return entry.getRouteMetric() == null ? "" : entry.getRouteMetric().toString();
            case LAST_UPDATE_TIME:
                return entry.getLastUpdateTime() == null ? "" : entry.getLastUpdateTime();
            case TYPE_OF_ROUTE_COLUMN:
                return entry.getTypeOfRoute() == null ? "" : entry.getTypeOfRoute().toString();
            default:
                return null;
        }
    }
}
