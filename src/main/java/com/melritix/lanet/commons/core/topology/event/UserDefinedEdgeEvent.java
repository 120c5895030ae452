/*
 * Describes the addition or removal of a single user-defined edge, carrying the object that raised
 * it, the change kind and the edge spec. The edge, its two end vertices and its JUNG edge type are
 * all read through that spec by delegating accessors, so the spec is the only source of those
 * values. A null value for any constructor argument is rejected with IllegalArgumentException.
 */
package com.melritix.lanet.commons.core.topology.event;

import com.melritix.commons.jung.graph.EdgeSpec;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;

import edu.uci.ics.jung.graph.util.EdgeType;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public class UserDefinedEdgeEvent implements Serializable {
    private final Object source;
    private final Type type;
    private final EdgeSpec<Object, UserDefinedEdge> edgeSpec;

    public UserDefinedEdgeEvent(Object source, Type type, EdgeSpec<Object, UserDefinedEdge> edgeSpec) {
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        if (edgeSpec == null) {
            throw new IllegalArgumentException("edgeSpec is null");
        }

        this.source = source;
        this.type = type;
        this.edgeSpec = edgeSpec;
    }

    public Object getSource() {
        return source;
    }

    public Type getType() {
        return type;
    }

    public EdgeSpec<Object, UserDefinedEdge> getEdgeSpec() {
        return edgeSpec;
    }

    /**
     * These accessors dereference the spec directly; the constructor's null check is what keeps
     * them from throwing.
     */
    public UserDefinedEdge getUserDefinedEdge() {
        return edgeSpec.getEdge();
    }

    public Object getFromVertex() {
        return edgeSpec.getFromVertex();
    }

    public Object getToVertex() {
        return edgeSpec.getToVertex();
    }

    public EdgeType getEdgeType() {
        return edgeSpec.getEdgeType();
    }

    public enum Type {
        USER_DEFINED_EDGE_ADDED,
        USER_DEFINED_EDGE_REMOVED
    }
}
