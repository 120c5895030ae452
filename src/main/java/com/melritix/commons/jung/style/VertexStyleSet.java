/*
 * Turns a per-vertex style lookup into the separate per-property transformers and label renderers
 * that a JUNG viewer expects. Each getXxxTransformer method returns an anonymous Transformer that,
 * on every call, looks up the vertex's VertexStyle through getStyle. It then asks that style for
 * one property, passing a new StyleContext built from the captured graph, render context and
 * layout, with the vertex flag set to true. installTransformers registers the drawing, label-text
 * and tooltip transformers on a viewer, and installRenderers swaps in label renderers driven by
 * the label colour and position transformers. Both read the viewer's layout and graph once, so the
 * installed objects keep those instances even if the viewer's layout is later replaced.
 */
package com.melritix.commons.jung.style;

import com.melritix.commons.jung.GraphView;
import com.melritix.commons.jung.renderer.PositionTransformerVertexLabelRenderer;
import com.melritix.commons.jung.renderer.StyleTransformerVertexLabelRenderer;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.renderers.Renderer;
import edu.uci.ics.jung.visualization.renderers.VertexLabelRenderer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.apache.commons.collections15.Transformer;

public final class VertexStyleSet<V> {

    // fields
    // ======

    private final Transformer<V, VertexStyle<V>> vertexToStyleTransformer;


    // constructors
    // ============

    public VertexStyleSet(Transformer<V, VertexStyle<V>> vertexToStyleTransformer) {
        // The style transformer is consulted lazily on each property request, so it must accept
        // every vertex the viewer renders; if it returns null, the returned transformers fail with
        // a NullPointerException when they dereference the style.
        if (vertexToStyleTransformer == null) {
            throw new IllegalArgumentException("vertexToStyleTransformer is null");
        }
        this.vertexToStyleTransformer = vertexToStyleTransformer;
    }


    // installation
    // ============

    /**
     * Replaces the vertex transformers of a {@link edu.uci.ics.jung.visualization.VisualizationViewer}
     * with styled ones, including the tooltip and popup component transformers of a {@link GraphView}.
     * 
     * @param view
     *        The view to be styled.
     */
    public void installTransformers(VisualizationViewer<V, ?> view) {
        if (view == null) {
            throw new IllegalArgumentException("view is null");
        }
        // The graph is taken from the viewer's current layout, so graph and layout describe the
        // same layout instance at install time.
        Graph<V, ?> graph = view.getGraphLayout().getGraph();
        RenderContext<V, ?> renderContext = view.getRenderContext();
        Layout<V, ?> layout = view.getGraphLayout();
        installTransformers(graph, renderContext, layout);
        // The text tooltip transformer belongs to the viewer itself, not to the render context, so
        // it is set here rather than in the private overload.
        view.setVertexToolTipTransformer(getToolTipTextTransformer(graph, renderContext, layout));
        // Only a GraphView has hooks for tooltip and popup components; a plain VisualizationViewer
        // gets text tooltips only, and the style's component methods are never called for it.
        if (view instanceof GraphView) {
            ((GraphView)view).setVertexToolTipComponentTransformer(
                getToolTipComponentTransformer(graph, renderContext, layout));
            ((GraphView)view).setVertexPopupComponentTransformer(
                getPopupComponentTransformer(graph, renderContext, layout));
        }
    }

    @SuppressWarnings("deprecation")
    public <E> void installRenderers(VisualizationViewer<V, ?> view) {
        if (view == null) {
            throw new IllegalArgumentException("view is null");
        }
        RenderContext<V, ?> renderContext = view.getRenderContext();
        Graph<V, ?> graph = view.getGraphLayout().getGraph();
        Renderer<V, ?> renderer = view.getRenderer();
        Layout<V, ?> layout = view.getGraphLayout();
        // Label colours go to the render context's VertexLabelRenderer, which draws the label,
        // while the position goes to the renderer's VertexLabel; both slots must be replaced for
        // the style to control colour and placement. Label text itself is installed by
        // installTransformers, not here.
        VertexLabelRenderer vertexLabelRenderer1 = new StyleTransformerVertexLabelRenderer<V>(
            getLabelForegroundColorTransformer(graph, renderContext, layout),
            getLabelBackgroundColorTransformer(graph, renderContext, layout),
            getLabelShadowColorTransformer(graph, renderContext, layout));
        Renderer.VertexLabel vertexLabelRenderer2 = new PositionTransformerVertexLabelRenderer<V>(
            getPositionTransformer(graph, renderContext, layout));
        renderContext.setVertexLabelRenderer(vertexLabelRenderer1);
        renderer.setVertexLabelRenderer(vertexLabelRenderer2);
    }

