package com.melritix.commons.jung.renderer;

import static java.lang.Math.abs;
import static java.lang.Math.atan2;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sqrt;

import com.melritix.commons.geom.GeomUtils;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.Context;
import edu.uci.ics.jung.graph.util.Pair;
import edu.uci.ics.jung.visualization.Layer;
import edu.uci.ics.jung.visualization.MultiLayerTransformer;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.renderers.Renderer;
import edu.uci.ics.jung.visualization.transform.shape.GraphicsDecorator;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;

import org.apache.commons.collections15.Predicate;
import org.apache.commons.collections15.Transformer;

/**
 * Places edge labels along the visible part of the edge, between the vertex shapes, and follows
 * quadratic curve edges.
 */
public class EnhancedEdgeLabelRenderer<V, E> implements Renderer.EdgeLabel<V, E> {
	/*-----------------------------
		Private Methods
	-----------------------------*/
	private Component prepareRenderer(RenderContext<V, E> rc, Object value, boolean isSelected, E edge) {
		return rc.getEdgeLabelRenderer().getEdgeLabelRendererComponent(rc.getScreenDevice(), value, rc.getEdgeFontTransformer().transform(edge), isSelected, edge);
	}
	
	/**
	 * Gets the radius of the specified {@code shape}.
	 * @param shape a non-{@code null} shape
	 * @return the radius of {@code shape}
	 * @throws IllegalArgumentException if {@code shape} is {@code null}
	 */
	private static double getRadius(final Shape shape) {
		// Check shape
		if (shape == null) throw new IllegalArgumentException("shape is null");
		
		// Compute the radius of the vertex
		final Rectangle2D bounds = shape.getBounds2D();
		// Vertex shapes are centered on the origin, so the distance to the farthest bounding-box
		// corner bounds the shape. Example: bounds x -10..10, y -5..5 give x=10, y=5 and a radius
		// of about 11.18.
		final double x = Math.max(abs(bounds.getMinX()), abs(bounds.getMaxX()));
		final double y = Math.max(abs(bounds.getMinY()), abs(bounds.getMaxY()));
		
		// Return the radius
		return sqrt(x * x + y * y);
	}
	
