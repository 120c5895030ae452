// Stand-in for Aspose.Diagram (com.aspose.diagram), which only Aspose's own repository serves.
// Holds the Visio drawing the topology export builds and writes it as a Visio 2003 XML drawing (.vdx).
// How a drawing is saved. Format 0 is the Visio 2003 XML drawing (.vdx), the one format written.
package com.aspose.diagram;

public class DiagramSaveOptions {

    public static final int VDX = 0;

    private final int saveFormat;
    private boolean autoFitPageToDrawingContent;

    public DiagramSaveOptions(int saveFormat) {
        if (saveFormat != VDX) {
            throw new IllegalArgumentException("Only the VDX format (" + VDX + ") can be written, not " + saveFormat);
        }
        this.saveFormat = saveFormat;
    }

    public int getSaveFormat() {
        return saveFormat;
    }

    public boolean isAutoFitPageToDrawingContent() {
        return autoFitPageToDrawingContent;
    }

    /** When set, the page is sized and the drawing moved so that all shapes sit on the page. */
    public void setAutoFitPageToDrawingContent(boolean autoFitPageToDrawingContent) {
        this.autoFitPageToDrawingContent = autoFitPageToDrawingContent;
    }
}
