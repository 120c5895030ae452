// Stand-in for Aspose.Diagram (com.aspose.diagram), which only Aspose's own repository serves.
// Holds the Visio drawing the topology export builds and writes it as a Visio 2003 XML drawing (.vdx).
// A shape's fill: foreground colour, its transparency (0..1) and the pattern (0 none, 1 solid).
package com.aspose.diagram;

public class Fill extends CellSection {

    public Cell getFillForegnd() {
        return cell("FillForegnd");
    }

    public Cell getFillForegndTrans() {
        return cell("FillForegndTrans");
    }

    public Cell getFillPattern() {
        return cell("FillPattern");
    }
}
