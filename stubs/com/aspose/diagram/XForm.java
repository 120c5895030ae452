// Stand-in for Aspose.Diagram (com.aspose.diagram), which only Aspose's own repository serves.
// Holds the Visio drawing the topology export builds and writes it as a Visio 2003 XML drawing (.vdx).
// Position and size of a 2D shape, in inches: the pin is the shape's centre on the page.
package com.aspose.diagram;

public class XForm extends CellSection {

    public Cell getPinX() {
        return cell("PinX");
    }

    public Cell getPinY() {
        return cell("PinY");
    }

    public Cell getWidth() {
        return cell("Width");
    }

    public Cell getHeight() {
        return cell("Height");
    }

    /** A copy whose cells are independent of this one's. */
    public Object deepClone() {
        return copyInto(new XForm());
    }
}
