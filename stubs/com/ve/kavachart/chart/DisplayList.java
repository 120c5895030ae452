// Part of the KavaChart stand-in (commercial, not served by Maven Central), the type of Chart.getDisplayList(): the screen areas
// where the last drawing pass put each datum, for hit tests such as tool tips.
package com.ve.kavachart.chart;

import java.awt.Point;
import java.awt.Shape;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class DisplayList implements Serializable {

    private final List<Shape> shapes = new ArrayList<>();
    private final List<Object> objects = new ArrayList<>();

    synchronized void add(Shape screenArea, Object object) {
        shapes.add(screenArea);
        objects.add(object);
    }

    /** Adds to the list every object drawn at this screen point, in drawing order; true if there was one. */
    public synchronized boolean contains(Point p, Vector list) {
        boolean found = false;
        for (int i = 0; i < shapes.size(); i++) {
            if (shapes.get(i).contains(p)) {
                list.addElement(objects.get(i));
                found = true;
            }
        }
        return found;
    }

    public synchronized void clear() {
        shapes.clear();
        objects.clear();
    }
}
