/*
 * Ordered list of color rules with a fallback color; a lookup walks the rules and returns the
 * color of the first one that matches.
 */
package com.melritix.lanet.commons.topology.colormapping;

import java.awt.Color;
import java.io.Serializable;
import java.util.List;

public abstract class AbstractColorMappings<T, C extends ColorMapping<T>>
        implements ColorMappings<T>, Serializable {

    private final List<C> colorMappings;
    private Color remainingColor;

    public AbstractColorMappings(List<C> colorMappings, Color remainingColor) {
        // The list is held by reference, and getColorMappings returns that same list.
        this.colorMappings = colorMappings;
        this.remainingColor = remainingColor;
    }

    /**
     * Order decides overlaps: the earliest matching rule wins; a null entry, an empty list or no
     * match returns remainingColor.
     */
    public Color getColorForEntry(T entry) {
        if (entry != null) {

            for (C colorMapping : colorMappings) {
                if (!colorMapping.hasValue())
                    continue;

                if (colorMapping.matches(entry))
                    return colorMapping.getColor();
            }
        }

        return this.remainingColor;
    }

    @Override
    public List<C> getColorMappings() {
        return colorMappings;
    }

    public Color getRemainingColor() {
        return remainingColor;
    }
}
