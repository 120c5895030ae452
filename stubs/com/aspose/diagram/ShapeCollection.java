// Stand-in for Aspose.Diagram (com.aspose.diagram), which only Aspose's own repository serves.
// Holds the Visio drawing the topology export builds and writes it as a Visio 2003 XML drawing (.vdx).
// The shapes of a page or the sub-shapes of a shape.
package com.aspose.diagram;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShapeCollection implements Iterable<Shape> {

    private final List<Shape> shapes = new ArrayList<>();

    public void add(Shape shape) {
        shapes.add(shape);
    }

    /** The shape with this ID, searched among sub-shapes too; null when there is none. */
    public Shape getShape(long id) {
        for (Shape shape : shapes) {
            Shape found = shape.getID() == id ? shape : shape.getShapes().getShape(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The largest ID here, sub-shapes included; 0 when empty. */
    long maxId() {
        long max = 0;
        for (Shape shape : shapes) {
            max = Math.max(max, Math.max(shape.getID(), shape.getShapes().maxId()));
        }
        return max;
    }

    @Override
    public Iterator<Shape> iterator() {
        return shapes.iterator();
    }
}
