// Stand-in for KavaChart's Axis (commercial, not served by Maven Central): a numeric axis of a chart.
// Written from the callers. It scales itself to the x or y values of its datasets (unless auto
// scaling is off), maps values to chart coordinates across its plot area, and draws its line, tick
// marks, grid, labels and title on one side (BOTTOM, RIGHT, TOP or LEFT).
package com.ve.kavachart.chart;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.io.Serializable;
import java.text.Format;
import java.text.NumberFormat;

public class Axis implements AxisInterface, Serializable {

    public static final int BOTTOM = 0;
    public static final int RIGHT = 1;
    public static final int TOP = 2;
    public static final int LEFT = 3;

    protected Dataset[] datasets;
    protected Plotarea plotarea;
    protected Globals globals;
    /** Whether the axis measures the x values of its datasets (else the y values). */
    protected boolean xValues;
    private int side = LEFT;
    private boolean autoScale = true;
    private double axisStart;
    private double axisEnd = 1;
    private boolean barScaling;
    private int numMajTicks = 5;
    private int numGrids = -1;
    private int numLabels = -1;
    private boolean majTickVis = true;
    private boolean minTickVis;
    private boolean gridVis;
    private boolean labelVis = true;
    private boolean lineVis = true;
    private Format labelFormat;
    private int labelPrecision = 1;
    private Color labelColor = Color.BLACK;
    private Font labelFont = new Font("Dialog", Font.PLAIN, 10);
    private int labelAngle;
    private String titleString;
    private Font titleFont = new Font("Dialog", Font.PLAIN, 11);
    private Color titleColor = Color.BLACK;
    private boolean titleRotated;
    private Gc lineGc = new Gc(null, null);
    private Gc gridGc = new Gc(null, null);
    private Gc tickGc = new Gc(null, null);

    public Axis() {
        gridGc.setLineColor(Color.LIGHT_GRAY);
    }

    public Axis(Dataset[] datasets, boolean xAxis, Plotarea plotarea) {
        this();
        this.datasets = datasets;
        this.xValues = xAxis;
        this.plotarea = plotarea;
        side = xAxis ? BOTTOM : LEFT;
        setGlobals(plotarea == null ? null : plotarea.getGlobals());
    }

    /** Ties the axis to a chart: its datasets, whether it measures x, its plot area and globals. */
    void attach(Dataset[] chartDatasets, boolean xAxis, Plotarea chartPlotarea, Globals chartGlobals) {
        datasets = chartDatasets;
        xValues = xAxis;
        if (plotarea == null || plotarea.getGlobals() != chartGlobals) {
            plotarea = chartPlotarea;
        }
        setGlobals(chartGlobals);
    }

    private void setGlobals(Globals g) {
        globals = g;
        lineGc.setGlobals(g);
        gridGc.setGlobals(g);
        tickGc.setGlobals(g);
    }

    boolean isHorizontal() {
        return side == BOTTOM || side == TOP;
    }

    @Override
    public void setDatasets(Dataset[] datasets) {
        this.datasets = datasets;
    }

    @Override
    public void scale() {
        if (!autoScale) {
            return;
        }
        double[] range = dataRange();
        double min = range[0];
        double max = range[1];
        if (min > max) {
            min = 0;
            max = 1;
        }
        if (barScaling) {
            double pad = (max - min) * 0.05;
            min -= pad == 0 ? 0.5 : pad;
            max += pad == 0 ? 0.5 : pad;
        }
        applyAutoRange(min, max);
    }

    /** Lowest and highest value the datasets hold on this axis. */
    protected double[] dataRange() {
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        if (datasets != null) {
            for (Dataset dataset : datasets) {
                if (dataset == null) {
                    continue;
                }
                for (double v : xValues ? dataset.getXValues() : dataset.getYValues()) {
                    if (!Double.isNaN(v) && !Double.isInfinite(v)) {
                        min = Math.min(min, v);
                        max = Math.max(max, v);
                    }
                }
            }
        }
        return new double[]{min, max};
    }

    /** Rounds a numeric range out to whole tick steps. */
    protected void applyAutoRange(double min, double max) {
        if (min == max) {
            max = min + 1;
        }
        double step = niceStep((max - min) / Math.max(1, numMajTicks));
        axisStart = Math.floor(min / step) * step;
        axisEnd = Math.ceil(max / step) * step;
    }

    static double niceStep(double raw) {
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double fraction = raw / magnitude;
        double nice = fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10;
        return nice * magnitude;
    }