    /**
     * Only graph and renderContext are checked here; a null layout is not rejected until the first
     * transform call, when the StyleContext constructor throws IllegalArgumentException.
     */
    private void installTransformers(Graph<V, ?> graph, RenderContext<V, ?> renderContext, Layout<V, ?> layout) {
        if (graph == null) {
            throw new IllegalArgumentException("graph is null");
        }
        if (renderContext == null) {
            throw new IllegalArgumentException("renderContext is null");
        }
        // Each setter replaces the transformer already present on the render context, so any
        // earlier custom transformer for these seven properties is discarded.
        renderContext.setVertexDrawPaintTransformer(getDrawPaintTransformer(graph, renderContext, layout));
        renderContext.setVertexFillPaintTransformer(getFillPaintTransformer(graph, renderContext, layout));
        renderContext.setVertexFontTransformer(getFontTransformer(graph, renderContext, layout));
        renderContext.setVertexIconTransformer(getIconTransformer(graph, renderContext, layout));
        renderContext.setVertexShapeTransformer(getShapeTransformer(graph, renderContext, layout));
        renderContext.setVertexStrokeTransformer(getStrokeTransformer(graph, renderContext, layout));
        renderContext.setVertexLabelTransformer(getLabelTextTransformer(graph, renderContext, layout));
    }


    // helpers
    // =======

    private VertexStyle<V> getStyle(V vertex) {
        // A null vertex is rejected before the lookup, so the style transformer never sees null;
        // the StyleContext constructor would reject it as well, but only after the lookup had run.
        if (vertex == null) {
            throw new IllegalArgumentException("vertex is null");
        }
        return vertexToStyleTransformer.transform(vertex);
    }


    // renderers and transformers
    // ==========================

    public Transformer<V, Paint> getDrawPaintTransformer(final Graph<V, ?> graph, final RenderContext<V, ?> renderContext, final Layout<V, ?> layout) {
        return new Transformer<V, Paint>() {

            @Override
            public Paint transform(V vertex) {
                // Each call performs one style lookup and allocates one context, so one call each
                // to the draw paint, fill paint, shape and stroke transformers for the same vertex
                // runs four lookups and builds four contexts; a costly style transformer pays that
                // cost per property.
                return getStyle(vertex).getDrawPaint(new StyleContext<V>(graph, renderContext, layout, vertex, true));
            }
        };
    }

    public Transformer<V, Paint> getFillPaintTransformer(final Graph<V, ?> graph, final RenderContext<V, ?> renderContext, final Layout<V, ?> layout) {
        return new Transformer<V, Paint>() {

            @Override
            public Paint transform(V vertex) {
                // The fill and draw paints are looked up separately, so a style can return
                // different paints for the interior and the outline of the same vertex.
                return getStyle(vertex).getFillPaint(new StyleContext<V>(graph, renderContext, layout, vertex, true));
            }
        };
    }

    public Transformer<V, Font> getFontTransformer(final Graph<V, ?> graph, final RenderContext<V, ?> renderContext, final Layout<V, ?> layout) {
        return new Transformer<V, Font>() {

            @Override
            public Font transform(V vertex) {
                return getStyle(vertex).getFont(new StyleContext<V>(graph, renderContext, layout, vertex, true));
            }
        };
    }

    public Transformer<V, Icon> getIconTransformer(final Graph<V, ?> graph, final RenderContext<V, ?> renderContext, final Layout<V, ?> layout) {
        return new Transformer<V, Icon>() {

            @Override
            public Icon transform(V vertex) {
                return getStyle(vertex).getIcon(new StyleContext<V>(graph, renderContext, layout, vertex, true));
            }
        };
    }

    public Transformer<V, Shape> getShapeTransformer(final Graph<V, ?> graph, final RenderContext<V, ?> renderContext, final Layout<V, ?> layout) {
        return new Transformer<V, Shape>() {

            @Override
            public Shape transform(V vertex) {
                return getStyle(vertex).getShape(new StyleContext<V>(graph, renderContext, layout, vertex, true));
            }
        };
    }

