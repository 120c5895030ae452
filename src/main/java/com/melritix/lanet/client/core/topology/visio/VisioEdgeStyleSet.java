package com.melritix.lanet.client.core.topology.visio;

import com.aspose.diagram.Char;
import com.aspose.diagram.FormatTxt;
import com.aspose.diagram.Shape;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.Context;
import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.Collection;

import org.apache.commons.collections15.Transformer;

/**
 * Ensemble de style appliqué à des edge d'un graphe.
 * @param <E> Edge de graphe
 */
public final class VisioEdgeStyleSet<E> {

    /**
     * Looked up again on every transform call and never cached, so a style that depends on the
     * edge's current state is re-evaluated at each render.
     */
    private final Transformer<E, VisioEdgeStyle<E>> edgeToStyleTransformer;

    /**
     * Constructeur de la classe
     * @param edgeToStyleTransformer Tranformation de l'edge en style
     */
    public VisioEdgeStyleSet(final Transformer<E, VisioEdgeStyle<E>> edgeToStyleTransformer) {
        // Rejected here so that getStyle never has to guard against a missing transformer later.
        if (edgeToStyleTransformer == null) {
            throw new IllegalArgumentException("edgeToStyleTransformer is null");
        }
        this.edgeToStyleTransformer = edgeToStyleTransformer;
    }

    /**
     * Installe toutes les edgeTransformer du RenderContext de la VisualizationViewer fournie.
     * @param view Vue de visualisation
     * @param visioRenderContext Render context dans lequel installer les transformers.
     */
    public void installTransformers(final VisualizationViewer<?, E> view, final VisioRenderContext<?, E> visioRenderContext) {
        // Checked before the view is dereferenced. The render context is checked in the private
        // overload instead.
        if (view == null) {
            throw new IllegalArgumentException("view is null");
        }
        // Graph and layout both come from the same layout, so the graph passed to styles is always
        // the one that layout positions.
        final Graph<?, E> graph= view.getGraphLayout().getGraph();
        final Layout<?,E> layout = view.getGraphLayout();
        installTransformers(graph, visioRenderContext,layout);
    }

    /**
     * Installe tous les edgeTransformer dans le RenderContext fourni.
     * @param graph Graphe
     * @param visioRenderContext Contexte du rendu.
     * @param layout Layout du graphe
     */
    private void installTransformers(final Graph<?, E> graph, final VisioRenderContext visioRenderContext, final Layout<?,E>layout) {
        // Checked before any transformer is built, so a missing context fails before anything is
        // installed.
        if (visioRenderContext == null) {
            throw new IllegalArgumentException("visioRenderContext is null");
        }
        // Each installed transformer captures this graph, context and layout as they are now. A
        // later change of the view's layout is not seen until the transformers are installed
        // again.
        visioRenderContext.setEdgeDrawColorTransformer(getDrawColorTransformer(graph, visioRenderContext,layout));
        visioRenderContext.setEdgeFillColorTransformer(getFillColorTransformer(graph, visioRenderContext,layout));
        visioRenderContext.setEdgeLabelFormatTransformer(getLabelFormatTransformer(graph, visioRenderContext,layout));
        visioRenderContext.setEdgeShapeTransformer(getShapeTransformer(graph, visioRenderContext,layout));
        visioRenderContext.setEdgeMasterTransformer(getMasterTransformer(graph, visioRenderContext,layout));
        visioRenderContext.setEdgeStrokeTransformer(getStrokeTransformer(graph, visioRenderContext,layout));
        visioRenderContext.setEdgeLabelTransformer(getLabelTextTransformer(graph, visioRenderContext,layout));
        visioRenderContext.setEdgeLabelClosenessTransformer(getLabelClosenessTransformer(graph, visioRenderContext,layout));
        visioRenderContext.setEdgeArrowShapeTransformer(getArrowShapeTransformer(graph, visioRenderContext,layout));
        visioRenderContext.setEdgeArrowSizeTransformer(getArrowSizeTransformer(graph, visioRenderContext,layout));
    }

