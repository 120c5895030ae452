/*
 * Backs a read-only two-column table, Name and Current, with a list of Legend rows; update swaps
 * in a new list, fires a full data change and reports which row matches a highlighted name so the
 * caller can reselect it.
 */
package com.melritix.lanet.client.ui.qos.clazz;

import com.melritix.lanet.client.ui.qos.interfce.Legend;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class QosClassLegendTableModel extends AbstractTableModel
{
    private List<Legend> legends = new ArrayList<Legend>();

    public QosClassLegendTableModel(List<Legend> legends)
    {
        this.legends = legends;
    }

    /**
     * Returns the index of the last legend whose name equals highlighted, or -1 when none matches
     * or highlighted is null; for example, names [a, b, b] with highlighted b give 2. The given
     * list is held by reference, not copied.
     */
    public int update(List<Legend> legends, String highlighted)
    {
        this.legends = legends;
        int highlightIndex = -1;
        int index = 0;
        for(Legend l : legends)
        {
            if(l.getName().equals(highlighted)) {
                highlightIndex = index;
            }
            index++;
        }
        fireTableDataChanged();
        return highlightIndex;
    }

    /**
     * @return the legends
     */
    public List<Legend> getLegends()
    {
        return legends;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        Legend l = legends.get(rowIndex);
        switch(columnIndex)
        {
            case 0:
                // Column 0 yields the whole Legend object rather than a string, so how it looks
                // depends on the table's renderer or toString.
                return l;
            case 1:
                return l.getCurrent();
        }
        return null;
    }

    @Override
    public int getRowCount()
    {
        return legends.size();
    }

    @Override
    public int getColumnCount()
    {
        return 2;
    }

    @Override
    public String getColumnName(int column)
    {
        switch(column)
        {
            case 0:
                return "Name";
            case 1:
                return "Current";
        }
        return "";
    }

    public Legend getRow(int row)
    {
        return legends.get(row);
    }

    @Override
    public boolean isCellEditable(int row, int col)
    {
        return false;
    }
}
