// Stand-in for KavaChart's SplitAxis (commercial, not served by Maven Central): an axis over its own
// datasets and its own plot area, for charts split into several plot areas.
package com.ve.kavachart.chart;

public class SplitAxis extends Axis {

    public SplitAxis(Dataset[] datasets, boolean xAxis, Plotarea plotarea) {
        super(datasets, xAxis, plotarea);
    }
}
