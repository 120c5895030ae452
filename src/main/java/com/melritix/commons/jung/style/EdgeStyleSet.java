/*
 * Adapts a per-edge choice of EdgeStyle into the separate JUNG transformers a viewer reads for
 * paint, font, shape, stroke, labels, arrows, tooltips and popups. installTransformers pulls the
 * graph, render context and layout from a viewer and registers one transformer per attribute. Each
 * transformer looks up the edge's style through the supplied Transformer and calls the matching
 * EdgeStyle getter with a fresh StyleContext. The graph, render context and layout are captured
 * when the transformers are built. If the viewer's layout is replaced afterwards,
 * installTransformers must be called again or the transformers keep reading the old objects.
 */
package com.melritix.commons.jung.style;

import com.melritix.commons.jung.GraphView;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.Context;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.awt.Font;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

import javax.swing.JComponent;

import org.apache.commons.collections15.Transformer;

public final class EdgeStyleSet<E>
{
	/**
	 * Chooses the style for each edge. It is consulted on every attribute lookup, so a style
	 * change shows on the next repaint without reinstalling.
	 */
	private final Transformer<E,EdgeStyle<E>> edgeToStyleTransformer;

	public EdgeStyleSet( Transformer<E,EdgeStyle<E>> edgeToStyleTransformer )
	{
		if( edgeToStyleTransformer == null )
			throw new IllegalArgumentException( "edgeToStyleTransformer is null" );

		this.edgeToStyleTransformer = edgeToStyleTransformer;
	}

	/**
	 * Registers attribute transformers on the render context, then the tooltip text transformer on
	 * the viewer itself. The component tooltip and popup transformers are set only when the viewer
	 * is a GraphView, since plain viewers have no such setters.
	 */
	public void installTransformers( VisualizationViewer<?,E> view )
	{
		if( view == null )
			throw new IllegalArgumentException( "view is null" );

		// The graph is taken from the layout, so graph and layout refer to the same structure the
		// viewer draws.
		Graph<?,E> graph = view.getGraphLayout().getGraph();
		RenderContext<?,E> renderContext = view.getRenderContext();
		Layout<?,E> layout = view.getGraphLayout();

		installTransformers( graph, renderContext, layout );

		view.setEdgeToolTipTransformer( getToolTipTextTransformer( graph, renderContext, layout ) );

		if( view instanceof GraphView )
		{
			( (GraphView)view ).setEdgeToolTipComponentTransformer( getToolTipComponentTransformer( graph, renderContext, layout ) );
			( (GraphView)view ).setEdgePopupComponentTransformer( getPopupComponentTransformer( graph, renderContext, layout ) );
		}
	}

	/**
	 * Only renderContext is checked here. A null graph or layout is simply captured and handed to
	 * styles through StyleContext.
	 */
	private void installTransformers( Graph<?,E> graph, RenderContext<?,E> renderContext, Layout<?,E> layout )
	{
		if( renderContext == null )
			throw new IllegalArgumentException( "renderContext is null" );

		renderContext.setEdgeDrawPaintTransformer( getDrawPaintTransformer( graph, renderContext, layout ) );
		renderContext.setEdgeFillPaintTransformer( getFillPaintTransformer( graph, renderContext, layout ) );
		renderContext.setEdgeFontTransformer( getFontTransformer( graph, renderContext, layout ) );
		// The raw cast lets a transformer keyed on Context<Graph<?,?>,E> be passed to a setter
		// with a differently parameterised Context type. At run time only context.element is read,
		// so the graph inside the Context is never used.
		renderContext.setEdgeShapeTransformer( (Transformer) getShapeTransformer( graph, renderContext, layout ) );
		renderContext.setEdgeStrokeTransformer( getStrokeTransformer( graph, renderContext, layout ) );

		renderContext.setEdgeLabelTransformer( getLabelTextTransformer( graph, renderContext, layout ) );
		renderContext.setEdgeLabelClosenessTransformer( (Transformer) getLabelClosenessTransformer( graph, renderContext, layout ) );

		renderContext.setArrowDrawPaintTransformer( getArrowDrawPaintTransformer( graph, renderContext, layout ) );
		renderContext.setArrowFillPaintTransformer( getArrowFillPaintTransformer( graph, renderContext, layout ) );

		renderContext.setEdgeArrowTransformer( (Transformer) getArrowShapeTransformer( graph, renderContext, layout ) );
		renderContext.setEdgeArrowStrokeTransformer( getArrowStrokeTransformer( graph, renderContext, layout ) );
	}

	/**
	 * Every transformer funnels through here, so a null edge fails with IllegalArgumentException
	 * instead of reaching the style lookup.
	 */
	private EdgeStyle<E> getStyle( E edge )
	{
		if( edge == null )
			throw new IllegalArgumentException( "edge is null" );

		return edgeToStyleTransformer.transform( edge );
	}

	/**
	 * Each call allocates a new StyleContext, so styles get no identity or cached state between
	 * lookups. The final constructor flag is false for every drawing attribute.
	 */
	public Transformer<E,Paint> getDrawPaintTransformer( final Graph<?,E> graph, final RenderContext<?,E> renderContext, final Layout<?,E> layout )
	{
		return new Transformer<E,Paint>()
		{
			public Paint transform( E edge )
			{
				return getStyle( edge ).getDrawPaint( new StyleContext<E>( graph, renderContext, layout, edge, false ) );
			}
		};
	}

	public Transformer<E,Paint> getFillPaintTransformer( final Graph<?,E> graph, final RenderContext<?,E> renderContext, final Layout<?,E> layout )
	{
		return new Transformer<E,Paint>()
		{
			public Paint transform( E edge )
			{
				return getStyle( edge ).getFillPaint( new StyleContext<E>( graph, renderContext, layout, edge, false ) );
			}
		};
	}

