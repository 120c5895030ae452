// Part of the KavaChart stand-in (commercial, not served by Maven Central), the type of Chart.dataRepresentation: the base of
// the parts that draw datasets (lines, areas, pies) through the chart's axes into its plot area.
package com.ve.kavachart.chart;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.io.Serializable;

public abstract class DataRepresentation implements Serializable {

    protected Dataset[] datasets;
    protected AxisInterface xAxis;
    protected AxisInterface yAxis;
    protected Plotarea plotarea;
    protected Globals globals;
    private boolean clip;

    protected DataRepresentation() {
    }

    protected DataRepresentation(Dataset[] datasets, AxisInterface xAxis, AxisInterface yAxis, Plotarea plotarea) {
        this.datasets = datasets;
        this.xAxis = xAxis;
        this.yAxis = yAxis;
        this.plotarea = plotarea;
        this.globals = plotarea == null ? null : plotarea.getGlobals();
    }

    /** Ties a representation made on its own to a chart's datasets, axes and plot area. */
    void attach(Dataset[] chartDatasets, AxisInterface chartXAxis, AxisInterface chartYAxis, Plotarea chartPlotarea) {
        datasets = chartDatasets;
        xAxis = chartXAxis;
        yAxis = chartYAxis;
        plotarea = chartPlotarea;
        globals = chartPlotarea.getGlobals();
    }

    public abstract void draw(Graphics g);

    public void setXAxis(AxisInterface axis) {
        xAxis = axis;
    }

    public void setYAxis(AxisInterface axis) {
        yAxis = axis;
    }

    /** Whether drawing stays inside the plot area. */
    public void setClip(boolean clip) {
        this.clip = clip;
    }

    /** Graphics to draw with: clipped to the plot area when clipping is on. */
    protected Graphics prepare(Graphics g) {
        Graphics copy = g.create();
        if (clip && plotarea != null) {
            int x0 = (int) (plotarea.getLlX() * globals.getMaxX());
            int x1 = (int) (plotarea.getUrX() * globals.getMaxX());
            int top = globals.getMaxY() - (int) (plotarea.getUrY() * globals.getMaxY());
            int bottom = globals.getMaxY() - (int) (plotarea.getLlY() * globals.getMaxY());
            copy.clipRect(x0, top, x1 - x0 + 1, bottom - top + 1);
        }
        return copy;
    }

    /** The chart coordinates of this x and y. */
    protected Point toPoint(double x, double y) {
        return new Point((int) Math.round(((Axis) xAxis).toPixel(x)), (int) Math.round(((Axis) yAxis).toPixel(y)));
    }

    /** Records a reference datum at this screen area in the chart's display list. */
    protected void record(Shape screenArea, Datum datum) {
        DisplayList list = globals == null ? null : globals.getDisplayList();
        if (list != null && datum != null && datum.isRefPoint()) {
            list.add(screenArea, datum);
        }
    }

    /** A small square around a point in chart coordinates, in screen coordinates. */
    protected Rectangle around(Point p, int half) {
        return new Rectangle(p.x - half, globals.getMaxY() - p.y - half, 2 * half + 1, 2 * half + 1);
    }
}