    /** The chart coordinate (pixels from the left or from the bottom) of this value. */
    double toPixel(double value) {
        double span = axisEnd - axisStart;
        double fraction = span == 0 ? 0 : (value - axisStart) / span;
        return low() + fraction * (high() - low());
    }

    /** The value at this chart coordinate. */
    double toValue(double pixel) {
        double length = high() - low();
        return axisStart + (length == 0 ? 0 : (pixel - low()) / length) * (axisEnd - axisStart);
    }

    private double low() {
        return isHorizontal() ? plotarea.getLlX() * globals.getMaxX() : plotarea.getLlY() * globals.getMaxY();
    }

    private double high() {
        return isHorizontal() ? plotarea.getUrX() * globals.getMaxX() : plotarea.getUrY() * globals.getMaxY();
    }

    @Override
    public void draw(Graphics g) {
        scale();
        if (plotarea == null || globals == null) {
            return;
        }
        int x0 = (int) (plotarea.getLlX() * globals.getMaxX());
        int x1 = (int) (plotarea.getUrX() * globals.getMaxX());
        int y0 = (int) (plotarea.getLlY() * globals.getMaxY());
        int y1 = (int) (plotarea.getUrY() * globals.getMaxY());
        boolean horizontal = isHorizontal();
        int edge = side == BOTTOM ? y0 : side == TOP ? y1 : side == LEFT ? x0 : x1;
        int outward = side == BOTTOM || side == LEFT ? -1 : 1;
        double[] ticks = tickValues(numMajTicks);
        if (gridVis) {
            for (double v : tickValues(numGrids > 0 ? numGrids : numMajTicks)) {
                int p = (int) Math.round(toPixel(v));
                gridGc.drawLine(g, horizontal ? new Point(p, y0) : new Point(x0, p), horizontal ? new Point(p, y1) : new Point(x1, p));
            }
        }
        if (lineVis) {
            lineGc.drawLine(g, horizontal ? new Point(x0, edge) : new Point(edge, y0), horizontal ? new Point(x1, edge) : new Point(edge, y1));
        }
        for (double v : ticks) {
            int p = (int) Math.round(toPixel(v));
            if (majTickVis) {
                tickGc.drawLine(g, horizontal ? new Point(p, edge) : new Point(edge, p),
                        horizontal ? new Point(p, edge + 5 * outward) : new Point(edge + 5 * outward, p));
            }
        }
        if (minTickVis && ticks.length > 1) {
            for (int i = 1; i < ticks.length; i++) {
                int p = (int) Math.round(toPixel((ticks[i - 1] + ticks[i]) / 2));
                tickGc.drawLine(g, horizontal ? new Point(p, edge) : new Point(edge, p),
                        horizontal ? new Point(p, edge + 3 * outward) : new Point(edge + 3 * outward, p));
            }
        }
        int labelReach = 0;
        if (labelVis) {
            g.setFont(labelFont);
            g.setColor(labelColor);
            FontMetrics fm = g.getFontMetrics();
            for (double v : tickValues(numLabels > 0 ? numLabels : numMajTicks)) {
                String text = formatLabel(v);
                int p = (int) Math.round(toPixel(v));
                int w = fm.stringWidth(text);
                int x;
                int y;
                if (horizontal) {
                    x = p - w / 2;
                    y = side == BOTTOM ? edge - 8 - fm.getAscent() : edge + 8;
                    labelReach = Math.max(labelReach, fm.getHeight());
                } else {
                    x = side == LEFT ? edge - 8 - w : edge + 8;
                    y = p - fm.getAscent() / 2;
                    labelReach = Math.max(labelReach, w);
                }
                drawText(g, x, y, text, labelAngle);
            }
        }
        if (titleString != null && !titleString.isEmpty()) {
            g.setFont(titleFont);
            g.setColor(titleColor);
            FontMetrics fm = g.getFontMetrics();
            int w = fm.stringWidth(titleString);
            int gap = 12 + labelReach;
            if (horizontal) {
                int y = side == BOTTOM ? edge - gap - fm.getHeight() : edge + gap;
                drawText(g, (x0 + x1 - w) / 2, y, titleString, 0);
            } else if (titleRotated) {
                int x = side == LEFT ? edge - gap - fm.getDescent() : edge + gap + fm.getAscent();
                drawText(g, x, (y0 + y1 - w) / 2, titleString, 90);
            } else {
                drawText(g, side == LEFT ? Math.max(0, edge - gap - w) : edge + gap, y1 + 6, titleString, 0);
            }
        }
    }