    public Transformer<V, Stroke> getStrokeTransformer(final Graph<V, ?> graph, final RenderContext<V, ?> renderContext, final Layout<V, ?> layout) {
        return new Transformer<V, Stroke>() {

            @Override
            public Stroke transform(V vertex) {
                return getStyle(vertex).getStroke(new StyleContext<V>(graph, renderContext, layout, vertex, true));
            }
        };
    }


    // label, tooltip & popup menu
    // ===========================

    public Transformer<V, String> getLabelTextTransformer(final Graph<V, ?> graph, final RenderContext<V, ?> renderContext, final Layout<V, ?> layout) {
        return new Transformer<V, String>() {

            @Override
            public String transform(V vertex) {
                // The label text comes from the style like every other property; the style can use
                // the context, for example isPicked or getData, to vary the text per vertex.
                return getStyle(vertex).getLabelText(new StyleContext<V>(graph, renderContext, layout, vertex, true));
            }
        };
    }

    public Transformer<V, Color> getLabelForegroundColorTransformer(final Graph<V, ?> graph, final RenderContext<V, ?> renderContext, final Layout<V, ?> layout) {
        return new Transformer<V, Color>() {

            @Override
            public Color transform(V vertex) {
                // The three label colour transformers are only used through the renderer installed
                // by installRenderers, so they take effect only after that method has run.
                return getStyle(vertex).getLabelForegroundColor(new StyleContext<V>(graph, renderContext, layout, vertex, true));
            }
        };
    }

    public Transformer<V, Color> getLabelBackgroundColorTransformer(final Graph<V, ?> graph, final RenderContext<V, ?> renderContext, final Layout<V, ?> layout) {
        return new Transformer<V, Color>() {

            @Override
            public Color transform(V vertex) {
                return getStyle(vertex).getLabelBackgroundColor(new StyleContext<V>(graph, renderContext, layout, vertex, true));
            }
        };
    }

    public Transformer<V, Color> getLabelShadowColorTransformer(final Graph<V, ?> graph, final RenderContext<V, ?> renderContext, final Layout<V, ?> layout) {
        return new Transformer<V, Color>() {

            @Override
            public Color transform(V vertex) {
                return getStyle(vertex).getLabelShadowColor(new StyleContext<V>(graph, renderContext, layout, vertex, true));
            }
        };
    }

    public Transformer<V, String> getToolTipTextTransformer(final Graph<V, ?> graph, final RenderContext<V, ?> renderContext, final Layout<V, ?> layout) {
        return new Transformer<V, String>() {

            @Override
            public String transform(V vertex) {
                // Installed on the viewer by installTransformers, so tooltip text is resolved
                // through the same style lookup as drawing.
                return getStyle(vertex).getToolTipText(new StyleContext<V>(graph, renderContext, layout, vertex, true));
            }
        };
    }

    public Transformer<V, JComponent> getToolTipComponentTransformer(final Graph<V, ?> graph, final RenderContext<V, ?> renderContext, final Layout<V, ?> layout) {
        return new Transformer<V, JComponent>() {

            @Override
            public JComponent transform(V vertex) {
                // Whether a new component is built on each request is up to the style; this
                // transformer passes through whatever it returns, including null.
                return getStyle(vertex).getToolTipComponent(new StyleContext<V>(graph, renderContext, layout, vertex, true));
            }
        };
    }

    public Transformer<V, JComponent> getPopupComponentTransformer(final Graph<V, ?> graph, final RenderContext<V, ?> renderContext, final Layout<V, ?> layout) {
        return new Transformer<V, JComponent>() {

            @Override
            public JComponent transform(V vertex) {
                // Installed only when the viewer is a GraphView; the returned component is passed
                // through unchanged.
                return getStyle(vertex).getPopupComponent(new StyleContext<V>(graph, renderContext, layout, vertex, true));
            }
        };
    }

    public Transformer<V, Renderer.VertexLabel.Position> getPositionTransformer(final Graph<V, ?> graph, final RenderContext<V, ?> renderContext, final Layout<V, ?> layout) {
        return new Transformer<V, Renderer.VertexLabel.Position>() {

            @Override
            public Renderer.VertexLabel.Position transform(V vertex) {
                // Feeds the position-based label renderer set in installRenderers, so each vertex
                // can place its label independently, for example one above and another at the
                // centre.
                return getStyle(vertex).getPosition(new StyleContext<V>(graph, renderContext, layout, vertex, true));
            }
        };
    }
}
