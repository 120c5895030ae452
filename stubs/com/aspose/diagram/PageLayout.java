// Stand-in for Aspose.Diagram (com.aspose.diagram), which only Aspose's own repository serves.
// Holds the Visio drawing the topology export builds and writes it as a Visio 2003 XML drawing (.vdx).
// Page-wide layout settings; RouteStyle is the default connector routing of the page.
package com.aspose.diagram;

public class PageLayout extends CellSection {

    public Cell getRouteStyle() {
        return cell("RouteStyle");
    }
}
