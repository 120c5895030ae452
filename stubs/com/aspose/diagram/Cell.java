// Stand-in for Aspose.Diagram (com.aspose.diagram), which only Aspose's own repository serves.
// Holds the Visio drawing the topology export builds and writes it as a Visio 2003 XML drawing (.vdx).
// One ShapeSheet cell: a value (number, integer or "#RRGGBB" colour) and an optional formula.
package com.aspose.diagram;

public class Cell {

    private String value;
    private final Ufe ufe = new Ufe();

    /** The numeric value; 0 while the cell is unset. */
    public double getValue() {
        return value == null ? 0 : Double.parseDouble(value);
    }

    public void setValue(double value) {
        this.value = Double.toString(value);
    }

    public void setValue(int value) {
        this.value = Integer.toString(value);
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** The cell's formula holder. */
    public Ufe getUfe() {
        return ufe;
    }

    boolean isSet() {
        return value != null || ufe.getF() != null;
    }

    String text() {
        return value;
    }

    Cell copy() {
        Cell copy = new Cell();
        copy.value = value;
        copy.ufe.setF(ufe.getF());
        return copy;
    }
}
