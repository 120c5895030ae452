/*
 * Presents a ProtocolList as a Swing table, one row per list position. The model is optionally
 * narrowed when it is built: the two-argument constructor keeps entries whose layer-4 protocol
 * equals the given one. The three-argument constructor can also keep only entries whose
 * application name starts with a case-insensitive prefix. Columns follow the PROTOCOL_COLUMN
 * declaration order, and getValueAt(row, col) turns a column index into a constant by ordinal.
 * findIndex returns a protocol's current row so it can be selected again.
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.lanet.commons.core.netflow.filter.display.persistence.legacy.Protocol;
import com.melritix.lanet.commons.domain.ip.IpProtocol;

import javax.swing.table.AbstractTableModel;

/**
 * Table model to store protocol entries.
 */
public class ProtocolTableModel extends AbstractTableModel {

    public enum PROTOCOL_COLUMN {
        PROTOCOL("Application Protocol"), PORT("Port"), LAYER4("Layer 4 Protocol");
        public String name;

        private PROTOCOL_COLUMN(String name) {
            this.name = name;
        }

        /**
         * Relies on declaration order matching the columnNames order; a column at or beyond the
         * constant count throws ArrayIndexOutOfBoundsException.
         */
        public static PROTOCOL_COLUMN index(int col) {
            return values()[col];
        }
    }

    /**
     * Header names sit in the same order as the enum constants, so header i belongs to the
     * constant with ordinal i; reordering one without the other mislabels columns.
     */
    private String[] columnNames = {PROTOCOL_COLUMN.PROTOCOL.name, PROTOCOL_COLUMN.PORT.name, PROTOCOL_COLUMN.LAYER4.name};
    private ProtocolList data;
    private static final long serialVersionUID = -3920826027831461098L;

    /**
     * Constructor
     *
     * @param data the total data available for the filter.
     */
    public ProtocolTableModel(ProtocolList data, IpProtocol l4Protocol) {
        // Equality filter, so the new list keeps only matching entries in their original order.
        if (l4Protocol != null) {
            this.data = new ProtocolList();
            for (Protocol protocol : data) {
                if (protocol.protocol.equals(l4Protocol)) {
                    this.data.add(protocol);
                }
            }
        } else {
            // With no layer-4 filter the caller's own list is stored, so later changes to it show
            // in the table.
            this.data = data;
        }
    }

    public ProtocolTableModel(ProtocolList data, IpProtocol l4Protocol, String matchApplicationChars) {
        String matchString = null;
        if (matchApplicationChars != null) {
            // The prefix is upper-cased once and each application name per entry, so "ht" becomes
            // "HT" and matches "Http" (upper-cased to "HTTP").
            matchString = matchApplicationChars.toUpperCase();
        }

        if (l4Protocol != null) {
            this.data = new ProtocolList();
            for (Protocol protocol : data) {
                if (protocol.protocol.equals(l4Protocol)) {
                    if (matchApplicationChars == null) {
                        this.data.add(protocol);
                    } else if (matchApplicationChars != null) {
                        // match the application
                        if (protocol.application.toUpperCase().startsWith(matchString)) {
                            this.data.add(protocol);
                        }
                    }
                }
            }
        } else {
            // Without a layer-4 protocol only the application prefix narrows the list.
            if (matchApplicationChars != null) {
                this.data = new ProtocolList();
                for (Protocol protocol : data) {
                    if (matchApplicationChars != null) {
                        // match the application
                        if (matchApplicationChars == null || protocol.application.toUpperCase().startsWith(matchString)) {
                            this.data.add(protocol);
                        }
                    }
                }
            } else {
                this.data = data;
            }
        }
    }

    public int getRowCount() {
        // A null list reports zero rows.
        if (data != null) {
            return data.size();
        } else {
            return 0;
        }
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        Protocol protocol = getValueAt(rowIndex);
        // The column index is mapped to a constant by ordinal, so 1 selects PORT.
        switch (PROTOCOL_COLUMN.index(columnIndex)) {
            case PROTOCOL:
                return protocol.application;
            case LAYER4:
                return protocol.protocol.getDisplayName();
            case PORT:
                return protocol.ports;
            default:
                return null;
        }
    }

    public Protocol getValueAt(int rowIndex) {
        // A row index at or past the end returns null.
        if (data != null && rowIndex < data.size()) {
            return data.get(rowIndex);
        } else {
            return null;
        }
    }

    /**
     * Locate a protocol in order to make it selected again.
     *
     * @param protocol the protocol to find.
     * @return the row index of the protocol, or -1 if it is not found
     */
    public int findIndex(Protocol protocol) {
        int index = -1;
        if (data != null) {
            // Linear scan in row order using equals, returning the first matching row.
            for (int irow = 0; irow < data.size(); irow++) {
                Protocol t = getValueAt(irow);
                if (t.equals(protocol)) {
                    return irow;
                }
            }
        }
        // no match
        return index;
    }
}
