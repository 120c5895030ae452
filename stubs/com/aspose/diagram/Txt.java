// Stand-in for Aspose.Diagram (com.aspose.diagram), which only Aspose's own repository serves.
// Holds the Visio drawing the topology export builds and writes it as a Visio 2003 XML drawing (.vdx).
// Characters of a shape's text.
package com.aspose.diagram;

public class Txt extends FormatTxt {

    private String text;

    public Txt(String text) {
        this.text = text;
    }

    public String getValue() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
