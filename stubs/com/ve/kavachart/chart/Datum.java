// Stand-in for KavaChart's Datum (commercial, not served by Maven Central): one data point (x, y, a
// second y, a label) with its own Gc for markers and individual colours. A datum that is a reference
// point is recorded in the chart's display list when drawn.
package com.ve.kavachart.chart;

import java.io.Serializable;

public class Datum implements Serializable {

    private double x;
    private double y;
    private double y2 = Double.NaN;
    double y3 = Double.NaN;
    private String label;
    private final boolean refPoint;
    private final int setNumber;
    private final Globals globals;
    private Gc gc;

    public Datum(double x, double y, Globals globals) {
        this(x, y, true, globals);
    }

    public Datum(double x, double y, boolean setRefPoint, Globals globals) {
        this(x, y, Double.NaN, null, setRefPoint, 0, globals);
    }

    public Datum(double x, double y, double y2, int setNumber, Globals globals) {
        this(x, y, y2, null, true, setNumber, globals);
    }

    public Datum(double x, double y, String label, int setNumber, Globals globals) {
        this(x, y, Double.NaN, label, true, setNumber, globals);
    }

    public Datum(double x, double y, String label, boolean setRefPoint, Globals globals) {
        this(x, y, Double.NaN, label, setRefPoint, 0, globals);
    }

    private Datum(double x, double y, double y2, String label, boolean refPoint, int setNumber, Globals globals) {
        this.x = x;
        this.y = y;
        this.y2 = y2;
        this.label = label;
        this.refPoint = refPoint;
        this.setNumber = setNumber;
        this.globals = globals;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getY2() {
        return y2;
    }

    public void setY2(double y2) {
        this.y2 = y2;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Gc getGc() {
        if (gc == null) {
            gc = new Gc(Globals.defaultColor(setNumber), globals);
        }
        return gc;
    }

    boolean hasGc() {
        return gc != null;
    }

    boolean isRefPoint() {
        return refPoint;
    }
}
