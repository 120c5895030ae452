// Stand-in for KavaChart's Pie (commercial, not served by Maven Central): draws the first dataset as
// slices of a pie centred in the plot area, each in its datum's fill colour, with optional text,
// value and percent labels.
package com.ve.kavachart.chart;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.geom.Arc2D;
import java.text.NumberFormat;

public class Pie extends DataRepresentation {

    private double width = 0.6;
    private double height = 0.6;
    private boolean textLabelsOn;
    private boolean valueLabelsOn;
    private boolean percentLabelsOn;

    public Pie() {
    }

    public Pie(Dataset[] datasets, Plotarea plotarea) {
        super(datasets, null, null, plotarea);
    }

    /** Pie width as a fraction of the chart width. */
    public void setWidth(double width) {
        this.width = width;
    }

    /** Pie height as a fraction of the chart height. */
    public void setHeight(double height) {
        this.height = height;
    }

    public void setTextLabelsOn(boolean on) {
        textLabelsOn = on;
    }

    public void setValueLabelsOn(boolean on) {
        valueLabelsOn = on;
    }

    public void setPercentLabelsOn(boolean on) {
        percentLabelsOn = on;
    }

    @Override
    public void draw(Graphics g) {
        Dataset dataset = null;
        for (int i = 0; datasets != null && i < datasets.length && dataset == null; i++) {
            dataset = datasets[i];
        }
        if (dataset == null) {
            return;
        }
        int n = dataset.getData().size();
        double total = 0;
        for (int i = 0; i < n; i++) {
            Datum datum = dataset.datumAt(i);
            total += datum == null ? 0 : Math.max(0, datum.getY());
        }
        if (total <= 0) {
            return;
        }
        int w = (int) (width * globals.getMaxX());
        int h = (int) (height * globals.getMaxY());
        int cx = (int) ((plotarea.getLlX() + plotarea.getUrX()) / 2 * globals.getMaxX());
        int cy = globals.getMaxY() - (int) ((plotarea.getLlY() + plotarea.getUrY()) / 2 * globals.getMaxY());
        double start = 90;
        NumberFormat percent = NumberFormat.getPercentInstance(globals.getLocale());
        NumberFormat number = NumberFormat.getInstance(globals.getLocale());
        java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
        try {
            for (int i = 0; i < n; i++) {
                Datum datum = dataset.datumAt(i);
                if (datum == null || datum.getY() <= 0) {
                    continue;
                }
                double extent = 360 * datum.getY() / total;
                Arc2D slice = new Arc2D.Double(cx - w / 2.0, cy - h / 2.0, w, h, start, -extent, Arc2D.PIE);
                Color fill = datum.hasGc() && datum.getGc().isStyled() ? datum.getGc().getFillColor() : null;
                g2.setColor(fill == null ? Globals.defaultColor(i) : fill);
                g2.fill(slice);
                g2.setColor(Color.WHITE);
                g2.draw(slice);
                record(slice, datum);
                String label = label(datum, datum.getY() / total, percent, number);
                if (!label.isEmpty()) {
                    double mid = Math.toRadians(start - extent / 2);
                    int lx = cx + (int) (Math.cos(mid) * (w / 2.0 + 8));
                    int ly = cy - (int) (Math.sin(mid) * (h / 2.0 + 8));
                    if (Math.cos(mid) < 0) {
                        lx -= g2.getFontMetrics().stringWidth(label);
                    }
                    g2.setColor(Color.BLACK);
                    g2.drawString(label, lx, ly);
                }
                start -= extent;
            }
        } finally {
            g2.dispose();
        }
    }

    private String label(Datum datum, double share, NumberFormat percent, NumberFormat number) {
        StringBuilder text = new StringBuilder();
        if (textLabelsOn && datum.getLabel() != null) {
            text.append(datum.getLabel());
        }
        if (valueLabelsOn) {
            text.append(text.length() > 0 ? " " : "").append(number.format(datum.getY()));
        }
        if (percentLabelsOn) {
            text.append(text.length() > 0 ? " " : "").append(percent.format(share));
        }
        return text.toString();
    }
}
