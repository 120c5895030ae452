/*
 * One color rule: its type, match test, whether a value is set, and color.
 */
package com.melritix.lanet.commons.topology.colormapping;

import java.awt.Color;

public interface ColorMapping<T> {

    public ColorMappingType getType();

    public boolean matches(T value);

    public boolean hasValue();

    public Color getColor();
}
