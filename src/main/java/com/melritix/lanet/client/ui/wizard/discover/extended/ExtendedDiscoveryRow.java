/*
 * Base row for the discovery tree table, wrapping one discovery model that subclasses read and
 * write directly. It maps a column index to its cell class through ColumnTitle and offers lenient
 * converters that turn editor values into booleans, longs and integers.
 */
package com.melritix.lanet.client.ui.wizard.discover.extended;

import com.jidesoft.grid.DefaultExpandableRow;
import com.melritix.lanet.client.ui.wizard.discover.extended.ExtendedDiscoveryTreeTableModel.ColumnTitle;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDiscoveryObjectModel;

public abstract class ExtendedDiscoveryRow<K extends ExtendedDiscoveryObjectModel> extends DefaultExpandableRow {

    /**
     * Shared with subclasses, which call its getters and setters directly from their cell
     * accessors.
     */
    protected K k;

    public ExtendedDiscoveryRow(K k) {
        this.k = k;
    }

    public K getExtendedDiscoveryModel() {
        return this.k;
    }

    public String getName() {
        return this.k.getName();
    }

    public String getDescription() {
        return this.k.getDescription();
    }

    public void setSelected(boolean selected) {
        this.k.setSelected(selected);
    }

    public boolean isSelected() {
        return this.k.isSelected();
    }

    /**
     * Yields null for an index that has no ColumnTitle.
     */
    public Class<?> getCellClassAt(int column) {
        ColumnTitle columnTitle = ExtendedDiscoveryTreeTableModel.getEnumForIndex(column);
        return columnTitle == null ? null : columnTitle.getColumnClass();
    }

    /**
     * Booleans pass through unchanged; other values are matched as text. Example: "Yes", "y" and
     * "T" give true, "true" gives true through parseBoolean, while "1" and null give false.
     */
    protected boolean getBooleanValue(Object value) {
        if (value == null) {
            return Boolean.FALSE;
        } else if (value instanceof Boolean) {
            return (Boolean) value;
        } else {
            String s = value.toString();
            if (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y") || s.equalsIgnoreCase("t")) {
                return Boolean.TRUE;
            } else {
                return Boolean.parseBoolean(s);
            }
        }
    }

    /**
     * Returns null rather than throwing. Example: "abc" gives null, while an Integer 5 goes
     * through toString to give 5L.
     */
    protected Long getLongValue(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Long) {
            return (Long) value;
        } else {
            String s = value.toString();
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException nfe) {
                return null;
            }
        }
    }

    /**
     * Same pattern as getLongValue, returning null for null or non-numeric input.
     */
    protected Integer getIntValue(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Integer) {
            return (Integer) value;
        } else {
            String s = value.toString();
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException nfe) {
                return null;
            }
        }
    }

}
