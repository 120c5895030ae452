/*
 * Adapts a per-vertex style lookup into the transformers the Visio render context reads. The
 * constructor takes a transformer that picks a VisioVertexStyle for each vertex;
 * installTransformers takes graph and layout from a visualization viewer and stores eight
 * transformers in the render context. Each transformer, when called, looks up the vertex's style
 * afresh and asks it for one attribute through a new VisioStyleContext carrying the graph, render
 * context, layout and vertex captured at install time.
 */
package com.melritix.lanet.client.core.topology.visio;

import com.aspose.diagram.Char;
import com.aspose.diagram.FormatTxt;
import com.aspose.diagram.Prop;
import com.aspose.diagram.Shape;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.renderers.Renderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.Collection;

import org.apache.commons.collections15.Transformer;

public final class VisioVertexStyleSet<V> {

    /**
     * Sole source of styles; every transformer below reaches it through getStyle, and it is never
     * null.
     */
    private final Transformer<V, VisioVertexStyle<V>> vertexToStyleTransformer;

    /**
     * Fails at construction on a null style transformer instead of on the first transform call.
     */
    public VisioVertexStyleSet(Transformer<V, VisioVertexStyle<V>> vertexToStyleTransformer) {
        if (vertexToStyleTransformer == null) {
            throw new IllegalArgumentException("vertexToStyleTransformer is null");
        }
        this.vertexToStyleTransformer = vertexToStyleTransformer;
    }

    /**
     * A null view is rejected here and a null render context in the private overload. Install once
     * the viewer's layout is set, because the transformers keep the layout object read here and do
     * not see a layout later given to the viewer.
     */
    public void installTransformers(VisualizationViewer<V, ?> view,
                                    VisioRenderContext<V, ?> renderContext) {

        if (view == null) {
            throw new IllegalArgumentException("view is null");
        }

        Graph<V, ?> graph = view.getGraphLayout().getGraph();
        Layout<V, ?> layout = view.getGraphLayout();

        installTransformers(graph, renderContext, layout);
    }

    /**
     * Graph and render context are checked, but the layout is passed as is into every style
     * context.
     */
    private void installTransformers(Graph<V, ?> graph,
                                     VisioRenderContext<V, ?> renderContext,
                                     Layout<V, ?> layout) {
        if (graph == null) {
            throw new IllegalArgumentException("graph is null");
        }
        if (renderContext == null) {
            throw new IllegalArgumentException("renderContext is null");
        }

        // Each of the eight setters receives a new transformer closed over this graph, render
        // context and layout.
        renderContext.setVertexDrawColorTransformer(
                getDrawPaintTransformer(graph, renderContext, layout));
        renderContext.setVertexFillPaintTransformer(
                getFillPaintTransformer(graph, renderContext, layout));
        renderContext.setVertexStrokeTransformer(
                getStrokeTransformer(graph, renderContext, layout));
        renderContext.setVertexLabelTransformer(
                getLabelTextTransformer(graph, renderContext, layout));
        renderContext.setVertexLabelFormatTransformer(
                getLabelFormatTransformer(graph, renderContext, layout));
        renderContext.setVertexPropertiesTransformer(
                getPropertiesTransformer(graph, renderContext, layout));
        renderContext.setVertexVisioMasterTransformer(
                getVertexVisioMasterTransformer(graph, renderContext, layout));
        renderContext.setVertexVisioShapeTransformer(
                getVertexVisioShapeTransformer(graph, renderContext, layout));
    }

    /**
     * Looked up on every transform call and not cached, so a style transformer that changes its
     * answer affects later rendering; a null vertex makes every transformer built here throw
     * IllegalArgumentException.
     */
    private VisioVertexStyle<V> getStyle(V vertex) {
        if (vertex == null) {
            throw new IllegalArgumentException("vertex is null");
        }
        return vertexToStyleTransformer.transform(vertex);
    }

    /**
     * The shape returned here is what VisioVertexRenderer styles and adds; a null result makes it
     * skip the vertex.
     */
    public Transformer<V, Shape> getVertexVisioShapeTransformer(final Graph<V, ?> graph,
                                                                final VisioRenderContext<V, ?> renderContext,
                                                                final Layout<V, ?> layout) {
        return new Transformer<V, Shape>() {
            public Shape transform(V vertex) {
                return getStyle(vertex).getVisioShape(
                        new VisioStyleContext<V>(graph, renderContext, layout, vertex, true));
            }
        };
    }

