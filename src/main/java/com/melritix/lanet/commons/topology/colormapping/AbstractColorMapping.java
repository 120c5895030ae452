/*
 * Base for a single color rule: stores a mapping type, a value to compare against and the color to
 * use, leaving the comparison itself to subclasses.
 */
package com.melritix.lanet.commons.topology.colormapping;

import java.awt.Color;
import java.io.Serializable;

public abstract class AbstractColorMapping<V, T> implements ColorMapping<T>, Serializable {
    private final ColorMappingType type;
    private final V value;
    private final Color color;

    public AbstractColorMapping(ColorMappingType type, V value, Color color) {
        // Type and color must be present, but value may be null; such a mapping reports hasValue
        // as false.
        if (type == null)
            throw new IllegalArgumentException("mappingType is null");

        if (color == null)
            throw new IllegalArgumentException("color is null");

        this.type = type;
        this.value = value;
        this.color = color;
    }

    @Override
    public ColorMappingType getType() {
        return type;
    }

    @Override
    public Color getColor() {
        return color;
    }

    public V getValue() {
        return value;
    }

    public String getDisplayString() {
        return value.toString();
    }

    @Override
    public abstract boolean matches(T value);

    /**
     * AbstractColorMappings skips any mapping for which this is false.
     */
    @Override
    public boolean hasValue() {
        return value != null;
    }
}