    /** Draws text at a point in chart coordinates, turned counter-clockwise by this many degrees. */
    private void drawText(Graphics g, int x, int y, String text, int angle) {
        int screenY = lineGc.flip(g, y);
        if (angle == 0) {
            g.drawString(text, x, screenY);
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        g2.rotate(-Math.toRadians(angle), x, screenY);
        g2.drawString(text, x, screenY);
        g2.dispose();
    }

    /** count + 1 evenly spaced values from start to end. */
    protected double[] tickValues(int count) {
        int n = Math.max(1, count);
        double[] values = new double[n + 1];
        for (int i = 0; i <= n; i++) {
            values[i] = axisStart + (axisEnd - axisStart) * i / n;
        }
        return values;
    }

    protected String formatLabel(double value) {
        if (labelFormat != null) {
            return labelFormat.format(value);
        }
        NumberFormat format = NumberFormat.getInstance(globals == null ? java.util.Locale.getDefault() : globals.getLocale());
        format.setMaximumFractionDigits(labelPrecision);
        return format.format(value);
    }

    @Override
    public boolean getAutoScale() {
        return autoScale;
    }

    @Override
    public void setAutoScale(boolean autoScale) {
        this.autoScale = autoScale;
    }

    @Override
    public double getAxisStart() {
        return axisStart;
    }

    @Override
    public void setAxisStart(double start) {
        axisStart = start;
    }

    @Override
    public double getAxisEnd() {
        return axisEnd;
    }

    @Override
    public void setAxisEnd(double end) {
        axisEnd = end;
    }

    /** Whether auto scaling leaves room around the data, as bars need. */
    @Override
    public void setBarScaling(boolean barScaling) {
        this.barScaling = barScaling;
    }

    @Override
    public int getSide() {
        return side;
    }

    @Override
    public void setSide(int side) {
        this.side = side;
    }

    public void setNumMajTicks(int count) {
        numMajTicks = count;
    }

    public void setNumGrids(int count) {
        numGrids = count;
    }

    public void setNumLabels(int count) {
        numLabels = count;
    }

    public boolean getMajTickVis() {
        return majTickVis;
    }

    public void setMajTickVis(boolean visible) {
        majTickVis = visible;
    }

    public boolean getMinTickVis() {
        return minTickVis;
    }

    public void setMinTickVis(boolean visible) {
        minTickVis = visible;
    }

    public boolean getGridVis() {
        return gridVis;
    }

    @Override
    public void setGridVis(boolean visible) {
        gridVis = visible;
    }

    public boolean getLabelVis() {
        return labelVis;
    }

    @Override
    public void setLabelVis(boolean visible) {
        labelVis = visible;
    }

    public boolean getLineVis() {
        return lineVis;
    }

    public void setLineVis(boolean visible) {
        lineVis = visible;
    }

    public Format getLabelFormat() {
        return labelFormat;
    }

    @Override
    public void setLabelFormat(Format format) {
        labelFormat = format;
    }

    public int getLabelPrecision() {
        return labelPrecision;
    }

    public void setLabelPrecision(int digits) {
        labelPrecision = digits;
    }

    @Override
    public Color getLabelColor() {
        return labelColor;
    }

    public void setLabelColor(Color color) {
        labelColor = color;
    }

    public Font getLabelFont() {
        return labelFont;
    }

    @Override
    public void setLabelFont(Font font) {
        labelFont = font;
    }

    public int getLabelAngle() {
        return labelAngle;
    }

    public void setLabelAngle(int angle) {
        labelAngle = angle;
    }

    @Override
    public String getTitleString() {
        return titleString;
    }

    @Override
    public void setTitleString(String title) {
        titleString = title;
    }

    public Font getTitleFont() {
        return titleFont;
    }

    public void setTitleFont(Font font) {
        titleFont = font;
    }

    public Color getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(Color color) {
        titleColor = color;
    }

    public boolean isTitleRotated() {
        return titleRotated;
    }

    @Override
    public void setTitleRotated(boolean rotated) {
        titleRotated = rotated;
    }

    public Gc getLineGc() {
        return lineGc;
    }

    public void setLineGc(Gc gc) {
        lineGc = gc;
    }

    @Override
    public Gc getGridGc() {
        return gridGc;
    }

    public void setGridGc(Gc gc) {
        gridGc = gc;
    }

    public Gc getTickGc() {
        return tickGc;
    }

    public void setTickGc(Gc gc) {
        tickGc = gc;
    }
}
