// Stand-in for Aspose.Diagram (com.aspose.diagram), which only Aspose's own repository serves.
// Holds the Visio drawing the topology export builds and writes it as a Visio 2003 XML drawing (.vdx).
// Marks that the text following it uses Character row IX of the shape.
package com.aspose.diagram;

public class Cp extends FormatTxt {

    private final int ix;

    public Cp(int ix) {
        this.ix = ix;
    }

    public int getIX() {
        return ix;
    }
}
