/*
 * Builds a list of character-format rows for use as a label format. The sized constructor creates
 * one Char per index with its IX set to that index, and the setters write color, font, size or
 * style into the row at a given index.
 */
package com.melritix.lanet.client.core.topology.visio;

import com.aspose.diagram.Char;

import java.util.ArrayList;
import java.util.List;

public class VisioCharBuilder {

    private List<Char> elements = new ArrayList<>();

    public VisioCharBuilder() {
    }

    /**
     * Negative counts are rejected. Zero gives an empty list, after which every setter throws
     * IndexOutOfBoundsException.
     */
    public VisioCharBuilder(int numElements) {
        this();

        if (numElements < 0) {
            throw new IllegalArgumentException("numElements is negative");
        }

        for (int i = 0; i < numElements; i++) {
            Char vc = new Char();
            vc.setIX(i);
            elements.add(vc);
        }
    }

    public VisioCharBuilder setColor(int index, String colorValue) {
        elements.get(index).getColor().setValue(colorValue);
        return this;
    }

    public VisioCharBuilder setFont(int index, String font) {
        // Writes a FONTTOID formula on the font name instead of a numeric font id. The int
        // overload below sets the id directly.
        elements.get(index).getFont().getUfe().setF("FONTTOID(\"" + font + "\")");
        return this;
    }

    public VisioCharBuilder setFont(int index, int font) {
        elements.get(index).getFont().setValue(font);
        return this;
    }

    public VisioCharBuilder setSize(int index, double value) {
        elements.get(index).getSize().setValue(value);
        return this;
    }

    public VisioCharBuilder setStyle(int index, int style) {
        elements.get(index).getStyle().setValue(style);
        return this;
    }

    /**
     * Returns the live list rather than a copy, so later setter calls still change what the caller
     * holds.
     */
    public List<Char> getElements() {
        return elements;
    }

}
