// Stand-in for Aspose.Diagram (com.aspose.diagram), which only Aspose's own repository serves.
// Holds the Visio drawing the topology export builds and writes it as a Visio 2003 XML drawing (.vdx).
// The pieces of a shape's text, in order.
package com.aspose.diagram;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FormatTxtCollection implements Iterable<FormatTxt> {

    private final List<FormatTxt> parts = new ArrayList<>();

    public void add(FormatTxt part) {
        parts.add(part);
    }

    public void add(Txt part) {
        parts.add(part);
    }

    @Override
    public Iterator<FormatTxt> iterator() {
        return parts.iterator();
    }
}
