// Stand-in for KavaChart's ChartInterface (commercial, not served by Maven Central): a chart's axes.
package com.ve.kavachart.chart;

public interface ChartInterface {

    AxisInterface getXAxis();

    AxisInterface getYAxis();
}
