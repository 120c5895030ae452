package com.melritix.lanet.client.core.topology.util;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Renders Swing components into images and writes them to files through ImageIO.
 */
public final class TopologyImageUtil {
	private static final Logger LOGGER = LogManager.getLogger();

	private TopologyImageUtil() {
	}

	/** Writes the specified component to an JPG image. */
	public static void writeJpgImage(final JComponent component, final File file) {
		TopologyImageUtil.writeImage(component, "jpg", file); //$NON-NLS-1$
	}

	/** Writes the specified component to an PNG image. */
	public static void writePngImage(final JComponent component, final File file) {
		TopologyImageUtil.writeImage(component, "png", file); //$NON-NLS-1$
	}

	/** Writes the specified component to an PNG image. */
	public static void writePngImageNonEdt(final JComponent component, final File file) {
		TopologyImageUtil.writeImageNonEdt(component, "png", file); //$NON-NLS-1$
	}

	/** Renders the specified component to the specified file. */
	public static void writeImage(final JComponent component, final String formatName, final File file) {
		if (component == null) {
			throw new IllegalArgumentException("component is null"); //$NON-NLS-1$
		} else if (formatName == null) {
			throw new IllegalArgumentException("formatName is null"); //$NON-NLS-1$
		} else if (file == null) {
			throw new IllegalArgumentException("file is null"); //$NON-NLS-1$
		}

		// Render and write the image later on the event dispatch thread
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				writeImageNonEdt(component, formatName, file);
			}
		});
	}

	/** Renders the specified component to the specified file on the calling thread. */
	public static void writeImageNonEdt(final JComponent component, final String formatName, final File file) {
		if (component == null) {
			throw new IllegalArgumentException("component is null"); //$NON-NLS-1$
		} else if (formatName == null) {
			throw new IllegalArgumentException("formatName is null"); //$NON-NLS-1$
		} else if (file == null) {
			throw new IllegalArgumentException("file is null"); //$NON-NLS-1$
		}

		// Runs on the calling thread; unlike writeImage, nothing is scheduled on the event
		// dispatch thread.
		final BufferedImage image = renderComponentToImage(component);

		// Attempt to write the image in the requested format
		try {
			// Any failure is logged and swallowed, so the caller gets no exception.
			ImageIO.write(image, formatName, file);
			LOGGER.info(String.format("Saved file as %s format: %s", formatName, file));
		} catch (Exception e) {
			LOGGER.error(String.format("Failed to save file as %s format: %s", formatName, file), e);
		}
	}

	/** Renders the specified component to an image. */
	public static BufferedImage renderComponentToImage(final JComponent component) {
		if (component == null) {
			throw new IllegalArgumentException("component is null"); //$NON-NLS-1$
		}

		// Allocate an image with the component size
		final int width = component.getWidth();
		final int height = component.getHeight();
		// Uses the component's current size. BufferedImage rejects a width or height of 0, as a
		// component that has not been laid out would give. RGB with no alpha keeps the image
		// writable as JPG as well as PNG.
		final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

		renderComponentToImage(component, image);
		return image;
	}

	/** Renders the specified component to the specified image. */
	public static void renderComponentToImage(final JComponent component, final BufferedImage image) {
		if (component == null) {
			throw new IllegalArgumentException("component is null"); //$NON-NLS-1$
		} else if (image == null) {
			throw new IllegalArgumentException("image is null"); //$NON-NLS-1$
		}

		// Paint the component to the image
		final Graphics2D graphics2d = image.createGraphics();
		// Disposing in finally releases the graphics context even if painting throws.
		try {
			component.paint(graphics2d);
		} finally {
			graphics2d.dispose();
		}
	}
}
