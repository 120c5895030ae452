// Stand-in for Aspose.Diagram (com.aspose.diagram), which only Aspose's own repository serves.
// Holds the Visio drawing the topology export builds and writes it as a Visio 2003 XML drawing (.vdx).
// The formula of a cell, evaluated by Visio when the drawing is opened.
package com.aspose.diagram;

public class Ufe {

    private String formula;

    public String getF() {
        return formula;
    }

    public void setF(String formula) {
        this.formula = formula;
    }
}
