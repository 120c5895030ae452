/*
 * Supplies a single color without any input, unlike the per-cell table resolvers.
 */
package com.melritix.lanet.client.ui.netflow;

import java.awt.Color;

public interface ColorResolver {
    Color getColor();
}
