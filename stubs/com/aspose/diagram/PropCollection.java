// Stand-in for Aspose.Diagram (com.aspose.diagram), which only Aspose's own repository serves.
// Holds the Visio drawing the topology export builds and writes it as a Visio 2003 XML drawing (.vdx).
// The custom properties of a shape.
package com.aspose.diagram;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PropCollection implements Iterable<Prop> {

    private final List<Prop> props = new ArrayList<>();

    public void add(Prop prop) {
        props.add(prop);
    }

    @Override
    public Iterator<Prop> iterator() {
        return props.iterator();
    }
}
