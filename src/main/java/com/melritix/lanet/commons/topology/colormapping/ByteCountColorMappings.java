/*
 * Byte-count color rules with a fallback color, plus a default ten-step palette running from light
 * to dark blue.
 */
package com.melritix.lanet.commons.topology.colormapping;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ByteCountColorMappings extends AbstractColorMappings<Long, ByteCountColorMapping> implements Serializable {

    public ByteCountColorMappings(List<ByteCountColorMapping> byteCountColorMappings, Color remainingColor) {
        super(byteCountColorMappings, remainingColor);
    }

    /**
     * Returns a new list on each call, so callers may change it freely.
     */
    public static List<Color> getDefaultColors() {
        List<Color> defaultColors = new ArrayList<Color>();

        Color gradient1 = new Color(170, 224, 247); //aae0f7
        Color gradient2 = new Color(118, 193, 226); //76c1e2
        // After the first, entries repeat in pairs: the second and third, fourth and fifth, sixth
        // and seventh, eighth and ninth are equal, so the ten slots hold six distinct colors.
        Color gradient3 = new Color(118, 193, 226);
        Color gradient4 = new Color(87, 171, 206); //57abce
        Color gradient5 = new Color(87, 171, 206);
        Color gradient6 = new Color(63, 148, 184); //3f94b8
        Color gradient7 = new Color(63, 148, 184);
        Color gradient8 = new Color(31, 118, 155); //1f769b
        Color gradient9 = new Color(31, 118, 155);
        Color gradient10 = new Color(0, 80, 115); //005073

        defaultColors.add(gradient1);
        defaultColors.add(gradient2);
        defaultColors.add(gradient3);
        defaultColors.add(gradient4);
        defaultColors.add(gradient5);
        defaultColors.add(gradient6);
        defaultColors.add(gradient7);
        defaultColors.add(gradient8);
        defaultColors.add(gradient9);
        defaultColors.add(gradient10);

        return defaultColors;
    }
}
