// Stand-in for KavaChart's Gc (commercial, not served by Maven Central): the colours, line and marker
// style of a chart part, and drawing in chart coordinates (origin at the bottom left, y up), which it
// turns into screen coordinates with the chart height from its Globals.
package com.ve.kavachart.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.io.Serializable;

public class Gc implements Serializable {

    public static final Color TRANSPARENT = new Color(0, 0, 0, 0);

    /** Line styles: below 0 no line, 0 solid, 1 dashed, 2 dotted, 3 dash-dot. */
    private static final float[][] DASHES = {null, {6f, 4f}, {1f, 3f}, {6f, 3f, 1f, 3f}};

    private Color lineColor = Color.BLACK;
    private Color fillColor;
    private int lineWidth = 1;
    private int lineStyle;
    private int markerStyle;
    private int markerSize = 6;
    private boolean outlineFills;
    private Globals globals;
    private boolean styled;

    Gc(Color color, Globals globals) {
        this.fillColor = color;
        this.globals = globals;
    }

    /** Gives an unstyled Gc the default colours of this dataset slot. */
    void setDefaultColor(int index) {
        if (!styled) {
            lineColor = Globals.defaultColor(index);
            fillColor = lineColor;
        }
    }

    boolean isStyled() {
        return styled;
    }

    void setGlobals(Globals globals) {
        this.globals = globals;
    }

    public Color getLineColor() {
        return lineColor;
    }

    public void setLineColor(Color color) {
        lineColor = color;
        styled = true;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public void setFillColor(Color color) {
        fillColor = color;
        styled = true;
    }

    public void setLineWidth(int width) {
        lineWidth = width;
        styled = true;
    }

    public void setLineStyle(int style) {
        lineStyle = style;
        styled = true;
    }

    int getLineStyle() {
        return lineStyle;
    }

    /** Marker styles: 0 none, 1 square, 2 circle, 3 triangle, 4 diamond. */
    public void setMarkerStyle(int style) {
        markerStyle = style;
        styled = true;
    }

    int getMarkerStyle() {
        return markerStyle;
    }

    public void setMarkerSize(int size) {
        markerSize = size;
        styled = true;
    }

    /** Whether filled shapes also get an outline in the line colour. */
    public void setOutlineFills(boolean outline) {
        outlineFills = outline;
        styled = true;
    }

    public void drawLine(Graphics g, Point from, Point to) {
        if (lineStyle < 0 || lineColor == null) {
            return;
        }
        Graphics2D g2 = stroke(g);
        g2.drawLine(from.x, flip(g, from.y), to.x, flip(g, to.y));
        g2.dispose();
    }

    /** A line through the points; null points break it. */
    public void drawPolyline(Graphics g, Point[] points) {
        for (int i = 1; i < points.length; i++) {
            if (points[i - 1] != null && points[i] != null) {
                drawLine(g, points[i - 1], points[i]);
            }
        }
    }

    public void drawPolygon(Graphics g, Point[] points) {
        if (lineStyle < 0 || lineColor == null) {
            return;
        }
        Graphics2D g2 = stroke(g);
        g2.drawPolygon(toScreen(g, points));
        g2.dispose();
    }

    public void fillPolygon(Graphics g, Point[] points) {
        Polygon polygon = toScreen(g, points);
        if (fillColor != null) {
            g.setColor(fillColor);
            g.fillPolygon(polygon);
        }
        if (outlineFills) {
            drawPolygon(g, points);
        }
    }

    /** Fills the rectangle between its lower-left and upper-right corners. */
    public void fillRect(Graphics g, Point lowerLeft, Point upperRight) {
        fillPolygon(g, new Point[]{lowerLeft, new Point(lowerLeft.x, upperRight.y), upperRight,
                new Point(upperRight.x, lowerLeft.y)});
    }

    /** Draws the marker of this Gc at each point, filled with the fill colour. */
    public void drawPolymarker(Graphics g, Point[] points) {
        int half = Math.max(1, markerSize / 2);
        for (Point p : points) {
            if (p == null) {
                continue;
            }
            int x = p.x;
            int y = flip(g, p.y);
            Polygon shape;
            switch (markerStyle) {
                case 2:
                    paintMarker(g, null, new Rectangle(x - half, y - half, 2 * half, 2 * half));
                    continue;
                case 3:
                    shape = new Polygon(new int[]{x - half, x, x + half}, new int[]{y + half, y - half, y + half}, 3);
                    break;
                case 4:
                    shape = new Polygon(new int[]{x - half, x, x + half, x}, new int[]{y, y - half, y, y + half}, 4);
                    break;
                default:
                    shape = new Polygon(new int[]{x - half, x + half, x + half, x - half},
                            new int[]{y - half, y - half, y + half, y + half}, 4);
            }
            paintMarker(g, shape, null);
        }
    }

    /** Draws the text with its baseline starting at this point. */
    public void drawString(Graphics g, int x, int y, String text) {
        if (text != null) {
            g.drawString(text, x, flip(g, y));
        }
    }

    int flip(Graphics g, int y) {
        if (globals != null) {
            return globals.getMaxY() - y;
        }
        Rectangle clip = g.getClipBounds();
        return clip == null ? y : clip.y + clip.height - y;
    }

    Polygon toScreen(Graphics g, Point[] points) {
        Polygon polygon = new Polygon();
        for (Point p : points) {
            polygon.addPoint(p.x, flip(g, p.y));
        }
        return polygon;
    }

    private void paintMarker(Graphics g, Polygon shape, Rectangle circle) {
        Color fill = fillColor != null ? fillColor : lineColor;
        g.setColor(fill == null ? Color.BLACK : fill);
        if (shape != null) {
            g.fillPolygon(shape);
        } else {
            g.fillOval(circle.x, circle.y, circle.width, circle.height);
        }
    }

    private Graphics2D stroke(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(lineColor);
        float[] dash = DASHES[Math.min(lineStyle, DASHES.length - 1)];
        Stroke stroke = dash == null ? new BasicStroke(lineWidth)
                : new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f);
        g2.setStroke(stroke);
        return g2;
    }
}
