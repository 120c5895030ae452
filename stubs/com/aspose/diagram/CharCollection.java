// Stand-in for Aspose.Diagram (com.aspose.diagram), which only Aspose's own repository serves.
// Holds the Visio drawing the topology export builds and writes it as a Visio 2003 XML drawing (.vdx).
// The Character rows of a shape.
package com.aspose.diagram;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CharCollection implements Iterable<Char> {

    private final List<Char> chars = new ArrayList<>();

    public void add(Char c) {
        chars.add(c);
    }

    @Override
    public Iterator<Char> iterator() {
        return chars.iterator();
    }
}
