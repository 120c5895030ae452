// Stand-in for Aspose.Diagram (com.aspose.diagram), which only Aspose's own repository serves.
// Holds the Visio drawing the topology export builds and writes it as a Visio 2003 XML drawing (.vdx).
// A master shape of a stencil, kept as its XML so that it can be copied into a saved drawing.
package com.aspose.diagram;

import org.w3c.dom.Element;

public class Master {

    private final int id;
    private final String name;
    private final Element xml;

    Master(int id, String name, Element xml) {
        this.id = id;
        this.name = name;
        this.xml = xml;
    }

    public int getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    Element getXml() {
        return xml;
    }
}
