// Stand-in for KavaChart's Line (commercial, not served by Maven Central): draws each dataset as a line
// through its points with the dataset's Gc, with the dataset's markers, or with each datum's own
// markers when individual markers are on.
package com.ve.kavachart.chart;

import java.awt.Graphics;
import java.awt.Point;

public class Line extends DataRepresentation {

    private boolean individualMarkers;

    public Line() {
    }

    public Line(Dataset[] datasets, AxisInterface xAxis, AxisInterface yAxis, Plotarea plotarea) {
        super(datasets, xAxis, yAxis, plotarea);
    }

    public void setIndividualMarkers(boolean individual) {
        individualMarkers = individual;
    }

    @Override
    public void draw(Graphics g) {
        if (datasets == null) {
            return;
        }
        Graphics clipped = prepare(g);
        try {
            for (Dataset dataset : datasets) {
                if (dataset != null) {
                    drawDataset(clipped, dataset);
                }
            }
        } finally {
            clipped.dispose();
        }
    }

    private void drawDataset(Graphics g, Dataset dataset) {
        Point[] points = new Point[dataset.getData().size()];
        for (int i = 0; i < points.length; i++) {
            Datum datum = dataset.datumAt(i);
            if (datum != null && !breaksLine(datum)) {
                points[i] = toPoint(datum.getX(), datum.getY());
                record(around(points[i], 3), datum);
            }
        }
        Gc gc = dataset.getGc();
        gc.drawPolyline(g, points);
        if (gc.getMarkerStyle() > 0) {
            gc.drawPolymarker(g, points);
        }
        if (individualMarkers) {
            for (int i = 0; i < points.length; i++) {
                Datum datum = dataset.datumAt(i);
                if (points[i] != null && datum.hasGc() && datum.getGc().getMarkerStyle() > 0) {
                    datum.getGc().drawPolymarker(g, new Point[]{points[i]});
                }
            }
        }
    }

    /** Whether the line is broken at this datum instead of passing through it. */
    protected boolean breaksLine(Datum datum) {
        return Double.isNaN(datum.getY()) || Double.isInfinite(datum.getY());
    }
}
