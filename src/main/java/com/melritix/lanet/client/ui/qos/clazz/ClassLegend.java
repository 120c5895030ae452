/*
 * Adds a display color to a legend; the legend table's renderer tints the swatch icon beside the
 * legend's name with this color.
 */
package com.melritix.lanet.client.ui.qos.clazz;

import com.melritix.lanet.client.ui.qos.interfce.Legend;
import com.melritix.lanet.commons.core.tech.qos.util.QosObjectPair;

import java.awt.Color;
import java.util.Collection;

public class ClassLegend extends Legend {
    /**
     * Stays null until setColor is called.
     */
    private Color color;

    public ClassLegend(String name, Collection<String> path) {
        super(name, path);
    }

    public ClassLegend(String name, Collection<String> path, Number last, QosObjectPair objectPair) {
        super(name, path, last, objectPair);
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }
}
