/*
 * Resolves a color for an entry from an ordered list of color rules.
 */
package com.melritix.lanet.commons.topology.colormapping;

import java.awt.Color;
import java.util.List;

public interface ColorMappings<T> {

    Color getColorForEntry(T entry);

    List<? extends ColorMapping<T>> getColorMappings();
}
