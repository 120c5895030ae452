// Stand-in for Aspose.Diagram (com.aspose.diagram), which only Aspose's own repository serves.
// Holds the Visio drawing the topology export builds and writes it as a Visio 2003 XML drawing (.vdx).
// A shape's text.
package com.aspose.diagram;

public class Text {

    private final FormatTxtCollection value = new FormatTxtCollection();

    public FormatTxtCollection getValue() {
        return value;
    }
}
