// Stand-in for Aspose.Diagram (com.aspose.diagram), which only Aspose's own repository serves.
// Holds the Visio drawing the topology export builds and writes it as a Visio 2003 XML drawing (.vdx).
// A piece of a shape's text: either characters (Txt) or a switch of character format (Cp).
package com.aspose.diagram;

public abstract class FormatTxt {
}
