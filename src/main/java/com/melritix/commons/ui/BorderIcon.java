package com.melritix.commons.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Paints another icon inside a border of the given thickness on every side. A null color leaves
 * the border blank, so it only adds space; e.g. a 14x14 icon with thickness 1 gives 16x16.
 */
public final class BorderIcon implements Icon {

	private final Icon icon;
	private final Color color;
	private final int thickness;

	public BorderIcon(Icon icon, Color color, int thickness) {
		if (icon == null) {
			throw new IllegalArgumentException("icon is null");
		}
		if (thickness < 0) {
			throw new IllegalArgumentException("thickness is negative");
		}
		this.icon = icon;
		this.color = color;
		this.thickness = thickness;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (color != null && thickness > 0) {
			Color oldColor = g.getColor();
			g.setColor(color);
			int width = getIconWidth();
			int height = getIconHeight();
			// Top, bottom, left and right bands; the icon fills the rest.
			g.fillRect(x, y, width, thickness);
			g.fillRect(x, y + height - thickness, width, thickness);
			g.fillRect(x, y + thickness, thickness, height - 2 * thickness);
			g.fillRect(x + width - thickness, y + thickness, thickness, height - 2 * thickness);
			g.setColor(oldColor);
		}
		icon.paintIcon(c, g, x + thickness, y + thickness);
	}

	public int getIconWidth() {
		return icon.getIconWidth() + 2 * thickness;
	}

	public int getIconHeight() {
		return icon.getIconHeight() + 2 * thickness;
	}
}
