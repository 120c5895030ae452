package com.melritix.commons.jung.style;

import com.melritix.commons.jung.EnhancedRenderContext;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.picking.PickedState;

import net.jcip.annotations.Immutable;

import org.apache.commons.collections15.Transformer;

/**
 * The style context. Passed as an argument of style transformers' {@code transform()} methods.
 * Contains the current state of an associated element and provides access to an underlying graph,
 * its layout and render context.
 * <p>
 * This class is <i>immutable</i>.
 */
@Immutable
public final class StyleContext<E> {

    // fields
    // ======

    private final Graph<?, ?> graph;
    /**
     * Together with vertex, decides which picked state, highlighted state and data transformer the
     * accessors read.
     */
    private final RenderContext<?, ?> renderContext;
    private final Layout<?, ?> layout;
    /**
     * True selects the vertex picked state, highlighted state and data transformer; false selects
     * the edge ones. A wrong flag silently reads the other kind's state.
     */
    private final boolean vertex;
    private final E element;


    // constructors
    // ============

    /**
     * Constructs a new graph element style context with the specified underlying graph, render
     * context, layout, element, and indication of whether it's a vertex or an edge.
     *
     * @throws IllegalArgumentException if a required argument is {@code null}
     */
    public StyleContext(Graph<?, ?> graph, RenderContext<?, ?> renderContext, Layout<?, ?> layout, E element, boolean vertex) {
        // The four references are all checked before any field is set, so no instance exists with
        // a null component.
        if (graph == null) {
            throw new IllegalArgumentException("graph is null");
        }
        if (renderContext == null) {
            throw new IllegalArgumentException("renderContext is null");
        }
        if (layout == null) {
            throw new IllegalArgumentException("layout is null");
        }
        if (element == null) {
            throw new IllegalArgumentException("element is null");
        }
        this.graph = graph;
        this.renderContext = renderContext;
        this.layout = layout;
        this.element = element;
        this.vertex = vertex;
    }


    // underlying components
    // =====================

    /**
     * Returns a graph associated with a given element.
     */
    public Graph<?, ?> getGraph() {
        return graph;
    }

    /**
     * Returns a render context associated with a given element.
     */
    public RenderContext<?, ?> getRenderContext() {
        return renderContext;
    }

    /**
     * Returns a layout associated with a given element.
     */
    public Layout<?, ?> getLayout() {
        return layout;
    }


    // element
    // =======

    /**
     * Returns an element associated with the context.
     */
    public E getElement() {
        return element;
    }

    /**
     * Returns {@code true} if an element associated with the context is picked; {@code false}
     * otherwise.
     */
    public boolean isPicked() {
        // The state is read on each call rather than stored, so an immutable context still
        // reflects picks made after it was built.
        PickedState pickedState = vertex
            ? renderContext.getPickedVertexState()
            : renderContext.getPickedEdgeState();
        return pickedState.isPicked(element);
    }

    /**
     * Returns {@code true} if an element associated with the context is highlighted; {@code false}
     * otherwise. Always returns {@code false} if the render context is not an enhanced one.
     * 
     * @see EnhancedRenderContext
     */
    public boolean isHighlighted() {
        // Plain render contexts carry no highlight state, so they report false instead of failing.
        if (!(renderContext instanceof EnhancedRenderContext<?, ?>)) {
            return false;
        }
        EnhancedRenderContext<?, ?> enhancedContext = (EnhancedRenderContext<?, ?>)renderContext;
        PickedState highlightedState = vertex
            ? enhancedContext.getHighlightedVertexState()
            : enhancedContext.getHighlightedEdgeState();
        return highlightedState.isPicked(element);
    }

    /**
     * Returns the data attached to the element, or {@code null} if the render context is not an
     * enhanced one or has no data transformer.
     */
    @SuppressWarnings("unchecked")
    public Object getData() {
        if (renderContext instanceof EnhancedRenderContext<?, ?>) {
            if (vertex) {
                // The unchecked cast is erased, so a transformer built for another type fails with
                // ClassCastException inside transform, not here.
                Transformer<E, Object> transformer = (Transformer<E, Object>)((EnhancedRenderContext<?, ?>)renderContext).getVertexDataTransformer();
                return transformer != null ? transformer.transform(element) : null;
            } else {
                Transformer<E, Object> transformer = (Transformer<E, Object>)((EnhancedRenderContext<?, ?>)renderContext).getEdgeDataTransformer();
                return transformer != null ? transformer.transform(element) : null;
            }
        }
        return null;
    }

    /**
     * Returns the element data if it is of the given type; {@code null} otherwise.
     */
    @SuppressWarnings("unchecked")
    public <T> T getData(Class<T> type) {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        Object data = getData();
        // The test uses the runtime class, so subtypes match. For example, type Number with
        // Integer data returns the Integer, while type Integer with Long data returns null. A null
        // result does not tell "no data" apart from "wrong type".
        return data != null && type.isAssignableFrom(data.getClass()) ? (T)data : null;
    }


    // general vertex
    // ==============

    @SuppressWarnings("unchecked")
    public Object getVertexData(Object vertex) {
        // Looks up data for any vertex, such as a neighbour, through the vertex data transformer
        // whatever this context's own element or flag is.
        if (vertex == null) {
            throw new IllegalArgumentException("vertex is null");
        }
        if (renderContext instanceof EnhancedRenderContext<?, ?>) {
            Transformer<Object, Object> transformer = (Transformer<Object, Object>)((EnhancedRenderContext<?, ?>)renderContext).getVertexDataTransformer();
            return transformer != null ? transformer.transform(vertex) : null;
        } else {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getVertexData(Object vertex, Class<T> type) {
        if (vertex == null) {
            throw new IllegalArgumentException("vertex is null");
        }
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        Object data = getVertexData(vertex);
        return data != null && type.isAssignableFrom(data.getClass()) ? (T)data : null;
    }


    // general edge
    // ============

    @SuppressWarnings("unchecked")
    public Object getEdgeData(Object edge) {
        // Looks up data for any edge through the edge data transformer, independent of this
        // context's element or flag.
        if (edge == null) {
            throw new IllegalArgumentException("edge is null");
        }
        if (renderContext instanceof EnhancedRenderContext<?, ?>) {
            Transformer<Object, Object> transformer = (Transformer<Object, Object>)((EnhancedRenderContext<?, ?>)renderContext).getEdgeDataTransformer();
            return transformer != null ? transformer.transform(edge) : null;
        } else {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getEdgeData(Object edge, Class<T> type) {
        if (edge == null) {
            throw new IllegalArgumentException("edge is null");
        }
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        Object data = getEdgeData(edge);
        return data != null && type.isAssignableFrom(data.getClass()) ? (T)data : null;
    }
}
