// Stand-in for Aspose.Diagram (com.aspose.diagram), which only Aspose's own repository serves.
// Holds the Visio drawing the topology export builds and writes it as a Visio 2003 XML drawing (.vdx).
// The pages of a drawing.
package com.aspose.diagram;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PageCollection implements Iterable<Page> {

    private final Diagram diagram;
    private final List<Page> pages = new ArrayList<>();

    PageCollection(Diagram diagram) {
        this.diagram = diagram;
    }

    public void add(Page page) {
        page.setDiagram(diagram);
        pages.add(page);
    }

    public void clear() {
        pages.clear();
    }

    @Override
    public Iterator<Page> iterator() {
        return pages.iterator();
    }
}