    /**
     * Retourne le style à appliquer au edge.
     * @param edge Edge demandant un style
     * @return le style à appliquer au edge
     */
    private VisioEdgeStyle<E> getStyle(final E edge) {
        // Every transformer below goes through here, so a null edge handed to any of them raises
        // IllegalArgumentException instead of reaching a style.
        if (edge == null) {
            throw new IllegalArgumentException("edge is null");
        }
        // The style returned is used without a check; a transformer mapping an edge to null makes
        // the calling transform throw NullPointerException.
        return edgeToStyleTransformer.transform(edge);
    }

    /**
     * Retourne la tranformation de la couleur de l'edge
     *
     * @param graph Graphe auquel appartient le edge
     * @param VisioRenderContext Contexte du rendu effectué.
     * @param layout Layout du graphe
     * @return la transformation de la couleur de l'edge
     */
    public Transformer<E, Color> getDrawColorTransformer(final Graph<?, E> graph, final VisioRenderContext<?, E> VisioRenderContext, final Layout<?,E> layout) {
        return new Transformer<E, Color>() {
            @Override
            public Color transform(final E edge) {
                // A new VisioStyleContext is built on each call, so nothing is shared between
                // calls. In this class the last argument is always false. A null colour from the
                // style is returned as is.
                return getStyle(edge).getDrawColor(new VisioStyleContext<E>(graph, VisioRenderContext, layout, edge, false));
            }
        };
    }

    /**
     * Retourne la tranformation de la couleur du fond de l'edge
     *
     * @param graph Graphe auquel appartient le edge
     * @param VisioRenderContext Contexte du rendu effectué.
     * @param layout Layout du graphe
     * @return la transformation de la couleur du fond de l'edge
     */
    public Transformer<E, Color> getFillColorTransformer(final Graph<?, E> graph, final VisioRenderContext<?, E> VisioRenderContext, final Layout<?,E> layout) {
        return new Transformer<E, Color>() {
            @Override
            public Color transform(final E edge) {
                return getStyle(edge).getFillColor(new VisioStyleContext<E>(graph, VisioRenderContext, layout, edge, false));
            }
        };
    }

    /**
     * Retourne le formatage du label de l'edge
     * @param graph Graphe auquel appartient le edge
     * @param visioRenderContext Contexte du rendu effectué.
     * @param layout Layout du graphe
     * @return le formatage du label de l'edge
     */
    public Transformer<E, Collection<Char>> getLabelFormatTransformer(final Graph<?, E> graph, final VisioRenderContext<?, E> visioRenderContext, final Layout<?,E> layout){
        return new Transformer<E, Collection<Char>>() {
            @Override
            public Collection<Char> transform(final E edge) {
                return getStyle(edge).getLabelFormat(new VisioStyleContext<E>(graph, visioRenderContext, layout, edge, false));
            }
        };
    }

    /**
     * Retourne la transformation de la forme à utiliser pour l'edge
     *
     * @param graph Graphe auquel appartient le edge
     * @param visioRenderContext Contexte du rendu effectué.
     * @param layout Layout du graphe
     * @return la transformation de la forme à utiliser pour l'edge
     */
    public Transformer<Context<Graph<?, E>, E>, Shape> getShapeTransformer(final Graph<?, E> graph, final VisioRenderContext<?, E> visioRenderContext, final Layout<?,E> layout) {
        return new Transformer<Context<Graph<?, E>, E>, Shape>() {
            @Override
            public Shape transform(final Context<Graph<?, E>, E> context) {
                // Only the element of the JUNG Context is read. The graph carried by that Context
                // is ignored in favour of the graph captured at install time.
                final E edge = context.element;
                return getStyle(edge).getVisioShape(new VisioStyleContext<E>(graph, visioRenderContext,layout, edge, false));
            }
        };
    }

    /**
     * Retourne la transformation du master de l'edge
     *
     * @param graph Graphe auquel appartient le edge
     * @param visioRenderContext Contexte du rendu effectué.
     * @param layout Layout du graphe
     * @return la transformation du master de l'edge
     */
    public Transformer<Context<Graph<?, E>, E>, String> getMasterTransformer(final Graph<?, E> graph, final VisioRenderContext<?, E> visioRenderContext, final Layout<?,E> layout) {
        return new Transformer<Context<Graph<?, E>, E>, String>() {
            @Override
            public String transform(final Context<Graph<?, E>, E> context) {
                final E edge = context.element;
                // The master name is passed through unchanged, including null.
                return getStyle(edge).getVisioMaster(new VisioStyleContext<E>(graph, visioRenderContext,layout, edge, false));
            }
        };
    }

