package com.melritix.commons.jung.renderer;

import edu.uci.ics.jung.visualization.renderers.DefaultVertexLabelRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;

import org.apache.commons.collections15.Transformer;

/**
 * Colors each vertex label as its vertex asks: foreground, background (none when null) and a
 * shadow drawn one pixel down and right of the text (none when null). A null foreground keeps
 * Jung's default, which marks picked vertices.
 */
public class StyleTransformerVertexLabelRenderer<V> extends DefaultVertexLabelRenderer {
	/*-----------------------------
		Private Members
	-----------------------------*/
	private final Transformer<V, Color> foregroundColorTransformer;
	private final Transformer<V, Color> backgroundColorTransformer;
	private final Transformer<V, Color> shadowColorTransformer;

	/** Shadow color of the label being rendered. */
	private Color shadowColor;

	/*-----------------------------
		Public Constructors
	-----------------------------*/
	public StyleTransformerVertexLabelRenderer(final Transformer<V, Color> foregroundColorTransformer, final Transformer<V, Color> backgroundColorTransformer, final Transformer<V, Color> shadowColorTransformer) {
		super(Color.BLUE);

		if (foregroundColorTransformer == null) throw new IllegalArgumentException("foregroundColorTransformer is null");
		if (backgroundColorTransformer == null) throw new IllegalArgumentException("backgroundColorTransformer is null");
		if (shadowColorTransformer == null) throw new IllegalArgumentException("shadowColorTransformer is null");

		this.foregroundColorTransformer = foregroundColorTransformer;
		this.backgroundColorTransformer = backgroundColorTransformer;
		this.shadowColorTransformer = shadowColorTransformer;
	}

	/*-----------------------------
		Public Methods
	-----------------------------*/
	@Override
	@SuppressWarnings("unchecked")
	public <T> Component getVertexLabelRendererComponent(final JComponent vv, final Object value, final Font font, final boolean isSelected, final T vertex) {
		super.getVertexLabelRendererComponent(vv, value, font, isSelected, vertex);

		final V v = (V) vertex;

		final Color foreground = foregroundColorTransformer.transform(v);
		if (foreground != null) {
			super.setForeground(foreground);
		}

		final Color background = backgroundColorTransformer.transform(v);
		setOpaque(background != null);
		if (background != null) {
			super.setBackground(background);
		}

		shadowColor = shadowColorTransformer.transform(v);

		return this;
	}

	@Override
	public Dimension getPreferredSize() {
		final Dimension size = super.getPreferredSize();
		// Room for the shadow's one pixel offset.
		if (shadowColor != null) {
			size.width += 1;
			size.height += 1;
		}
		return size;
	}

	/*-----------------------------
		Protected Methods
	-----------------------------*/
	@Override
	protected void paintComponent(final Graphics g) {
		final String text = getText();

		if (shadowColor == null || text == null || text.isEmpty()) {
			super.paintComponent(g);
			return;
		}

		// Background first, then the shadow, then the text over it. Painting through the UI
		// directly keeps it from filling the background again over the shadow.
		if (isOpaque()) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}

		final Insets insets = getInsets();
		final FontMetrics metrics = g.getFontMetrics(getFont());
		g.setFont(getFont());
		g.setColor(shadowColor);
		g.drawString(text, insets.left + 1, insets.top + metrics.getAscent() + 1);

		getUI().paint(g, this);
	}
}
