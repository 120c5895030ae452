package com.melritix.lanet.client.ui.ipsla.dashboard;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;

// This adapter class lets a chart listener override only the methods that they wish to
public class ChartMouseAdapter implements ChartMouseListener {

    /**
     * Both handlers are empty, so any event a subclass doesn't override is ignored.
     */
    public void chartMouseClicked(ChartMouseEvent event) {
    }

    public void chartMouseMoved(ChartMouseEvent event) {
    }

}
