// Stand-in for Aspose.Diagram (com.aspose.diagram), which only Aspose's own repository serves.
// Holds the Visio drawing the topology export builds and writes it as a Visio 2003 XML drawing (.vdx).
// A custom property (Shape Data) row of a shape: a name, a label shown to the user and a text value.
package com.aspose.diagram;

public class Prop {

    private String name;
    private final Cell label = new Cell();
    private final Cell value = new Cell();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Cell getLabel() {
        return label;
    }

    public Cell getValue() {
        return value;
    }
}
