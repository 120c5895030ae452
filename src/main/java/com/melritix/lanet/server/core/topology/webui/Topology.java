/*
 * Holds the nodes and edges of one topology as two immutable sets built through Builder, which
 * keys nodes by their string id and edges by their UUID. Adding a second element with an id
 * already present replaces the first, so each id appears at most once. build() hands the current
 * map values to the private constructor, which turns them into immutable sets.
 */
package com.melritix.lanet.server.core.topology.webui;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.jcip.annotations.Immutable;

import static com.melritix.commons.util.ValidationUtils.checkNull;

/**
 * A generic topology. Contains display info for each node, and for each edge.
 */
@Immutable
public final class Topology {

    public static Builder builder() {
        return new Builder();
    }

    private final ImmutableSet<TopologyNode> nodes;
    private final ImmutableSet<TopologyEdge> edges;

    private Topology(Collection<TopologyNode> nodes, Collection<TopologyEdge> edges) {
        checkNull(nodes);
        checkNull(edges);

        this.nodes = CollectionUtils.toImmutableSet(nodes);
        this.edges = CollectionUtils.toImmutableSet(edges);
    }

    /**
     * The collection of nodes.
     *
     * @return the nodes.
     */
    public ImmutableSet<TopologyNode> getNodes() {
        return nodes;
    }

    /**
     * The collection of edges.
     *
     * @return the edges.
     */
    public ImmutableSet<TopologyEdge> getEdges() {
        return edges;
    }

    public static class Builder {

        /**
         * Keyed by node id, so the last add wins: adding nodes A then B, both with id "x", leaves
         * only B.
         */
        private Map<String, TopologyNode> idToNodeMap;
        private Map<UUID, TopologyEdge> idToEdgeMap;

        private Builder() {
            idToNodeMap = new HashMap<>();
            idToEdgeMap = new HashMap<>();
        }

        public Builder add(TopologyNode node) {
            checkNull(node);
            idToNodeMap.put(node.getId(), node);
            return this;
        }

        /**
         * Edges follow the same last-add-wins rule, keyed by their UUID instead of a string.
         */
        public Builder add(TopologyEdge edge) {
            checkNull(edge);
            idToEdgeMap.put(edge.getId(), edge);
            return this;
        }

        public Topology build() {
            // Can be called more than once; each call builds from whatever the maps hold at that
            // moment.
            return new Topology(idToNodeMap.values(), idToEdgeMap.values());
        }
    }


}
