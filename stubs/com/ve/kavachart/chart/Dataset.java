// Stand-in for KavaChart's Dataset (commercial, not served by Maven Central): a named series of Datum
// objects with the Gc it is drawn with. Written from the callers.
package com.ve.kavachart.chart;

import java.io.Serializable;
import java.util.Vector;

public class Dataset implements Serializable {

    private String name;
    private final Vector<Object> data = new Vector<>();
    private Globals globals;
    private Gc gc;

    public Dataset() {
    }

    public Dataset(String name, double[] yarr, boolean setRefPoint, Globals globals) {
        this(name, globals);
        for (int i = 0; i < yarr.length; i++) {
            data.add(new Datum(i, yarr[i], setRefPoint, globals));
        }
    }

    public Dataset(String name, double[] xarr, double[] yarr, double[] y2arr, double[] y3arr, int numPoints, Globals globals) {
        this(name, xarr, yarr, y2arr, (String[]) null, numPoints, globals);
        for (int i = 0; i < data.size() && y3arr != null && i < y3arr.length; i++) {
            datumAt(i).y3 = y3arr[i];
        }
    }

    public Dataset(String name, double[] xarr, double[] yarr, double[] y2arr, int numPoints, Globals globals) {
        this(name, xarr, yarr, y2arr, (String[]) null, numPoints, globals);
    }

    /** The first numPoints points of the arrays; x, y2 and labels may be null (x then counts from 0). */
    public Dataset(String name, double[] xarr, double[] yarr, double[] y2arr, String[] labels, int numPoints, Globals globals) {
        this(name, globals);
        int count = Math.min(numPoints, yarr.length);
        for (int i = 0; i < count; i++) {
            double x = xarr == null ? i : xarr[i];
            String label = labels == null ? null : labels[i];
            Datum datum = new Datum(x, yarr[i], label, 0, globals);
            if (y2arr != null) {
                datum.setY2(y2arr[i]);
            }
            data.add(datum);
        }
    }

    public Dataset(String name, double[] xarr, double[] yarr, Globals globals) {
        this(name, xarr, yarr, null, (String[]) null, yarr.length, globals);
    }

    public Dataset(String name, double[] xarr, double[] yarr, int numPoints, Globals globals) {
        this(name, xarr, yarr, null, (String[]) null, numPoints, globals);
    }

    public Dataset(String name, double[] xarr, double[] yarr, String[] labels, int numPoints, Globals globals) {
        this(name, xarr, yarr, null, labels, numPoints, globals);
    }

    public Dataset(String name, double[] yarr, int numPoints, Globals globals) {
        this(name, null, yarr, null, (String[]) null, numPoints, globals);
    }

    public Dataset(String name, double[] yarr, String[] labels, boolean setRefPoint, Globals globals) {
        this(name, globals);
        for (int i = 0; i < yarr.length; i++) {
            data.add(new Datum(i, yarr[i], labels == null ? null : labels[i], setRefPoint, globals));
        }
    }

    public Dataset(String name, double[] yarr, String[] labels, int numPoints, Globals globals) {
        this(name, null, yarr, null, labels, numPoints, globals);
    }

    private Dataset(String name, Globals globals) {
        this.name = name;
        this.globals = globals;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Vector<Object> getData() {
        return data;
    }

    public Datum getDataElementAt(int index) {
        return datumAt(index);
    }

    /** The datum at this index, or null when the slot holds none. */
    Datum datumAt(int index) {
        Object element = data.get(index);
        return element instanceof Datum ? (Datum) element : null;
    }

    public void addDatum(Datum datum) {
        data.add(datum);
    }

    /** Adds a point labelled with this text. */
    public void addPoint(double x, double y, String label) {
        data.add(new Datum(x, y, label, true, globals));
    }

    public Gc getGc() {
        if (gc == null) {
            gc = new Gc(null, globals);
        }
        return gc;
    }

    public double[] getXValues() {
        double[] values = new double[data.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = datumAt(i) == null ? Double.NaN : datumAt(i).getX();
        }
        return values;
    }

    public double[] getYValues() {
        double[] values = new double[data.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = datumAt(i) == null ? Double.NaN : datumAt(i).getY();
        }
        return values;
    }

    /** The largest y, or negative infinity when there is none. */
    public double maxY() {
        double max = Double.NEGATIVE_INFINITY;
        for (double y : getYValues()) {
            if (!Double.isNaN(y)) {
                max = Math.max(max, y);
            }
        }
        return max;
    }

    /** Draws with the same Gc as another dataset. */
    void shareGc(Dataset other) {
        gc = other.getGc();
    }

    /** Ties the dataset to a chart slot: its Gc draws in that chart and takes the slot's default colour. */
    void attach(Globals chartGlobals, int slot) {
        if (globals == null) {
            globals = chartGlobals;
        }
        getGc().setGlobals(chartGlobals);
        getGc().setDefaultColor(slot);
        for (int i = 0; i < data.size(); i++) {
            Datum datum = datumAt(i);
            if (datum != null && datum.hasGc()) {
                datum.getGc().setGlobals(chartGlobals);
            }
        }
    }
}
