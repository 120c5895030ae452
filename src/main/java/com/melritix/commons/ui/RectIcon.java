/*
 * A fixed-size Swing icon that either fills its whole area with one color or paints nothing,
 * serving as a spacer. Width and height are checked to be non-negative when it is built.
 */
package com.melritix.commons.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A rectangle filled with one color, or a blank space of that size when the color is null.
 */
public final class RectIcon implements Icon {

	private final int width;
	private final int height;
	private final Color color;

	public RectIcon(int width, int height) {
		this(width, height, null);
	}

	public RectIcon(int width, int height, Color color) {
		if (width < 0) {
			throw new IllegalArgumentException("width is negative");
		}
		if (height < 0) {
			throw new IllegalArgumentException("height is negative");
		}
		this.width = width;
		this.height = height;
		this.color = color;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (color != null) {
			// The caller's color is saved and put back, so painting leaves the shared Graphics as
			// it found it for whatever paints next.
			Color oldColor = g.getColor();
			g.setColor(color);
			g.fillRect(x, y, width, height);
			g.setColor(oldColor);
		}
	}

	public int getIconWidth() {
		return width;
	}

	public int getIconHeight() {
		return height;
	}
}
