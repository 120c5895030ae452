// Stand-in for KavaChart's BarChart (commercial, not served by Maven Central): horizontal bars, one row
// per datum index, one bar per dataset in each row, from the start of the value axis (the y axis,
// drawn along the bottom) to the datum's y. With individual colours each bar takes its datum's
// colour, else its dataset's.
package com.ve.kavachart.chart;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Locale;

public class BarChart extends Chart {

    private boolean individualColors;

    public BarChart() {
    }

    public BarChart(String name) {
        super(name);
    }

    public BarChart(String name, Locale locale) {
        super(name, locale);
    }

    @Override
    protected void initChart() {
        initStandardParts();
        xAxis.setSide(Axis.LEFT);
        yAxis.setSide(Axis.BOTTOM);
        yAxis.setBarScaling(true);
    }

    public void setIndividualColors(boolean individual) {
        individualColors = individual;
    }

    @Override
    public void drawGraph(Graphics g) {
        super.drawGraph(g);
        drawBars(g);
    }

    private void drawBars(Graphics g) {
        int rows = 0;
        int sets = 0;
        for (Dataset dataset : datasets) {
            if (dataset != null) {
                sets++;
                rows = Math.max(rows, dataset.getData().size());
            }
        }
        if (rows == 0) {
            return;
        }
        Axis values = (Axis) yAxis;
        int bottom = (int) (plotarea.getLlY() * height);
        double rowHeight = (plotarea.getUrY() - plotarea.getLlY()) * height / rows;
        double barHeight = rowHeight * 0.8 / sets;
        int set = 0;
        for (Dataset dataset : datasets) {
            if (dataset == null) {
                continue;
            }
            for (int i = 0; i < dataset.getData().size(); i++) {
                Datum datum = dataset.getDataElementAt(i);
                if (datum == null || Double.isNaN(datum.getY())) {
                    continue;
                }
                int y0 = (int) (bottom + rowHeight * (rows - 1 - i) + rowHeight * 0.1 + barHeight * set);
                int y1 = (int) (y0 + barHeight);
                int x0 = (int) values.toPixel(Math.max(values.getAxisStart(), 0));
                int x1 = (int) values.toPixel(Math.min(datum.getY(), values.getAxisEnd()));
                Gc gc = individualColors ? datum.getGc() : dataset.getGc();
                gc.setGlobals(globals);
                if (!gc.isStyled()) {
                    gc.setDefaultColor(individualColors ? i : set);
                }
                gc.fillRect(g, new Point(Math.min(x0, x1), y0), new Point(Math.max(x0, x1), y1));
                globalsRecord(new Rectangle(Math.min(x0, x1), height - y1, Math.abs(x1 - x0) + 1, y1 - y0 + 1), datum);
            }
            set++;
        }
    }

    private void globalsRecord(Rectangle screenArea, Datum datum) {
        if (globals.getDisplayList() != null && datum.isRefPoint()) {
            globals.getDisplayList().add(screenArea, datum);
        }
    }
}
