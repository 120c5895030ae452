// Stand-in for Aspose.Diagram (com.aspose.diagram), which only Aspose's own repository serves.
// Holds the Visio drawing the topology export builds and writes it as a Visio 2003 XML drawing (.vdx).
// The begin and end points of a 1D shape (a connector). Del = 1 marks a shape as 2D.
package com.aspose.diagram;

public class XForm1D extends CellSection {

    private int del;

    public int getDel() {
        return del;
    }

    public void setDel(int del) {
        this.del = del;
    }
}
