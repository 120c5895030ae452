// Stand-in for Aspose.Diagram (com.aspose.diagram), which only Aspose's own repository serves.
// Holds the Visio drawing the topology export builds and writes it as a Visio 2003 XML drawing (.vdx).
// Writes a Diagram as a Visio 2003 XML drawing. Shapes without a master get their own geometry
// (a rectangle, or a line for a connector); connectors run between the pins of the shapes they
// are glued to.
package com.aspose.diagram;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class VdxWriter {

    private static final String NS = "http://schemas.microsoft.com/visio/2003/core";
    private static final double MARGIN = 0.5;
    private static final double LETTER_WIDTH = 8.5;
    private static final double LETTER_HEIGHT = 11;

    private final Diagram diagram;
    private final DiagramSaveOptions options;
    private Document doc;

    VdxWriter(Diagram diagram, DiagramSaveOptions options) {
        this.diagram = diagram;
        this.options = options;
    }

    void write(String file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        doc = factory.newDocumentBuilder().newDocument();
        Element root = doc.createElementNS(NS, "VisioDocument");
        root.setAttributeNS(XMLConstants.XML_NS_URI, "xml:space", "preserve");
        doc.appendChild(root);

        Element props = child(root, "DocumentProperties");
        text(child(props, "Title"), diagram.getDocumentProps().getTitle());
        text(child(props, "Creator"), diagram.getDocumentProps().getCreator());

        Element masters = diagram.getMasters().isEmpty() ? null : child(root, "Masters");
        for (Master master : diagram.getMasters()) {
            Element copy = (Element) doc.importNode(master.getXml(), true);
            copy.setAttribute("ID", Integer.toString(master.getID()));
            copy.setAttribute("NameU", master.getName());
            masters.appendChild(copy);
        }

        Element pages = child(root, "Pages");
        int index = 0;
        for (Page page : diagram.getPages()) {
            writePage(pages, page, ++index);
        }

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(doc), new StreamResult(new File(file)));
    }

    private void writePage(Element pages, Page page, int index) {
        Element element = child(pages, "Page");
        String name = page.getName() != null ? page.getName() : "Page-" + index;
        element.setAttribute("ID", Integer.toString(page.getID()));
        element.setAttribute("NameU", name);
        element.setAttribute("Name", name);

        Map<Long, long[]> connectors = new HashMap<>();
        for (long[] connect : page.getConnects()) {
            connectors.put(connect[0], connect);
        }
        double[] bounds = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (Shape shape : page.getShapes()) {
            if (!connectors.containsKey(shape.getID())) {
                XForm x = shape.getXForm();
                double halfWidth = x.getWidth().getValue() / 2;
                double halfHeight = x.getHeight().getValue() / 2;
                extend(bounds, x.getPinX().getValue() - halfWidth, x.getPinY().getValue() - halfHeight);
                extend(bounds, x.getPinX().getValue() + halfWidth, x.getPinY().getValue() + halfHeight);
            }
        }
        boolean fit = options.isAutoFitPageToDrawingContent() && bounds[0] <= bounds[2];
        double dx = fit ? MARGIN - bounds[0] : 0;
        double dy = fit ? MARGIN - bounds[1] : 0;

        Element pageSheet = child(element, "PageSheet");
        Element pageProps = child(pageSheet, "PageProps");
        text(child(pageProps, "PageWidth"), Double.toString(fit ? bounds[2] - bounds[0] + 2 * MARGIN : LETTER_WIDTH));
        text(child(pageProps, "PageHeight"), Double.toString(fit ? bounds[3] - bounds[1] + 2 * MARGIN : LETTER_HEIGHT));
        writeSection(pageSheet, "PageLayout", page.getPageSheet().getPageLayout());

        Element shapes = child(element, "Shapes");
        for (Shape shape : page.getShapes()) {
            long[] connect = connectors.get(shape.getID());
            if (connect != null && shape.getXForm1D().getDel() != 1) {
                writeConnector(shapes, shape, page.getShapes().getShape(connect[1]),
                        page.getShapes().getShape(connect[2]), dx, dy);
            } else {
                writeShape(shapes, shape, dx, dy);
            }
        }

        Element connects = child(element, "Connects");
        for (long[] connect : page.getConnects()) {
            writeConnect(connects, connect[0], "BeginX", "9", connect[1]);
            writeConnect(connects, connect[0], "EndX", "12", connect[2]);
        }
    }

    private void writeShape(Element parent, Shape shape, double dx, double dy) {
        Element element = startShape(parent, shape);
        XForm xForm = (XForm) shape.getXForm().deepClone();
        xForm.getPinX().setValue(xForm.getPinX().getValue() + dx);
        xForm.getPinY().setValue(xForm.getPinY().getValue() + dy);
        if (shape.getMaster() == null) {
            defaultSize(xForm.getWidth());
            defaultSize(xForm.getHeight());
        }
        xForm.cell("LocPinX").getUfe().setF("Width*0.5");
        xForm.cell("LocPinY").getUfe().setF("Height*0.5");
        writeSection(element, "XForm", xForm);
        writeStyle(element, shape);
        if (shape.getMaster() == null) {
            geometry(element, new String[][]{{"MoveTo", "Width*0", "Height*0"}, {"LineTo", "Width*1", "Height*0"},
                    {"LineTo", "Width*1", "Height*1"}, {"LineTo", "Width*0", "Height*1"}, {"LineTo", "Width*0", "Height*0"}});
        }
        finishShape(element, shape);
    }

    private void writeConnector(Element parent, Shape shape, Shape from, Shape to, double dx, double dy) {
        Element element = startShape(parent, shape);
        double beginX = from.getXForm().getPinX().getValue() + dx;
        double beginY = from.getXForm().getPinY().getValue() + dy;
        double endX = to.getXForm().getPinX().getValue() + dx;
        double endY = to.getXForm().getPinY().getValue() + dy;
        XForm xForm = new XForm();
        xForm.getPinX().setValue((beginX + endX) / 2);
        xForm.getPinY().setValue((beginY + endY) / 2);
        xForm.getWidth().setValue(Math.hypot(endX - beginX, endY - beginY));
        xForm.getHeight().setValue(0);
        xForm.cell("LocPinX").getUfe().setF("Width*0.5");
        xForm.cell("LocPinY").getUfe().setF("Height*0.5");
        xForm.cell("Angle").setValue(Math.atan2(endY - beginY, endX - beginX));
        writeSection(element, "XForm", xForm);
        XForm1D xForm1D = shape.getXForm1D().copyInto(new XForm1D());
        xForm1D.cell("BeginX").setValue(beginX);
        xForm1D.cell("BeginY").setValue(beginY);
        xForm1D.cell("EndX").setValue(endX);
        xForm1D.cell("EndY").setValue(endY);
        writeStyle(element, shape);
        writeSection(element, "XForm1D", xForm1D);
        if (shape.getMaster() == null) {
            geometry(element, new String[][]{{"MoveTo", "Width*0", "Height*0.5"}, {"LineTo", "Width*1", "Height*0.5"}});
        }
        finishShape(element, shape);
    }

    private Element startShape(Element parent, Shape shape) {
        Element element = child(parent, "Shape");
        element.setAttribute("ID", Long.toString(shape.getID()));
        if (shape.getName() != null) {
            element.setAttribute("NameU", shape.getName());
        }
        element.setAttribute("Type", shape.getType());
        if (shape.getMaster() != null) {
            element.setAttribute("Master", Integer.toString(shape.getMaster().getID()));
            if (shape.getMasterShape() != null) {
                element.setAttribute("MasterShape", Long.toString(shape.getMasterShape().getID()));
            }
        }
        return element;
    }

    private void writeStyle(Element element, Shape shape) {
        writeSection(element, "Line", shape.getLine());
        writeSection(element, "Fill", shape.getFill());
    }

    private void finishShape(Element element, Shape shape) {
        writeSection(element, "Layout", shape.getLayout());
        writeSection(element, "TextXForm", shape.getTextXForm());
        for (Char c : shape.getChars()) {
            Element row = writeSection(element, "Char", c);
            if (row != null) {
                row.setAttribute("IX", Integer.toString(c.getIX()));
            }
        }
        int propIndex = 0;
        for (Prop prop : shape.getProps()) {
            Element row = child(element, "Prop");
            row.setAttribute("ID", Integer.toString(++propIndex));
            row.setAttribute("NameU", prop.getName());
            Element value = child(row, "Value");
            value.setAttribute("Unit", "STR");
            text(value, prop.getValue().text());
            text(child(row, "Label"), prop.getLabel().text());
        }
        Element textElement = null;
        for (FormatTxt part : shape.getText().getValue()) {
            textElement = textElement != null ? textElement : child(element, "Text");
            if (part instanceof Cp) {
                child(textElement, "cp").setAttribute("IX", Integer.toString(((Cp) part).getIX()));
            } else if (part instanceof Txt && ((Txt) part).getValue() != null) {
                textElement.appendChild(doc.createTextNode(((Txt) part).getValue()));
            }
        }
        if (shape.getShapes().iterator().hasNext()) {
            Element children = child(element, "Shapes");
            for (Shape child : shape.getShapes()) {
                writeShape(children, child, 0, 0);
            }
        }
    }

    private void geometry(Element shape, String[][] rows) {
        Element geom = child(shape, "Geom");
        geom.setAttribute("IX", "0");
        for (int i = 0; i < rows.length; i++) {
            Element row = child(geom, rows[i][0]);
            row.setAttribute("IX", Integer.toString(i + 1));
            child(row, "X").setAttribute("F", rows[i][1]);
            child(row, "Y").setAttribute("F", rows[i][2]);
        }
    }

    /**
     * Each connector end is glued to the target shape's PinX rather than to a connection point, so
     * the connection indexes given to Page.connectShapesViaConnector have no effect in this stub,
     * unlike Aspose.Diagram, which glues each end to the connection point at the index it is
     * given.
     */
    private void writeConnect(Element connects, long connector, String fromCell, String fromPart, long to) {
        Element connect = child(connects, "Connect");
        connect.setAttribute("FromSheet", Long.toString(connector));
        connect.setAttribute("FromCell", fromCell);
        connect.setAttribute("FromPart", fromPart);
        connect.setAttribute("ToSheet", Long.toString(to));
        connect.setAttribute("ToCell", "PinX");
        connect.setAttribute("ToPart", "3");
    }

    /** Writes the section's set cells; nothing, and null, when none is set. */
    private Element writeSection(Element parent, String name, CellSection section) {
        if (!section.isSet()) {
            return null;
        }
        Element element = child(parent, name);
        section.cells.forEach((cellName, cell) -> {
            if (cell.isSet()) {
                Element cellElement = child(element, cellName);
                if (cell.getUfe().getF() != null) {
                    cellElement.setAttribute("F", cell.getUfe().getF());
                }
                text(cellElement, cell.text());
            }
        });
        return element;
    }

    private static void defaultSize(Cell cell) {
        if (!cell.isSet()) {
            cell.setValue(1);
        }
    }

    private static void extend(double[] bounds, double x, double y) {
        bounds[0] = Math.min(bounds[0], x);
        bounds[1] = Math.min(bounds[1], y);
        bounds[2] = Math.max(bounds[2], x);
        bounds[3] = Math.max(bounds[3], y);
    }

    private Element child(Element parent, String name) {
        Element element = doc.createElementNS(NS, name);
        parent.appendChild(element);
        return element;
    }

    private static void text(Element element, String value) {
        if (value != null) {
            element.setTextContent(value);
        }
    }
}
