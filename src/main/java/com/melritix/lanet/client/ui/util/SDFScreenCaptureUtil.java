package com.melritix.lanet.client.ui.util;

import com.melritix.commons.ui.UiUtils;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Saves a picture of a component (a chart, a topology) as a PNG file the user chooses.
 */
public final class SDFScreenCaptureUtil {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String PNG = "png";

    private SDFScreenCaptureUtil() {
    }

    /**
     * Paints the component at its current size into an image, then asks where to save it. Nothing
     * is written when the user cancels; a component with no size yet is reported to the user.
     */
    public static void saveImage(Component component) {
        final Component parent = UiUtils.getParentWindow(component);
        final BufferedImage image = captureImage(component);
        if (image == null) {
            JOptionPane.showMessageDialog(parent, "There is nothing to save yet.", "Save Image",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        final File file = new FileLocationPrompter().promptGetFileLocation(UiUtils.getParentWindow(component),
                "Save Image", PNG, "PNG Image (*.png)", null);
        if (file == null) {
            return;
        }
        try {
            ImageIO.write(image, PNG, file);
        } catch (IOException e) {
            LOGGER.error("failed to save image to " + file, e);
            JOptionPane.showMessageDialog(parent, "Error in saving file.\n" + e.getMessage(), "Save Image",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Returns null when the component has no width or height. */
    static BufferedImage captureImage(Component component) {
        final int width = component.getWidth();
        final int height = component.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = image.createGraphics();
        try {
            component.paint(g);
        } finally {
            g.dispose();
        }
        return image;
    }
}
