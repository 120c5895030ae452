// Stand-in for Aspose.Diagram (com.aspose.diagram), which only Aspose's own repository serves.
// Holds the Visio drawing the topology export builds and writes it as a Visio 2003 XML drawing (.vdx).
// A shape of a page: its ShapeSheet sections, text, custom properties and sub-shapes.
package com.aspose.diagram;

public class Shape {

    private long id;
    private String type = "Shape";
    private String name;
    private Diagram diagram;
    private Master master;
    private Shape masterShape;
    private XForm xForm = new XForm();
    private final XForm1D xForm1D = new XForm1D();
    private final TextXForm textXForm = new TextXForm();
    private final Fill fill = new Fill();
    private final Line line = new Line();
    private final Layout layout = new Layout();
    private final Text text = new Text();
    private final CharCollection chars = new CharCollection();
    private final PropCollection props = new PropCollection();
    private final ShapeCollection shapes = new ShapeCollection();

    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    /** "Shape" or "Group"; written as the shape's Type. */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Diagram getDiagram() {
        return diagram;
    }

    public void setDiagram(Diagram diagram) {
        this.diagram = diagram;
    }

    public Master getMaster() {
        return master;
    }

    public void setMaster(Master master) {
        this.master = master;
    }

    public Shape getMasterShape() {
        return masterShape;
    }

    public void setMasterShape(Shape masterShape) {
        this.masterShape = masterShape;
    }

    public XForm getXForm() {
        return xForm;
    }

    public void setXForm(XForm xForm) {
        this.xForm = xForm;
    }

    public XForm1D getXForm1D() {
        return xForm1D;
    }

    public TextXForm getTextXForm() {
        return textXForm;
    }

    public Fill getFill() {
        return fill;
    }

    public Line getLine() {
        return line;
    }

    public Layout getLayout() {
        return layout;
    }

    public Text getText() {
        return text;
    }

    public CharCollection getChars() {
        return chars;
    }

    public PropCollection getProps() {
        return props;
    }

    public ShapeCollection getShapes() {
        return shapes;
    }
}