    /**
     * Supplies the master name VisioVertexRenderer passes to addShape; a null name is logged and
     * the vertex is skipped.
     */
    public Transformer<V, String> getVertexVisioMasterTransformer(final Graph<V, ?> graph,
                                                                  final VisioRenderContext<V, ?> renderContext,
                                                                  final Layout<V, ?> layout) {
        return new Transformer<V, String>() {
            public String transform(V vertex) {
                return getStyle(vertex).getVisioMaster(
                        new VisioStyleContext<V>(graph, renderContext, layout, vertex, true));
            }
        };
    }

    /**
     * Draw colour becomes the shape's line colour in VisioVertexRenderer.
     */
    public Transformer<V, Color> getDrawPaintTransformer(final Graph<V, ?> graph,
                                                         final VisioRenderContext<V, ?> renderContext,
                                                         final Layout<V, ?> layout) {
        return new Transformer<V, Color>() {
            public Color transform(V vertex) {
                return getStyle(vertex).getDrawColor(
                        new VisioStyleContext<V>(graph, renderContext, layout, vertex, true));
            }
        };
    }

    public Transformer<V, Color> getFillPaintTransformer(final Graph<V, ?> graph,
                                                         final VisioRenderContext<V, ?> renderContext,
                                                         final Layout<V, ?> layout) {
        return new Transformer<V, Color>() {
            public Color transform(V vertex) {
                return getStyle(vertex).getFillColor(
                        new VisioStyleContext<V>(graph, renderContext, layout, vertex, true));
            }
        };
    }

    /**
     * Same lookup as getLabelFormatTransformer below, through the style's getLabelFormat.
     */
    public Transformer<V, Collection<Char>> getFontTransformer(final Graph<V, ?> graph,
                                                         final VisioRenderContext<V, ?> renderContext,
                                                         final Layout<V, ?> layout) {
        return new Transformer<V, Collection<Char>>() {
            public Collection<Char> transform(V vertex) {
                return getStyle(vertex).getLabelFormat(
                        new VisioStyleContext<V>(graph, renderContext, layout, vertex, true));
            }
        };
    }

    /**
     * A null stroke leaves the line colour unset even when a draw colour exists.
     */
    public Transformer<V, BasicStroke> getStrokeTransformer(final Graph<V, ?> graph,
                                                         final VisioRenderContext<V, ?> renderContext,
                                                         final Layout<V, ?> layout) {
        return new Transformer<V, BasicStroke>() {
            public BasicStroke transform(V vertex) {
                return getStyle(vertex).getStroke(
                        new VisioStyleContext<V>(graph, renderContext, layout, vertex, true));
            }
        };
    }

    public Transformer<V, Collection<FormatTxt>> getLabelTextTransformer(final Graph<V, ?> graph,
                                                             final VisioRenderContext<V, ?> renderContext,
                                                             final Layout<V, ?> layout) {
        return new Transformer<V, Collection<FormatTxt>>() {
            public Collection<FormatTxt> transform(V vertex) {
                return getStyle(vertex).getLabelText(
                        new VisioStyleContext<V>(graph, renderContext, layout, vertex, true));
            }
        };
    }

    /**
     * Character formats for the label; the style is consulted per vertex on each call, so formats
     * may differ between vertices.
     */
    public Transformer<V, Collection<Char>> getLabelFormatTransformer(final Graph<V, ?> graph,
                                                             final VisioRenderContext<V, ?> renderContext,
                                                             final Layout<V, ?> layout) {
        return new Transformer<V, Collection<Char>>() {
            public Collection<Char> transform(V vertex) {
                return getStyle(vertex).getLabelFormat(
                        new VisioStyleContext<V>(graph, renderContext, layout, vertex, true));
            }
        };
    }

    /**
     * Properties the style returns are appended to the shape's PropCollection by the vertex
     * renderer; a null collection adds none.
     */
    public Transformer<V, Collection<Prop>> getPropertiesTransformer(final Graph<V, ?> graph,
                                                                    final VisioRenderContext<V, ?> renderContext,
                                                                    final Layout<V, ?> layout) {
        return new Transformer<V, Collection<Prop>>() {
            public Collection<Prop> transform(V vertex) {
                return getStyle(vertex).getProperties(
                        new VisioStyleContext<V>(graph, renderContext, layout, vertex, true));
            }
        };
    }

    /**
     * Yields JUNG's Renderer.VertexLabel.Position, a type separate from the Position of
     * VisioRenderer.VertexLabelRenderer.
     */
    public Transformer<V, Renderer.VertexLabel.Position> getPositionTransformer(final Graph<V, ?> graph,
                                                              final VisioRenderContext<V, ?> renderContext,
                                                              final Layout<V, ?> layout) {
        return new Transformer<V, Renderer.VertexLabel.Position>() {
            public Renderer.VertexLabel.Position transform(V vertex) {
                return getStyle(vertex).getPosition(
                        new VisioStyleContext<V>(graph, renderContext, layout, vertex, true));
            }
        };
    }
}
