package com.melritix.lanet.client.ui.util;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Image helpers for icons.
 */
public final class IconUtils {

    private IconUtils() {
    }

    /**
     * Returns a copy of the image painted in the color: every pixel takes the color's red, green
     * and blue and keeps its own transparency, so a swatch keeps its shape. The image must be
     * fully loaded (as ImageIcon images are).
     */
    public static Image colorize(Image image, Color color) {
        if (image == null) {
            throw new IllegalArgumentException("image is null");
        }
        if (color == null) {
            throw new IllegalArgumentException("color is null");
        }
        final Image loaded = new ImageIcon(image).getImage();
        final int width = loaded.getWidth(null);
        final int height = loaded.getHeight(null);
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("image has no size");
        }
        final BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        result.getGraphics().drawImage(loaded, 0, 0, null);
        final int rgb = color.getRGB() & 0x00FFFFFF;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int alpha = result.getRGB(x, y) & 0xFF000000;
                result.setRGB(x, y, alpha | rgb);
            }
        }
        return result;
    }
}
