/*
 * Immutable grouping result: an id, the key fields that define the group, a set of edge ids, paths
 * given as lists of strings, and value fields.
 */
package com.melritix.lanet.server.core.topology.webui;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;

import java.util.UUID;

import net.jcip.annotations.Immutable;

@Immutable
public final class TopologyGroupBy {

    private final UUID id;
    private final ImmutableSet<UUID> edgeIds;
    private final ImmutableList<ImmutableList<String>> paths;
    private final ImmutableList<TopologyFieldValue> keys;
    private final ImmutableList<TopologyFieldValue> values;

    public TopologyGroupBy(UUID id,
                           ImmutableList<TopologyFieldValue> key,
                           ImmutableSet<UUID> edgeIds,
                           ImmutableList<ImmutableList<String>> paths,
                           ImmutableList<TopologyFieldValue> values) {

        // The key list arrives as the second argument and is stored as keys; all five arguments
        // are stored exactly as passed, with no copy, relying on the immutable parameter types.
        ValidationUtils.checkAllNull(id,
                key,
                edgeIds,
                paths,
                values);

        this.id = id;
        this.edgeIds = edgeIds;
        this.paths = paths;
        this.values = values;
        this.keys = key;
    }

    public UUID getId() {
        return id;
    }

    public ImmutableSet<UUID> getEdgeIds() {
        return edgeIds;
    }

    public ImmutableList<ImmutableList<String>> getPaths() {
        return paths;
    }

    public ImmutableList<TopologyFieldValue> getKeys() {
        return keys;
    }

    public ImmutableList<TopologyFieldValue> getValues() {
        return values;
    }

}
