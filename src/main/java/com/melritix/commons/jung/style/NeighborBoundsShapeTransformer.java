/*
 * Builds a rectangle enclosing the vertex shapes of a vertex's neighbours, widened by a margin on
 * every side. The rectangle is expressed relative to the vertex's own layout position. Neighbours
 * can be filtered by a predicate. If no neighbour qualifies, or the graph returns no neighbour
 * collection, the result is an empty rectangle.
 */
package com.melritix.commons.jung.style;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.visualization.RenderContext;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;

import org.apache.commons.collections15.Predicate;
import org.apache.commons.collections15.Transformer;

public class NeighborBoundsShapeTransformer<V> implements Transformer<StyleContext<? extends V>,Shape>
{
	private final Predicate<Object> neighborIncludePredicate;
	private final double margin;

	/**
	 * The default predicate accepts every neighbour.
	 */
	public NeighborBoundsShapeTransformer( double margin )
	{
		this( margin, new Predicate<Object>() {
			public boolean evaluate( Object neighbor )
			{
				return true;
			}
		}
		);
	}

	public NeighborBoundsShapeTransformer( double margin, Predicate<Object> neighborIncludePredicate )
	{
		if( margin < 0 )
			throw new IllegalArgumentException( "margin is negative" );

		if( neighborIncludePredicate == null )
			throw new IllegalArgumentException( "neighborIncludePredicate is null" );

		this.margin = margin;
		this.neighborIncludePredicate = neighborIncludePredicate;
	}

	public Shape transform( StyleContext<? extends V> context )
	{
		V vertex = context.getElement();

		// Unchecked casts let the element, graph, layout and shape transformer be used with Object
		// types, since the wildcard context offers no common type.
		Graph<Object,Object> graph = (Graph<Object,Object>) context.getGraph();

		Collection neighbors = graph.getNeighbors( vertex );
		if( neighbors == null )
			return new Rectangle2D.Double();

		Layout<Object,Object> layout = (Layout<Object,Object>) context.getLayout();

		RenderContext<Object,Object> renderContext = (RenderContext<Object,Object>) context.getRenderContext();

		Transformer<Object,Shape> shapeTransformer = renderContext.getVertexShapeTransformer();

		// Bounds of neighbors

		Rectangle2D bounds = null;

		for( Object neighbor : neighbors )
		{
			if( neighborIncludePredicate.evaluate( neighbor ) )
			{
				// Vertex shapes are relative to the vertex's position, so each neighbour's bounds
				// are shifted by its layout position into layout coordinates before being united.
				Rectangle2D shapeBounds = shapeTransformer.transform( neighbor ).getBounds2D();

				Point2D position = layout.transform( neighbor );

				shapeBounds.setRect( shapeBounds.getX() + position.getX(), shapeBounds.getY() + position.getY(), shapeBounds.getWidth(), shapeBounds.getHeight() );

				bounds = ( bounds == null ) ? shapeBounds : bounds.createUnion( shapeBounds );
			}
		}

		// Reached when the neighbour collection is empty or the predicate rejected every
		// neighbour.
		if( bounds == null )
			return new Rectangle2D.Double();

		// Apply margin

		Point2D groupPosition = layout.transform( vertex );

		// Subtracting the vertex position makes the rectangle relative to the vertex. For example,
		// a neighbour's bounds of (-10,-10,20,20) at position (100,50) become (90,40,20,20). With
		// the vertex at (80,40) and margin 5, the result is (5,-5,30,30).
		bounds = new Rectangle2D.Double(
			bounds.getX() - groupPosition.getX() - margin,
			bounds.getY() - groupPosition.getY() - margin,
			bounds.getWidth() + 2 * margin,
			bounds.getHeight() + 2 * margin
		);

		return bounds;
	}
}
