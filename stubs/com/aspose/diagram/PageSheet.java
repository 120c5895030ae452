// Stand-in for Aspose.Diagram (com.aspose.diagram), which only Aspose's own repository serves.
// Holds the Visio drawing the topology export builds and writes it as a Visio 2003 XML drawing (.vdx).
// The ShapeSheet of a page.
package com.aspose.diagram;

public class PageSheet {

    private final PageLayout pageLayout = new PageLayout();

    public PageLayout getPageLayout() {
        return pageLayout;
    }
}
