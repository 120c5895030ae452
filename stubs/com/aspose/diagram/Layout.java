// Stand-in for Aspose.Diagram (com.aspose.diagram), which only Aspose's own repository serves.
// Holds the Visio drawing the topology export builds and writes it as a Visio 2003 XML drawing (.vdx).
// Shape layout settings; ShapeRouteStyle is how a connector is routed.
package com.aspose.diagram;

public class Layout extends CellSection {

    public Cell getShapeRouteStyle() {
        return cell("ShapeRouteStyle");
    }
}
