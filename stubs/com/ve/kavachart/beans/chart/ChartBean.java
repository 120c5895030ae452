// Stand-in for KavaChart's ChartBean (commercial, not served by Maven Central): a Swing panel showing
// a chart at the panel's size, whose datasets a data feed replaces.
package com.ve.kavachart.beans.chart;

import java.awt.Graphics;

import javax.swing.JPanel;

import com.ve.kavachart.beans.data.DataFeedListener;
import com.ve.kavachart.chart.Chart;
import com.ve.kavachart.chart.Dataset;

public class ChartBean extends JPanel implements DataFeedListener {

    protected Chart chart;

    @Override
    public void paint(Graphics g) {
        if (chart != null) {
            chart.paint(this, g);
        } else {
            super.paint(g);
        }
    }

    @Override
    public void dataFeedUpdated(Dataset[] datasets) {
        updateDatasets(datasets);
        repaint();
    }

    /** Puts the feed's datasets into the chart's slots, in order, emptying the remaining slots. */
    protected void updateDatasets(Dataset[] incomingData) {
        chart.clearAllData();
        for (Dataset dataset : incomingData) {
            if (dataset != null) {
                chart.addDataset(dataset);
            }
        }
    }
}
