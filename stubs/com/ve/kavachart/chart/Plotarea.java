// Stand-in for KavaChart's Plotarea (commercial, not served by Maven Central): the rectangle the data
// is drawn in, given by its lower-left and upper-right corners as fractions of the chart size
// (y counted from the bottom), and filled with its Gc's fill colour.
package com.ve.kavachart.chart;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.io.Serializable;

public class Plotarea implements Serializable {

    private final Globals globals;
    private double llX = 0.12;
    private double llY = 0.15;
    private double urX = 0.92;
    private double urY = 0.85;
    private Gc gc;

    public Plotarea(Globals globals) {
        this.globals = globals;
        gc = new Gc(Color.WHITE, globals);
        gc.setLineColor(Color.GRAY);
    }

    Globals getGlobals() {
        return globals;
    }

    /** The chart was resized to this many pixels; the corners keep their fractions. */
    public void resize(int width, int height) {
        globals.setSize(width, height);
    }

    public void draw(Graphics g) {
        Point ll = new Point((int) (llX * globals.getMaxX()), (int) (llY * globals.getMaxY()));
        Point ur = new Point((int) (urX * globals.getMaxX()), (int) (urY * globals.getMaxY()));
        gc.fillRect(g, ll, ur);
        gc.drawPolygon(g, new Point[]{ll, new Point(ll.x, ur.y), ur, new Point(ur.x, ll.y)});
    }

    public Gc getGc() {
        return gc;
    }

    public void setGc(Gc gc) {
        this.gc = gc;
    }

    public double getLlX() {
        return llX;
    }

    public void setLlX(double llX) {
        this.llX = llX;
    }

    public double getLlY() {
        return llY;
    }

    public void setLlY(double llY) {
        this.llY = llY;
    }

    public double getUrX() {
        return urX;
    }

    public void setUrX(double urX) {
        this.urX = urX;
    }

    public double getUrY() {
        return urY;
    }

    public void setUrY(double urY) {
        this.urY = urY;
    }
}
