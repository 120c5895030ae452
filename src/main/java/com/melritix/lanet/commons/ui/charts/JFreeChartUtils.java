package com.melritix.lanet.commons.ui.charts;

import org.jfree.chart.ChartPanel;

/**
 * Helpers for JFreeChart charts shown in Swing.
 */
public final class JFreeChartUtils {

    private JFreeChartUtils() {
    }

    /**
     * Makes the panel draw its chart at the panel's own size. By default a chart panel draws into
     * a buffer of at least 300x200 and at most 1024x768 pixels and stretches it to the panel, so
     * text and lines are distorted in small (e.g. table cell) or large panels.
     */
    public static void manageScaling(ChartPanel chartPanel) {
        if (chartPanel == null) {
            throw new IllegalArgumentException("chartPanel is null");
        }
        chartPanel.setMinimumDrawWidth(0);
        chartPanel.setMinimumDrawHeight(0);
        chartPanel.setMaximumDrawWidth(Integer.MAX_VALUE);
        chartPanel.setMaximumDrawHeight(Integer.MAX_VALUE);
    }
}
