/*
 * Backs a one-row totals table that shows the statistics of a single legend. Its column names are
 * taken from the wrapped model shifted by one, which leaves out that model's first column.
 * updateLegend copies new values into the held legend and repaints.
 */
package com.melritix.lanet.client.ui.qos.interfce;

import com.jidesoft.grid.AbstractMultiTableModel;

import javax.swing.table.TableModel;

public class QosLegendTreeTableTotalModel extends AbstractMultiTableModel {

    private TableModel model;
    private QosLegend legend;

    public QosLegendTreeTableTotalModel(TableModel model, QosLegend legend) {
        this.model = model;
        this.legend = legend;
    }

    /**
     * Copies values into the existing legend object instead of replacing it, so other holders of
     * that object see them too; the drop value is copied, but no column shows it.
     */
    public void updateLegend(QosLegend legend) {
        this.legend.setCurrent(legend.getCurrent());
        this.legend.setDrop(legend.getDrop());
        this.legend.setMax(legend.getMax());
        this.legend.setAvg5m(legend.getAvg5m());
        this.legend.setAvg1h(legend.getAvg1h());
        fireTableDataChanged();
    }

    @Override
    public String getColumnName(int column) {
        // Column 0 here is column 1 of the wrapped model; with QosLegendTreeTableModel that gives
        // Current, Peak, 5-minute Avg and 1-hour Avg, matching getValueAt.
        return model.getColumnName(column + 1);
    }

    @Override
    public int getColumnCount() {
        return model.getColumnCount() - 1;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    @Override
    public Class getColumnClass(int columnIndex) {
        return String.class;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        switch (columnIndex) {
            case 0:
                return legend.getCurrent();
            case 1:
                return legend.getMax();
            case 2:
                return legend.getAvg5m();
            case 3:
                return legend.getAvg1h();
            default:
                return null;
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    @Override
    public int getColumnType(int column) {
        return 0;
    }

    @Override
    public int getTableIndex(int columnIndex) {
        return 0;
    }
    
}
