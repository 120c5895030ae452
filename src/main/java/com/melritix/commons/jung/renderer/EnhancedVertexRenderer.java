/*
 * Paints a vertex by placing its shape at the vertex's screen position, skipping it when the
 * placed shape fails the hit test, then filling and outlining the shape and drawing an optional
 * icon at that point. With an EnhancedGraphicsDecorator context, fill and outline go through one
 * combined draw call; otherwise paint and stroke are set and restored around separate fill and
 * draw calls.
 */
package com.melritix.commons.jung.renderer;

import com.melritix.commons.jung.EnhancedGraphicsDecorator;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.visualization.Layer;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.renderers.BasicVertexRenderer;
import edu.uci.ics.jung.visualization.transform.shape.GraphicsDecorator;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import javax.swing.Icon;

import org.apache.commons.collections15.Transformer;

public class EnhancedVertexRenderer<V, E> extends BasicVertexRenderer<V, E> {
	/*-----------------------------
		Protected Methods
	-----------------------------*/
	@Override
	protected void paintIconForVertex(final RenderContext<V, E> rc, final V v, final Layout<V, E> layout) {
		final GraphicsDecorator g = rc.getGraphicsContext();
		
		final Shape shape = rc.getVertexShapeTransformer().transform(v);
		Point2D p = layout.transform(v);
		// The layout position is mapped through the layout layer transform before hit testing and
		// painting.
		p = rc.getMultiLayerTransformer().transform(Layer.LAYOUT, p);
		
		final AffineTransform transform = AffineTransform.getTranslateInstance(p.getX(), p.getY());
		final Shape transformedShape = transform.createTransformedShape(shape);

		// The shape is relative to the vertex position, so the hit test uses the translated copy
		// while painting uses the original shape under a translated context.
		if (vertexHit(rc, transformedShape)) {
			g.translate(p.getX(), p.getY());

			paintShapeForVertex(rc, v, shape);

			// Undoing the translation keeps later drawing unaffected; the icon is placed by
			// passing p explicitly.
			g.translate(-p.getX(), -p.getY());

			Transformer<V, Icon> iconTransformer = rc.getVertexIconTransformer( );

			if (iconTransformer != null) {
				Icon icon = iconTransformer.transform(v);

				if (icon != null) {
					g.draw(icon, rc.getScreenDevice(), shape, (int) p.getX(), (int) p.getY());
				}
			}
		}
	}
	
	protected void paintShapeForVertex(final RenderContext<V, E> rc, final V v, final Shape shape) {
		final GraphicsDecorator g = rc.getGraphicsContext();

		if (g instanceof EnhancedGraphicsDecorator) {
			final Paint drawPaint = rc.getVertexDrawPaintTransformer().transform(v);
			// Stroke stays null when there is no draw paint, so unoutlined vertices never query
			// the stroke transformer.
			Stroke drawStroke = null;

			if (drawPaint != null) {
				drawStroke = rc.getVertexStrokeTransformer().transform(v);
			}

			final Paint fillPaint = rc.getVertexFillPaintTransformer().transform(v);

			((EnhancedGraphicsDecorator) g).draw(shape, drawPaint, drawStroke, fillPaint);
		} else {
			final Paint oldPaint = g.getPaint();

			final Paint fillPaint = rc.getVertexFillPaintTransformer().transform(v);

			// A null fill paint leaves the shape unfilled.
			if (fillPaint != null) {
				g.setPaint(fillPaint);
				g.fill(shape);
				g.setPaint(oldPaint);
			}

			final Paint drawPaint = rc.getVertexDrawPaintTransformer().transform(v);

			if (drawPaint != null) {
				g.setPaint(drawPaint);
				final Stroke oldStroke = g.getStroke();
				final Stroke stroke = rc.getVertexStrokeTransformer().transform(v);

				// A null stroke keeps the context's current stroke for the outline.
				if (stroke != null) {
					g.setStroke(stroke);
				}

				g.draw(shape);
				g.setPaint(oldPaint);
				g.setStroke(oldStroke);
			}
		}
	}
}
