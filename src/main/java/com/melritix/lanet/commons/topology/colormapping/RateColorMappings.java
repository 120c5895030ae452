/*
 * Provides a color mapping keyed by Float values on top of AbstractColorMappings, together with a
 * fixed ten-step default palette. The constructor passes the mapping list and the remaining color
 * straight to the superclass. getDefaultColors builds a new palette list on each call.
 */
package com.melritix.lanet.commons.topology.colormapping;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RateColorMappings extends AbstractColorMappings<Float, RateColorMapping> implements Serializable {

    public RateColorMappings(List<RateColorMapping> rateColorMappings, Color remainingColor) {
        super(rateColorMappings, remainingColor);
    }

    /**
     * Returns a new mutable list on each call, so a caller may change it without affecting later
     * calls. In every one of the ten colors red equals blue, and all three channels fall step by
     * step, from (252, 138, 252) down to (89, 0, 89).
     */
    public static List<Color> getDefaultColors() {
        List<Color> defaultColors = new ArrayList<>();

        Color gradient1 = new Color(252, 138, 252);
        Color gradient2 = new Color(242, 116, 242);
        Color gradient3 = new Color(222, 103, 222);
        Color gradient4 = new Color(202, 87, 202);
        Color gradient5 = new Color(179, 70, 179);
        Color gradient6 = new Color(156, 52, 156);
        Color gradient7 = new Color(134, 35, 134);
        Color gradient8 = new Color(114, 20, 114);
        Color gradient9 = new Color(97, 6, 97);
        Color gradient10 = new Color(89, 0, 89);

        // Insertion order sets the list order: index 0 holds the lightest color and index 9 the
        // darkest.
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
