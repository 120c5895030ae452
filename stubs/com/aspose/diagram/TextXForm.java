// Stand-in for Aspose.Diagram (com.aspose.diagram), which only Aspose's own repository serves.
// Holds the Visio drawing the topology export builds and writes it as a Visio 2003 XML drawing (.vdx).
// Where a shape's text block sits and how big it is.
package com.aspose.diagram;

public class TextXForm extends CellSection {

    public Cell getTxtPinX() {
        return cell("TxtPinX");
    }

    public Cell getTxtPinY() {
        return cell("TxtPinY");
    }

    public Cell getTxtWidth() {
        return cell("TxtWidth");
    }

    public Cell getTxtHeight() {
        return cell("TxtHeight");
    }

    public Cell getTxtLocPinX() {
        return cell("TxtLocPinX");
    }

    public Cell getTxtLocPinY() {
        return cell("TxtLocPinY");
    }
}