	/*-----------------------------
		Public Methods
	-----------------------------*/
	@Override
	public void labelEdge(final RenderContext<V, E> rc, final Layout<V, E> layout, final E e, final String label) {
		// Do not show the label if the label is null or empty
		if (label == null || label.trim().length() == 0) return;
		
		// Get graph
		Graph<V, E> graph = layout.getGraph();
		
		// don't draw edge if either incident vertex is not drawn
		if (!rc.getEdgeIncludePredicate().evaluate(Context.<Graph<V,E>,E>getInstance(graph,e))) {
			return;
		}
		Pair<V> endpoints = graph.getEndpoints(e);
		V v1 = endpoints.getFirst();
		V v2 = endpoints.getSecond();
		
		Predicate<Context<Graph<V,E>,V>> vertexIncludePredicate = rc.getVertexIncludePredicate();
		if (!vertexIncludePredicate.evaluate(Context.<Graph<V,E>,V>getInstance(graph,v1)) ||
			!vertexIncludePredicate.evaluate(Context.<Graph<V,E>,V>getInstance(graph,v2))) {
		        return;
		}

		final Transformer<V, Shape> vertexShapeTransformer = rc.getVertexShapeTransformer();
		final Shape vertex1Shape = vertexShapeTransformer.transform(v1);
		final Shape vertex2Shape = vertexShapeTransformer.transform(v2);
		
		final double vertex1Radius = getRadius(vertex1Shape);
		final double vertex2Radius = getRadius(vertex2Shape);
	
		Point2D p1 = layout.transform(v1);
		Point2D p2 = layout.transform(v2);
		
		float x1 = (float) p1.getX();
		float y1 = (float) p1.getY();
		float x2 = (float) p2.getX();
		float y2 = (float) p2.getY();

		double dx = x2 - x1;
		double dy = y2 - y1;
        double dist = sqrt(dx * dx + dy * dy);

        double originalCloseness = rc.getEdgeLabelClosenessTransformer().
                transform(Context.<Graph<V,E>,E>getInstance(graph,e)).doubleValue();
        // The closeness from the transformer is clamped to [0,1].
        originalCloseness = min(1.0, max(0.0, originalCloseness)); // sanitize input
        double closeness;

        // Maps closeness onto the gap between the two shapes. Example: dist=100, r1=10, r2=20,
        // closeness 0.5 gives 0.1+0.5*0.7 = 0.45, the middle of the 10..80 gap. Overlapping shapes
        // fall back to the radius ratio, and two zero radii give the midpoint, so there is no
        // division by zero.
        if(dist > (vertex1Radius + vertex2Radius)) 
            closeness = vertex1Radius/dist + originalCloseness*(dist-vertex1Radius - vertex2Radius)/dist;
        else if (vertex1Radius + vertex2Radius > 0)
            closeness = vertex1Radius/(vertex1Radius+vertex2Radius);
        else
            closeness = 0.5;
        
		MultiLayerTransformer multiLayerTransformer = rc.getMultiLayerTransformer();
		// The layout points are converted to view coordinates for drawing. dx, dy and dist keep
		// their layout-space values.
		p1 = multiLayerTransformer.transform(Layer.LAYOUT, p1);
		p2 = multiLayerTransformer.transform(Layer.LAYOUT, p2);
		
		x1 = (float) p1.getX();
		y1 = (float) p1.getY();
		x2 = (float) p2.getX();
		y2 = (float) p2.getY();
		
		// Truncated to whole pixels.
		double posX = (int) (x1 + (closeness * (x2 - x1)));
		double posY = (int) (y1 + (closeness * (y2 - y1)));
		int xDisplacement = 0, yDisplacement = 0;
		
		final int labelOffset = rc.getLabelOffset();
		// Offset of length labelOffset perpendicular to the edge. Each component is only computed
		// when dx or dy is non-zero, which also means dist is non-zero.
		if (dx != 0) {
			yDisplacement = (int) (labelOffset * (-dx / dist));
		}
		if (dy != 0) {
			xDisplacement = (int) (labelOffset * (dy / dist));
		}

		// create a component that will be use as a rubber stamp
		// to paint the label on the graphics context
		final Component component = prepareRenderer(rc, label, rc.getPickedEdgeState().isPicked(e), e);
		// The preferred size is used to center the label on its anchor in both branches.
		final Dimension componentSize = component.getPreferredSize();

		// Get the edge shape
		final Shape edgeShape = rc.getEdgeShapeTransformer().transform(Context.getInstance(graph, e));
		
		// Check if the edge shape is a quadratic curve
		if (edgeShape instanceof QuadCurve2D) {
			// Cast the edge shape
			final QuadCurve2D curve = (QuadCurve2D) edgeShape;
			
			// Get the position on the curve
			final Point2D point = getPosition(curve, closeness);
			
			// Get the tangent at the position on the curve
			final double tangent = getTangent(curve, closeness, dist, 1.0);
			
			// Get a transformation translated to the first vertex
			final AffineTransform transform = AffineTransform.getTranslateInstance(x1, y1);
			
			// Compute the angle of the line between the two vertices
			final double thetaRadians = atan2(dy, dx);
			
			// Rotate the view
			transform.rotate(thetaRadians);
			
			// Scale the view
			transform.scale(dist, 1.0);
			
			// Transform the position on the curve
			transform.transform(point, point);
			
			// Get the graphics context
			final GraphicsDecorator g = rc.getGraphicsContext();
			
			// Save the current graphics transformation
			final AffineTransform oldTransform = g.getTransform();
			
			// Translate the graphics context to the position on the curve
			g.translate(point.getX(), point.getY());
			
			// Compute the label rotation, flipped to keep the label upright
			double theta = GeomUtils.normalizeAngle1(thetaRadians + tangent);
			// The curve point was mapped from the edge's unit frame (x scaled by dist, rotated to
			// the edge angle). The curve's tangent is added to that angle. Beyond a quarter turn
			// either way the text would be upside down, so it is turned by PI.
			if (abs(theta) > (Math.PI / 2))
				theta += Math.PI;
			
			// Rotate the graphics context
			g.rotate(theta);
			
			// Translate the graphics context
			g.translate(-(componentSize.width / 2), -(componentSize.height / 2));
			
			// Draw the label
			g.draw(component, rc.getRendererPane(), 0, 0, componentSize.width, componentSize.height, true);
			
			// Reset the previous graphics transformation
			g.setTransform(oldTransform);
		} else {
			// Get the base height
			double baseHeight = 1.0;
			
			// The offset is k * height of label, where k = 1 + (parallel edge index)
			baseHeight += rc.getParallelEdgeIndexFunction().getIndex(graph, e);
			// Example: parallel index 2 and a label height of 14 give an offset of (1+2)*14 = 42
			// pixels.
			baseHeight *= componentSize.height;
			
			// Add the height of the ellipse for self loops
			if (edgeShape instanceof Ellipse2D) {
				// Self loops also clear the loop's height, and the offset is negated so it points
				// the other way.
				baseHeight += edgeShape.getBounds().getHeight();
				baseHeight = -baseHeight;
			}
			
			// Get the graphics context
			final GraphicsDecorator g = rc.getGraphicsContext();
			
			// Save the original graphics transformation
			final AffineTransform oldTransform = g.getTransform();
			
			// Get the original graphics transformation for local updates
			final AffineTransform transform = new AffineTransform(oldTransform);
	
			// Translate to the position of the label
			transform.translate(posX + xDisplacement, posY + yDisplacement);
	
			// tranform for rotation
			if (rc.getEdgeLabelRenderer().isRotateEdgeLabels()) {
				// Left-pointing edges are turned by PI so the text stays upright.
				double theta = atan2(dy, dx);
				if (dx < 0)
					theta += Math.PI;
				transform.rotate(theta);
			}
			// Mirrors the offset for left-pointing edges so it matches the PI turn applied to the
			// rotation.
			if (dx < 0) {
				baseHeight = -baseHeight;
			}
	
			// Center the label and apply the parallel edge offset
			transform.translate(-componentSize.width / 2, -(componentSize.height / 2 - baseHeight));
			
			// Set the graphics transformation
			g.setTransform(transform);
	
			// Draw the label
			g.draw(component, rc.getRendererPane(), 0, 0, componentSize.width, componentSize.height, true);
			
			// Restore the original graphics transform
			g.setTransform(oldTransform);
		}
	}
	