	public Transformer<E,Font> getFontTransformer( final Graph<?,E> graph, final RenderContext<?,E> renderContext, final Layout<?,E> layout )
	{
		return new Transformer<E,Font>()
		{
			public Font transform( E edge )
			{
				return getStyle( edge ).getFont( new StyleContext<E>( graph, renderContext, layout, edge, false ) );
			}
		};
	}

	public Transformer<Context<Graph<?,?>,E>,Shape> getShapeTransformer( final Graph<?,E> graph, final RenderContext<?,E> renderContext, final Layout<?,E> layout )
	{
		return new Transformer<Context<Graph<?,?>,E>,Shape>()
		{
			public Shape transform( Context<Graph<?,?>,E> context )
			{
				// JUNG wraps the edge in a Context for shape lookups. The edge is unwrapped, and
				// the captured graph is used instead of the Context's graph.
				E edge = context.element;

				Shape shape = getStyle( edge ).getShape( new StyleContext<E>( graph, renderContext, layout, edge, false ) );

				return shape;
			}
		};
	}

	public Transformer<E,Stroke> getStrokeTransformer( final Graph<?,E> graph, final RenderContext<?,E> renderContext, final Layout<?,E> layout )
	{
		return new Transformer<E,Stroke>()
		{
			public Stroke transform( E edge )
			{
				return getStyle( edge ).getStroke( new StyleContext<E>( graph, renderContext, layout, edge, false ) );
			}
		};
	}

	public Transformer<E,String> getLabelTextTransformer( final Graph<?,E> graph, final RenderContext<?,E> renderContext, final Layout<?,E> layout )
	{
		return new Transformer<E,String>()
		{
			public String transform( E edge )
			{
				return getStyle( edge ).getLabelText( new StyleContext<E>( graph, renderContext, layout, edge, false ) );
			}
		};
	}

	/**
	 * Takes a Context like the shape transformer and returns whatever Number the style gives.
	 */
	public Transformer<Context<Graph<?,?>,E>,Number> getLabelClosenessTransformer( final Graph<?,E> graph, final RenderContext<?,E> renderContext, final Layout<?,E> layout )
	{
		return new Transformer<Context<Graph<?,?>,E>,Number>()
		{
			public Number transform( Context<Graph<?,?>,E> context )
			{
				E edge = context.element;

				Number u = getStyle( edge ).getLabelCloseness( new StyleContext<E>( graph, renderContext, layout, edge, false ) );

				return u;
			}
		};
	}

	/**
	 * Installed on the viewer rather than the render context, by the public installTransformers.
	 */
	public Transformer<E,String> getToolTipTextTransformer( final Graph<?,E> graph, final RenderContext<?,E> renderContext, final Layout<?,E> layout )
	{
		return new Transformer<E,String>()
		{
			public String transform( E edge )
			{
				return getStyle( edge ).getToolTipText( new StyleContext<E>( graph, renderContext, layout, edge, false ) );
			}
		};
	}

	/**
	 * Unlike every drawing attribute, the StyleContext here is built with its final flag true. The
	 * same holds for the popup component transformer.
	 */
	public Transformer<E,JComponent> getToolTipComponentTransformer( final Graph<?,E> graph, final RenderContext<?,E> renderContext, final Layout<?,E> layout )
	{
		return new Transformer<E,JComponent>()
		{
			public JComponent transform( E edge )
			{
				return getStyle( edge ).getToolTipComponent( new StyleContext<E>( graph, renderContext, layout, edge, true ) );
			}
		};
	}

	public Transformer<E,JComponent> getPopupComponentTransformer( final Graph<?,E> graph, final RenderContext<?,E> renderContext, final Layout<?,E> layout )
	{
		return new Transformer<E,JComponent>()
		{
			public JComponent transform( E edge )
			{
				return getStyle( edge ).getPopupComponent( new StyleContext<E>( graph, renderContext, layout, edge, true ) );
			}
		};
	}

	public Transformer<E,Paint> getArrowDrawPaintTransformer( final Graph<?,E> graph, final RenderContext<?,E> renderContext, final Layout<?,E> layout )
	{
		return new Transformer<E,Paint>()
		{
			public Paint transform( E edge )
			{
				return getStyle( edge ).getArrowDrawPaint( new StyleContext<E>( graph, renderContext, layout, edge, false ) );
			}
		};
	}

	public Transformer<E,Paint> getArrowFillPaintTransformer( final Graph<?,E> graph, final RenderContext<?,E> renderContext, final Layout<?,E> layout )
	{
		return new Transformer<E,Paint>()
		{
			public Paint transform( E edge )
			{
				return getStyle( edge ).getArrowFillPaint( new StyleContext<E>( graph, renderContext, layout, edge, false ) );
			}
		};
	}

	public Transformer<Context<Graph<?,?>,E>,Shape> getArrowShapeTransformer( final Graph<?,E> graph, final RenderContext<?,E> renderContext, final Layout<?,E> layout )
	{
		return new Transformer<Context<Graph<?,?>,E>,Shape>()
		{
			public Shape transform( Context<Graph<?,?>,E> context )
			{
				E edge = context.element;

				Shape shape = getStyle( edge ).getArrowShape( new StyleContext<E>( graph, renderContext, layout, edge, false ) );

				return shape;
			}
		};
	}

	public Transformer<E,Stroke> getArrowStrokeTransformer( final Graph<?,E> graph, final RenderContext<?,E> renderContext, final Layout<?,E> layout )
	{
		return new Transformer<E,Stroke>()
		{
			public Stroke transform( E edge )
			{
				return getStyle( edge ).getArrowStroke( new StyleContext<E>( graph, renderContext, layout, edge, false ) );
			}
		};
	}
}
