// Stand-in for JIDE Grids' DefaultExpandableRow (commercial, not served by Maven Central): an
// expandable row that keeps the cell values set on it by column; subclasses usually compute them.
package com.jidesoft.grid;

import java.util.HashMap;
import java.util.Map;

public class DefaultExpandableRow extends AbstractExpandableRow {

    private final Map<Integer, Object> values = new HashMap<>();

    @Override
    public Object getValueAt(int columnIndex) {
        return values.get(columnIndex);
    }

    @Override
    public void setValueAt(Object value, int columnIndex) {
        values.put(columnIndex, value);
        cellUpdated(columnIndex);
    }
}
