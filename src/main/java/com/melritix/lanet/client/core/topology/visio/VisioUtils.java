package com.melritix.lanet.client.core.topology.visio;

import com.aspose.diagram.Prop;

import java.awt.Color;

/**
 * Helpers for filling Visio shape cells.
 */
public final class VisioUtils {

    private VisioUtils() {
        // utility class
    }

    /**
     * Visio's colour cell format, "#RRGGBB"; alpha is not part of it.
     */
    public static String colorToHex(Color color) {
        return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * A shape data row with the given name, labelled with that name and holding the text value.
     */
    public static Prop newStringProp(String name, String value) {
        Prop prop = new Prop();
        prop.setName(name);
        prop.getLabel().setValue(name);
        prop.getValue().setValue(value);
        return prop;
    }
}
