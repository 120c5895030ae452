/*
 * Color resolver that always returns the one non-null color given at construction.
 */
package com.melritix.lanet.client.ui.netflow;

import com.melritix.commons.util.ValidationUtils;

import java.awt.Color;

import net.jcip.annotations.Immutable;

@Immutable
public class FixedColorResolver implements ColorResolver {
    private final Color color;

    public FixedColorResolver(Color color) {
        ValidationUtils.checkNull(color);
        this.color = color;
    }

    @Override
    public Color getColor() {
        return color;
    }
}
