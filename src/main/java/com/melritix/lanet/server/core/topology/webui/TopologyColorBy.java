package com.melritix.lanet.server.core.topology.webui;

import com.melritix.commons.collection.ImmutableSet;

import java.util.UUID;

import net.jcip.annotations.Immutable;

import static com.melritix.commons.util.ValidationUtils.checkAllNull;

@Immutable
/**
 * A topology edge coloring definition.
 */
public final class TopologyColorBy {

    private final UUID id;
    private final ImmutableSet<UUID> edgeIds;
    private final String key;
    private final TopologyDrilldown drilldown;

    /**
     * Contstructor
     *
     * @param id        the id of the color by.
     * @param key       the name of the color by entity.
     * @param edgeIds   the ids of the colored edges.
     * @param drilldown the drilldown details, may be null.
     */
    public TopologyColorBy(UUID id, String key, ImmutableSet<UUID> edgeIds, TopologyDrilldown drilldown) {

        // The drilldown is left out of the null check on purpose. It may be null when the color by
        // has no drilldown, and callers of getDrilldown must handle that.
        checkAllNull(id, key, edgeIds);

        this.id = id;
        this.drilldown = drilldown;
        // The edge ids are kept as given. They are expected to match the UUIDs of edges in the
        // same topology.
        this.edgeIds = edgeIds;
        this.key = key;
    }

    /**
     * The id of the color by, which is an edge tag.
     *
     * @return the id of the entity.
     */
    public UUID getId() {
        return id;
    }

    /**
     * The ids of all the edges colored with the id tag.
     *
     * @return the ids of the edges.
     */
    public ImmutableSet<UUID> getEdgeIds() {
        return edgeIds;
    }

    /**
     * The name of the color by entity.
     *
     * @return the name of the entity.
     */
    public String getKey() {
        return key;
    }

    /**
     * The definition of the drilldown details.
     *
     * @return the drilldown.
     */
    public TopologyDrilldown getDrilldown() {
        return drilldown;
    }
}
