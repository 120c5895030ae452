// Stand-in for Aspose.Diagram (com.aspose.diagram), which only Aspose's own repository serves.
// Holds the Visio drawing the topology export builds and writes it as a Visio 2003 XML drawing (.vdx).
// A ShapeSheet section (XForm, Line, Fill, ...): named cells written in the order first used.
package com.aspose.diagram;

import java.util.LinkedHashMap;
import java.util.Map;

abstract class CellSection {

    final Map<String, Cell> cells = new LinkedHashMap<>();

    Cell cell(String name) {
        return cells.computeIfAbsent(name, n -> new Cell());
    }

    boolean isSet() {
        return cells.values().stream().anyMatch(Cell::isSet);
    }

    <T extends CellSection> T copyInto(T copy) {
        cells.forEach((name, cell) -> copy.cells.put(name, cell.copy()));
        return copy;
    }
}