	/**
	 * Gets the position on the specified {@code quadCurve} for the specified {@code t} value.
	 * 
	 * @param quadCurve a non-{@code null} quadratic curve
	 * @param t the parameter to use for the position [0,1]
	 * @return the position on the {@code quadCurve} for the parameter {@code t}
	 * @throws IllegalArgumentException if {@code quadCurve} is {@code null}
	 */
	private static Point2D getPosition(final QuadCurve2D quadCurve, final double t) {
		// Check the quadratic curve
		if (quadCurve == null) throw new IllegalArgumentException("quadCurve is null");
		
		// Check t
		if (t <= 0.0)
			return (Point2D) quadCurve.getP1().clone();
		// A fresh point is returned here too, since the caller overwrites it in place.
		if (t >= 1.0)
			return (Point2D) quadCurve.getP2().clone();
		
		// Get peripheral control-points of the quadratic curve
		final double x0 = quadCurve.getX1();
		final double y0 = quadCurve.getY1();
		final double x1 = quadCurve.getCtrlX();
		final double y1 = quadCurve.getCtrlY();
		final double x2 = quadCurve.getX2();
		final double y2 = quadCurve.getY2();
		
		// Compute the interpolated position
		final double xPos = ((1 - t) * (1 - t) * x0) + (2 * (1 - t) * t * x1) + ((t * t) * x2);
		// Quadratic Bezier formula. Example: t=0.5 gives 0.25*P0 + 0.5*ctrl + 0.25*P2.
		final double yPos = ((1 - t) * (1 - t) * y0) + (2 * (1 - t) * t * y1) + ((t * t) * y2);
		
		// Return the interpolated position
		return new Point2D.Double(xPos, yPos);
	}
	
	/**
	 * Get the tangent of the specified {@code quadCurve} at the specified parameter {@code t} and scaling by {@code scaleX} and {@code scaleY}.
	 * 
	 * @param quadCurve a non-{@code null} quadratic curve
	 * @param t a curve parameter, clamped to [0,1]
	 * @param scaleX a scaling factor for the x-axis
	 * @param scaleY a scaling factor for the y-axis
	 * @return the angle of the tangent [-PI, PI]
	 * @throws IllegalArgumentException if {@code quadCurve} is {@code null}
	 */
	private static double getTangent(final QuadCurve2D quadCurve, double t, final double scaleX, final double scaleY) {
		// Check the quadratic curve
		if (quadCurve == null) throw new IllegalArgumentException("quadCurve is null");
		
		// Fix the t parameter to the range of the quadratic curve the parameter should be limited to: [0,1]
		if (t < 0.0)
			t = 0.0;
		else if (t > 1.0)
			t = 1.0;
		
		// Get peripheral control-points of the quadratic curve
		final double x0 = quadCurve.getX1();
		final double y0 = quadCurve.getY1();
		final double x1 = quadCurve.getCtrlX();
		final double y1 = quadCurve.getCtrlY();
		final double x2 = quadCurve.getX2();
		final double y2 = quadCurve.getY2();
		
		// Compute the interpolate control-points
		final double ix1 = x0 + t * (x1 - x0);
		// The difference of the two interpolated points lies along the curve's derivative at t.
		final double iy1 = y0 + t * (y1 - y0);
		final double ix2 = x1 + t * (x2 - x1);
		final double iy2 = y1 + t * (y2 - y1);
		
		final double dx = scaleX * (ix2 - ix1);
		// Scaling before atan2 gives the tangent in the scaled frame. The caller passes (dist,
		// 1.0) to match its own transform. Example: P0=(0,0), ctrl=(0.5,0.5), P2=(1,0), t=0.5 give
		// dx=0.5, dy=0 and an angle of 0 at the apex.
		final double dy = scaleY * (iy2 - iy1);
		
		return atan2(dy, dx);
	}
}