    /**
     * Retourne la transformation du BasicStroke à utiliser pour tracer la ligne de l'edge
     *
     * @param graph Graphe auquel appartient le edge
     * @param visioRenderContext Contexte du rendu effectué.
     * @param layout Layout du graphe
     * @return la transformation du BasicStroke à utiliser pour tracer la ligne de l'edge
     */
    public Transformer<E, BasicStroke> getStrokeTransformer(final Graph<?, E> graph, final VisioRenderContext<?, E> visioRenderContext, final Layout<?,E> layout) {
        return new Transformer<E, BasicStroke>() {
            @Override
            public BasicStroke transform(final E edge) {
                return getStyle(edge).getStroke(new VisioStyleContext<E>(graph, visioRenderContext, layout, edge, false));
            }
        };
    }

    /**
     * Retourne le label à afficher
     * @param graph Graphe auquel appartient le edge
     * @param visioRenderContext Contexte du rendu effectué.
     * @param layout Layout du graphe
     * @return le label à afficher
     */
    public Transformer<E, Collection<FormatTxt>> getLabelTextTransformer(final Graph<?, E> graph, final VisioRenderContext<?, E> visioRenderContext, final Layout<?,E> layout) {
        return new Transformer<E, Collection<FormatTxt>>() {
            @Override
            public Collection<FormatTxt> transform(final E edge) {
                return getStyle(edge).getLabelText(new VisioStyleContext<E>(graph, visioRenderContext,layout, edge, false));
            }
        };
    }

    /**
     * Retourne la distance du label
     * @param graph Graphe auquel appartient le edge
     * @param visioRenderContext Contexte du rendu effectué.
     * @param layout Layout du graphe
     * @return la distance du label
     */
    public Transformer<Context<Graph<?, ?>, E>, Number> getLabelClosenessTransformer(final Graph<?, E> graph, final VisioRenderContext<?, E> visioRenderContext, final Layout<?,E> layout) {
        // Keyed by a Context whose graph type is fully wildcarded, unlike the shape, master and
        // arrow shape transformers. As there, only the element is used.
        return new Transformer<Context<Graph<?, ?>, E>, Number>() {
            @Override
            public Number transform(final Context<Graph<?, ?>, E> context) {
                final E edge = context.element;
                return getStyle(edge).getLabelCloseness(new VisioStyleContext<E>(graph, visioRenderContext,layout, edge, false));
            }
        };
    }

    /**
     * Retourne la transformation du type de flèche à utiliser
     *
     * @param graph Graphe auquel appartient le edge
     * @param visioRenderContext Contexte du rendu effectué.
     * @param layout Layout du graphe
     * @return la transformation du type de flèche à utiliser
     */
    public Transformer<Context<Graph<?, E>, E>, Integer> getArrowShapeTransformer(final Graph<?, E> graph, final VisioRenderContext<?, E> visioRenderContext, final Layout<?,E> layout) {
        return new Transformer<Context<Graph<?, E>, E>, Integer>() {
            @Override
            public Integer transform(final Context<Graph<?, E>, E> context) {
                final E edge = context.element;
                return getStyle(edge).getArrowShape(new VisioStyleContext<E>(graph, visioRenderContext,layout, edge, false));
            }
        };
    }

    /**
     * Retourne la transformation de la taille de la flèche
     *
     * @param graph Graphe auquel appartient le edge
     * @param visioRenderContext Contexte du rendu effectué.
     * @param layout Layout du graphe
     * @return la transformation de la taille de la flèche
     */
    public Transformer<E, Integer> getArrowSizeTransformer(final Graph<?, E> graph, final VisioRenderContext<?, E> visioRenderContext, final Layout<?,E> layout) {
        return new Transformer<E, Integer>() {
            @Override
            public Integer transform(final E edge) {
                // The size is returned as an Integer, so a style may return null and it is passed
                // through without a default.
                return getStyle(edge).getArrowSize(new VisioStyleContext<E>(graph, visioRenderContext,layout, edge, false));
            }
        };
    }

}
