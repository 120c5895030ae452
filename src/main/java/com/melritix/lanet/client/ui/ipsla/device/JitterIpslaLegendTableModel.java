/*
 * Shows JitterIpslaLegend rows as a table with ten columns.
 */
package com.melritix.lanet.client.ui.ipsla.device;

import java.util.List;

public class JitterIpslaLegendTableModel extends IpslaLegendTableModel<JitterIpslaLegend> {
    /**
     * The headers repeat, so the three Src->Dst/Dst->Src pairs (latency, then jitter, then loss)
     * are told apart only by position. This order must match the cases in getValueAt.
     */
    private String[] COLUMN_NAMES = new String[]{" ", "ID", "Tag", "Src->Dst", "Dst->Src", "Src->Dst", "Dst->Src", "Src->Dst", "Dst->Src", "MOS"};

    public JitterIpslaLegendTableModel(List<JitterIpslaLegend> legends) {
        super(legends);
    }

    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    public String getColumnName(int col) {
        return COLUMN_NAMES[col];
    }

    /**
     * Columns 2 to 9 read the legend directly; for example column 5 returns getJitterSD. Columns 0
     * and 1, and any other index, fall through to the superclass.
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        JitterIpslaLegend legend = legends.get(rowIndex);
        switch(columnIndex) {
            case 2:
                return legend.getTag();
            case 3:
                return legend.getLatencySD();
            case 4:
                return legend.getLatencyDS();
            case 5:
                return legend.getJitterSD();
            case 6:
                return legend.getJitterDS();
            case 7:
                return legend.getLossSD();
            case 8:
                return legend.getLossDS();
            case 9:
                return legend.getMos();
            default:
                return super.getValueAt(rowIndex, columnIndex);
        }
    }
}
