// Stand-in for KavaChart's DataTransform (commercial, not served by Maven Central): converts between
// data values and positions using a chart's current axes and plot area. datumToPoint gives chart
// coordinates (y up from the bottom, as Gc draws); pointToDatum reads a point in component pixels
// (y down from the top), as mouse events give.
package com.ve.kavachart.chart;

import java.awt.Point;

public class DataTransform {

    private final Chart chart;

    public DataTransform(Chart chart) {
        this.chart = chart;
    }

    public Point datumToPoint(Datum datum) {
        Axis x = (Axis) chart.getXAxis();
        Axis y = (Axis) chart.getYAxis();
        return new Point((int) Math.round(x.toPixel(datum.getX())), (int) Math.round(y.toPixel(datum.getY())));
    }

    public Datum pointToDatum(Point point) {
        Axis x = (Axis) chart.getXAxis();
        Axis y = (Axis) chart.getYAxis();
        double chartY = chart.getGlobals().getMaxY() - point.y;
        return new Datum(x.toValue(point.x), y.toValue(chartY), false, chart.getGlobals());
    }
}
