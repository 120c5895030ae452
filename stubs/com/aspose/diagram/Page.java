// Stand-in for Aspose.Diagram (com.aspose.diagram), which only Aspose's own repository serves.
// Holds the Visio drawing the topology export builds and writes it as a Visio 2003 XML drawing (.vdx).
// A page of the drawing: its shapes and the connections glued between them.
package com.aspose.diagram;

import java.util.ArrayList;
import java.util.List;

public class Page {

    private int id;
    private String name;
    private Diagram diagram;
    private final PageSheet pageSheet = new PageSheet();
    private final ShapeCollection shapes = new ShapeCollection();
    /** Each entry is {connector ID, begin shape ID, end shape ID}. */
    private final List<long[]> connects = new ArrayList<>();

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PageSheet getPageSheet() {
        return pageSheet;
    }

    public ShapeCollection getShapes() {
        return shapes;
    }

    void setDiagram(Diagram diagram) {
        this.diagram = diagram;
    }

    List<long[]> getConnects() {
        return connects;
    }

    /**
     * Adds the shape with the next free ID of this page, based on the named master of the drawing
     * when the drawing holds it (otherwise the shape is drawn with its own geometry).
     */
    public long addShape(Shape shape, String masterName) {
        long id = shapes.maxId() + 1;
        shape.setID(id);
        shape.setName(masterName + "." + id);
        if (diagram != null) {
            shape.setDiagram(diagram);
            shape.setMaster(diagram.findMaster(masterName));
        }
        shapes.add(shape);
        return id;
    }

    /**
     * Glues the connector's begin to the first shape and its end to the second. The connection
     * point indexes are accepted but the ends are glued to the shapes as a whole, so the connector
     * follows them wherever they are when the drawing is saved.
     */
    public void connectShapesViaConnector(Long fromShapeId, int fromConnectionIndex, Long toShapeId,
                                          int toConnectionIndex, long connectorId) {
        if (shapes.getShape(fromShapeId) == null || shapes.getShape(toShapeId) == null
                || shapes.getShape(connectorId) == null) {
            throw new IllegalArgumentException("No shape " + fromShapeId + ", " + toShapeId + " or " + connectorId
                    + " on page " + name);
        }
        connects.add(new long[]{connectorId, fromShapeId, toShapeId});
    }
}
