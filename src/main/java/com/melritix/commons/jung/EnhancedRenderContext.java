/*
 * Extends JUNG's pluggable render context with four extra slots: transformers that map each vertex
 * or edge to an arbitrary data object, and picked-state objects for highlighted vertices and
 * edges, kept apart from the ordinary picked state. The slots are plain fields with no defaults,
 * so each getter returns null until its setter has run.
 */
package com.melritix.commons.jung;

import edu.uci.ics.jung.visualization.PluggableRenderContext2;
import edu.uci.ics.jung.visualization.picking.PickedState;

import javax.swing.JComponent;

import org.apache.commons.collections15.Transformer;

public class EnhancedRenderContext<V, E> extends PluggableRenderContext2<V, E> {

    private Transformer<V, Object> vertexDataTransformer;
    private Transformer<E, Object> edgeDataTransformer;
    private PickedState<V> highlightedVertexState;
    private PickedState<E> highlightedEdgeState;

    public Transformer<V, Object> getVertexDataTransformer() {
        return vertexDataTransformer;
    }

    public void setVertexDataTransformer(Transformer<V, Object> vertexDataTransformer) {
        this.vertexDataTransformer = vertexDataTransformer;
    }

    public Transformer<E, Object> getEdgeDataTransformer() {
        return edgeDataTransformer;
    }

    public void setEdgeDataTransformer(Transformer<E, Object> edgeDataTransformer) {
        this.edgeDataTransformer = edgeDataTransformer;
    }

    public void setHighlightedVertexState(PickedState<V> highlightedVertexState) {
        this.highlightedVertexState = highlightedVertexState;
    }

    public PickedState<V> getHighlightedVertexState() {
        return highlightedVertexState;
    }

    public void setHighlightedEdgeState(PickedState<E> highlightedEdgeState) {
        this.highlightedEdgeState = highlightedEdgeState;
    }

    public PickedState<E> getHighlightedEdgeState() {
        return highlightedEdgeState;
    }

    @Override
    public void setScreenDevice(JComponent screenDevice) {
        // The reference check stops the inherited rendererPane from being added again when the
        // same component is set twice. For a new component, Swing's add moves the pane away from
        // any previous parent.
        if (this.screenDevice != screenDevice) {
            this.screenDevice = screenDevice;
            screenDevice.add(rendererPane);
        }
    }
}
