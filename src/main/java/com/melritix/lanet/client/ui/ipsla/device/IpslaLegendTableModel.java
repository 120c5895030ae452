/*
 * A table model behind a legend table with a selectable checkbox column. Per-legend selection is
 * kept in a map keyed by legend name, and every change is pushed to registered
 * LegendSelectionListeners along with the whole map. Subclasses supply the column count and any
 * columns past the first two.
 */
package com.melritix.lanet.client.ui.ipsla.device;

import com.jidesoft.grid.AbstractMultiTableModel;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class IpslaLegendTableModel<K extends IpslaLegend> extends AbstractMultiTableModel {
    /**
     * Notified in registration order. The same listener added twice is notified twice.
     */
    protected List<LegendSelectionListener> listeners = new ArrayList<LegendSelectionListener>();
    protected List<K> legends;
    /**
     * Keyed by name, so two legends with the same name share one checkbox state.
     */
    protected Map<String, Boolean> selectionMap = new HashMap<String, Boolean>();

    public IpslaLegendTableModel(List<K> legends) {
        ValidationUtils.checkNull(legends);
        this.legends = legends;
        for (IpslaLegend legend : legends) {
            // Every legend starts selected.
            selectionMap.put(legend.getName(), true);
        }
    }

    @Override
    public int getColumnType(int columnIndex) {
        // Columns 0 and 1 report type 1 and all later columns type 0.
        return columnIndex < 2 ? 1 : 0;
    }

    @Override
    public int getTableIndex(int columnIndex) {
        // All columns belong to a single table.
        return 0;
    }

    public abstract int getColumnCount();

    public void selectAll() {
        for (IpslaLegend legend : legends) {
            selectionMap.put(legend.getName(), true);
        }
        fireTableDataChanged();
        // The table is refreshed first, then the listeners receive the whole map, not just what
        // changed.
        fireLegendSelectionChanged(selectionMap);
    }

    public void selectNone() {
        for (IpslaLegend legend : legends) {
            selectionMap.put(legend.getName(), false);
        }
        fireTableDataChanged();
        fireLegendSelectionChanged(selectionMap);
    }

    protected void fireLegendSelectionChanged(Map<String, Boolean> selectionMap) {
        for (LegendSelectionListener listener : listeners) {
            listener.legendSelectionChanged(selectionMap);
        }
    }

    public void addLegendSelectionListener(LegendSelectionListener listener) {
        listeners.add(listener);
    }

    public void removeLegendSelectionListener(LegendSelectionListener listener) {
        listeners.remove(listener);
    }

    public void removeAllLegendSelectionListeners() {
        listeners.clear();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        IpslaLegend legend = legends.get(rowIndex);
        String name = legend.getName();
        switch (columnIndex) {
        case 0:
            // Names missing from the map, such as legends added through updateLegends, show as
            // selected.
            if (selectionMap.get(name) != null) {
                return selectionMap.get(name);
            } else {
                return true;
            }
        case 1:
            // Column 1 returns the legend object itself, so the renderer can use its name, tag and
            // colour.
            return legend;
        default:
            return "";
        }
    }
    
    public K getRowAt(int row){
        return this.legends.get(row);
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        if (col == 0) {
            Boolean selected = (Boolean) value;
            selectionMap.put(legends.get(row).getName(), selected);
        }
        // Listeners are notified even when a column other than 0 is set.
        fireLegendSelectionChanged(selectionMap);
    }

    /**
     * The selection map is neither cleared nor filled here. Old names keep their state and new
     * names read as selected.
     */
    public void updateLegends(List<K> legends) {
        this.legends = legends;
        fireTableDataChanged();
    }

    /**
     * Only the checkbox column can be edited.
     */
    @Override
    public boolean isCellEditable(int row, int col) {
        if (col == 0) {
            return true;
        }
        return false;
    }

    @Override
    public int getRowCount() {
        return legends.size();
    }
}
