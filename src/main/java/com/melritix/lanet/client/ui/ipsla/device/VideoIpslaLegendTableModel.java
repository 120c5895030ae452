/*
 * Table model for video IP SLA legends with six columns. Columns 2 to 5 return the tag, latency,
 * jitter and loss of the row's legend, and columns 0 and 1 fall through to the base model's
 * getValueAt.
 */
package com.melritix.lanet.client.ui.ipsla.device;

import java.util.List;

public class VideoIpslaLegendTableModel extends IpslaLegendTableModel<VideoIpslaLegend> {

    /**
     * getColumnCount and getColumnName both read this array, so a new name here also needs a
     * matching case in getValueAt.
     */
    private String[] COLUMN_NAMES = {" ", "ID", "Tag", "Latency(ms)", "Jitter(ms)", "Loss(pkt)"};

    public VideoIpslaLegendTableModel(List<VideoIpslaLegend> legends) {
        super(legends);
    }

    @Override
    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    @Override
    public String getColumnName(int col) {
        return COLUMN_NAMES[col];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        VideoIpslaLegend legend = legends.get(rowIndex);
        switch (columnIndex) {
            case 2:
                return legend.getTag();
            case 3:
                return legend.getLatency();
            case 4:
                return legend.getJitter();
            case 5:
                return legend.getLoss();
        }

        return super.getValueAt(rowIndex, columnIndex);
    }
}
