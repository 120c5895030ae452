package com.melritix.lanet.client.ui.util;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Two icons drawn as one: an overlay either beside a base icon or over one of its corners.
 */
public class CompositeIcon implements Icon {

    /** Where the overlay goes relative to the base icon. */
    public enum Location {
        /** Beside the base icon, on its right, centered vertically. */
        RIGHT,
        /** Over the base icon's lower right corner. */
        LOWER_RIGHT
    }

    private final Icon baseIcon;
    private final Icon overlay;
    private final Location location;

    public CompositeIcon(Icon baseIcon, Icon overlay, Location location) {
        if (baseIcon == null || overlay == null || location == null) {
            throw new IllegalArgumentException("base icon, overlay and location are required");
        }
        this.baseIcon = baseIcon;
        this.overlay = overlay;
        this.location = location;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        final int height = getIconHeight();
        switch (location) {
            case RIGHT:
                baseIcon.paintIcon(c, g, x, y + (height - baseIcon.getIconHeight()) / 2);
                overlay.paintIcon(c, g, x + baseIcon.getIconWidth(), y + (height - overlay.getIconHeight()) / 2);
                break;
            case LOWER_RIGHT:
            default:
                baseIcon.paintIcon(c, g, x, y);
                overlay.paintIcon(c, g, x + Math.max(0, baseIcon.getIconWidth() - overlay.getIconWidth()),
                        y + Math.max(0, baseIcon.getIconHeight() - overlay.getIconHeight()));
                break;
        }
    }

    @Override
    public int getIconWidth() {
        if (location == Location.RIGHT) {
            return baseIcon.getIconWidth() + overlay.getIconWidth();
        }
        return Math.max(baseIcon.getIconWidth(), overlay.getIconWidth());
    }

    @Override
    public int getIconHeight() {
        return Math.max(baseIcon.getIconHeight(), overlay.getIconHeight());
    }
}
