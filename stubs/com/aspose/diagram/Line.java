// Stand-in for Aspose.Diagram (com.aspose.diagram), which only Aspose's own repository serves.
// Holds the Visio drawing the topology export builds and writes it as a Visio 2003 XML drawing (.vdx).
// A shape's outline or a connector's line: colour, weight, corner rounding and end arrow.
package com.aspose.diagram;

public class Line extends CellSection {

    public Cell getLineColor() {
        return cell("LineColor");
    }

    public Cell getLineWeight() {
        return cell("LineWeight");
    }

    public Cell getRounding() {
        return cell("Rounding");
    }

    public Cell getEndArrow() {
        return cell("EndArrow");
    }

    public Cell getEndArrowSize() {
        return cell("EndArrowSize");
    }
}
