package com.melritix.commons.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Paints another icon and carries a label that says what it shows. The label is its string form,
 * so tables that sort, filter or copy cell values see text instead of an object id.
 */
public final class LabeledIcon implements Icon {

	private final Icon icon;
	private final String label;

	public LabeledIcon(Icon icon, String label) {
		if (icon == null) {
			throw new IllegalArgumentException("icon is null");
		}
		if (label == null) {
			throw new IllegalArgumentException("label is null");
		}
		this.icon = icon;
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		icon.paintIcon(c, g, x, y);
	}

	public int getIconWidth() {
		return icon.getIconWidth();
	}

	public int getIconHeight() {
		return icon.getIconHeight();
	}

	@Override
	public String toString() {
		return label;
	}
}
