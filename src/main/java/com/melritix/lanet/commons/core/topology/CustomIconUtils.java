package com.melritix.lanet.commons.core.topology;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Helpers for the custom images users give to topology objects.
 */
public final class CustomIconUtils {

    private CustomIconUtils() {
    }

    /**
     * Returns the icon as an image of the icon's size, e.g. to show an SVG icon where an image is
     * needed. An image icon gives its own image; any other icon is painted onto a transparent
     * image. An icon without width or height gives a 1x1 transparent image.
     */
    public static Image iconToImage(Icon icon) {
        if (icon == null) {
            throw new IllegalArgumentException("icon is null");
        }
        if (icon instanceof ImageIcon && ((ImageIcon) icon).getImage() != null) {
            return ((ImageIcon) icon).getImage();
        }

        final int width = Math.max(1, icon.getIconWidth());
        final int height = Math.max(1, icon.getIconHeight());
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            icon.paintIcon(null, g, 0, 0);
        } finally {
            g.dispose();
        }
        return image;
    }
}
