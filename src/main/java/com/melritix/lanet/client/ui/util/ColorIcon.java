package com.melritix.lanet.client.ui.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A small square swatch of one color with a dark outline. Color buttons keep their chosen color in
 * this icon, so getColor returns exactly the color it was made with.
 */
public class ColorIcon implements Icon {

    private static final int SIZE = 12;

    private final Color color;

    public ColorIcon(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }

    /** A null color draws only the outline. */
    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        final Color oldColor = g.getColor();
        if (color != null) {
            g.setColor(color);
            g.fillRect(x, y, SIZE, SIZE);
        }
        g.setColor(Color.DARK_GRAY);
        g.drawRect(x, y, SIZE - 1, SIZE - 1);
        g.setColor(oldColor);
    }

    @Override
    public int getIconWidth() {
        return SIZE;
    }

    @Override
    public int getIconHeight() {
        return SIZE;
    }
}
