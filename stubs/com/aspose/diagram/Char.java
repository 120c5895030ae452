// Stand-in for Aspose.Diagram (com.aspose.diagram), which only Aspose's own repository serves.
// Holds the Visio drawing the topology export builds and writes it as a Visio 2003 XML drawing (.vdx).
// One row of a shape's Character section; text runs refer to it by its index (see Cp).
package com.aspose.diagram;

public class Char extends CellSection {

    private int ix;

    public int getIX() {
        return ix;
    }

    public void setIX(int ix) {
        this.ix = ix;
    }

    public Cell getFont() {
        return cell("Font");
    }

    public Cell getColor() {
        return cell("Color");
    }

    public Cell getStyle() {
        return cell("Style");
    }

    public Cell getSize() {
        return cell("Size");
    }
}
