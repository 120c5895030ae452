package com.melritix.commons.ui;

import com.melritix.commons.collection.tuple.ImmutablePair;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

/**
 * Icons painted over each other in the order added, each at its own position. Positions are
 * relative to an origin; the icon's bounds are those of all layers. With a centered origin the
 * bounds also stay centered on the origin, so a layer added at the origin with
 * {@link #addCenteredIcon(Icon)} stays in the middle however far other layers (badges) reach.
 */
public final class LayeredIcon implements Icon {

	private final boolean centeredOrigin;
	private final List<ImmutablePair<Icon, Point>> layers = new ArrayList<>();

	public LayeredIcon(boolean centeredOrigin) {
		this.centeredOrigin = centeredOrigin;
	}

	/**
	 * Adds a layer with its top left corner at (x, y) from the origin.
	 */
	public void addIcon(Icon icon, int x, int y) {
		if (icon == null) {
			throw new IllegalArgumentException("icon is null");
		}
		layers.add(ImmutablePair.makePair(icon, new Point(x, y)));
	}

	public void addIcon(Icon icon, Point position) {
		if (position == null) {
			throw new IllegalArgumentException("position is null");
		}
		addIcon(icon, position.x, position.y);
	}

	/**
	 * Adds a layer centered on the origin.
	 */
	public void addCenteredIcon(Icon icon) {
		if (icon == null) {
			throw new IllegalArgumentException("icon is null");
		}
		addIcon(icon, -icon.getIconWidth() / 2, -icon.getIconHeight() / 2);
	}

	/**
	 * @return each layer with its position relative to the top left corner of this icon
	 */
	public Iterator<ImmutablePair<Icon, Point>> iconRelativePositionIterator() {
		Rectangle bounds = getBounds();
		List<ImmutablePair<Icon, Point>> relative = new ArrayList<>(layers.size());
		for (ImmutablePair<Icon, Point> layer : layers) {
			Point p = layer.getSecond();
			relative.add(ImmutablePair.makePair(layer.getFirst(), new Point(p.x - bounds.x, p.y - bounds.y)));
		}
		return relative.iterator();
	}

	/**
	 * The bounds in origin coordinates. They always hold the origin.
	 */
	private Rectangle getBounds() {
		int minX = 0;
		int minY = 0;
		int maxX = 0;
		int maxY = 0;
		for (ImmutablePair<Icon, Point> layer : layers) {
			Icon icon = layer.getFirst();
			Point p = layer.getSecond();
			minX = Math.min(minX, p.x);
			minY = Math.min(minY, p.y);
			maxX = Math.max(maxX, p.x + icon.getIconWidth());
			maxY = Math.max(maxY, p.y + icon.getIconHeight());
		}
		if (centeredOrigin) {
			int halfWidth = Math.max(-minX, maxX);
			int halfHeight = Math.max(-minY, maxY);
			return new Rectangle(-halfWidth, -halfHeight, 2 * halfWidth, 2 * halfHeight);
		}
		return new Rectangle(minX, minY, maxX - minX, maxY - minY);
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		Iterator<ImmutablePair<Icon, Point>> i = iconRelativePositionIterator();
		while (i.hasNext()) {
			ImmutablePair<Icon, Point> layer = i.next();
			layer.getFirst().paintIcon(c, g, x + layer.getSecond().x, y + layer.getSecond().y);
		}
	}

	public int getIconWidth() {
		return getBounds().width;
	}

	public int getIconHeight() {
		return getBounds().height;
	}
}
