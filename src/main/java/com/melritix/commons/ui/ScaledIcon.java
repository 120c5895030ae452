/*
 * Draws another icon scaled by a fixed factor and reports the scaled size, so a 16 by 16 icon at
 * factor 1.5 paints and measures as 24 by 24.
 */
package com.melritix.commons.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import javax.swing.Icon;

public final class ScaledIcon implements Icon {

	private final Icon icon;
	private final double scaleFactor;

	public ScaledIcon(Icon icon, double scaleFactor) {
		if (icon == null) {
			throw new IllegalArgumentException("icon is null");
		}
		if (scaleFactor < 0.0) {
			throw new IllegalArgumentException("scaleFactor is negative");
		}
		this.icon = icon;
		this.scaleFactor = scaleFactor;
	}

	public void paintIcon(Component c, Graphics graphics, int x, int y) {
		Graphics2D g = (Graphics2D) graphics;
		// The transform is saved and restored so the translate and scale do not carry over to
		// later painting on the same Graphics.
		AffineTransform oldTransform = g.getTransform();
		g.translate(x, y);
		g.scale(scaleFactor, scaleFactor);
		icon.paintIcon(c, graphics, 0, 0);
		g.setTransform(oldTransform);
	}

	public int getIconWidth() {
		// Truncates, so a width of 15 at factor 0.5 reports 7.
		return (int) (icon.getIconWidth() * scaleFactor);
	}

	public int getIconHeight() {
		return (int) (icon.getIconHeight() * scaleFactor);
	}
}
