// Stand-in for KavaChart's Area (commercial, not served by Maven Central): draws each dataset as a
// filled area down to the x axis, or, with stacking on, on top of the datasets before it (by point
// index), in the dataset's fill colour.
package com.ve.kavachart.chart;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;

public class Area extends DataRepresentation {

    private boolean stackAreas;

    public Area() {
    }

    public Area(Dataset[] datasets, AxisInterface xAxis, AxisInterface yAxis, Plotarea plotarea) {
        super(datasets, xAxis, yAxis, plotarea);
    }

    public void setStackAreas(boolean stack) {
        stackAreas = stack;
    }

    public void setDoClip(boolean clip) {
        setClip(clip);
    }

    @Override
    public void draw(Graphics g) {
        if (datasets == null) {
            return;
        }
        Graphics clipped = prepare(g);
        try {
            double[] base = new double[0];
            for (Dataset dataset : datasets) {
                if (dataset == null || dataset.getData().isEmpty()) {
                    continue;
                }
                base = drawArea(clipped, dataset, stackAreas ? base : new double[0]);
            }
        } finally {
            clipped.dispose();
        }
    }

    /** Fills the area of one dataset above these base values and returns its top values. */
    private double[] drawArea(Graphics g, Dataset dataset, double[] base) {
        int n = dataset.getData().size();
        double[] top = new double[Math.max(n, base.length)];
        System.arraycopy(base, 0, top, 0, base.length);
        Point[] upper = new Point[n];
        Point[] lower = new Point[n];
        int count = 0;
        for (int i = 0; i < n; i++) {
            Datum datum = dataset.datumAt(i);
            if (datum == null || Double.isNaN(datum.getY())) {
                continue;
            }
            double low = i < base.length ? base[i] : 0;
            top[i] = low + datum.getY();
            upper[count] = toPoint(datum.getX(), top[i]);
            lower[count] = toPoint(datum.getX(), low);
            Point hi = upper[count];
            Point lo = lower[count];
            record(new java.awt.Rectangle(hi.x - 3, globals.getMaxY() - hi.y, 7, Math.max(1, hi.y - lo.y)), datum);
            count++;
        }
        if (count == 0) {
            return top;
        }
        Point[] outline = new Point[2 * count];
        for (int i = 0; i < count; i++) {
            outline[i] = upper[i];
            outline[2 * count - 1 - i] = lower[i];
        }
        dataset.getGc().fillPolygon(g, outline);
        return top;
    }
}
