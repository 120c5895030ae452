/*
 * Holds an edge's key fields, extra value fields and drilldowns as immutable lists.
 */
package com.melritix.lanet.server.core.topology.webui;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public class TopologyEdgeProperties {

    /**
     * TopologyEdge hashes these keys, in order, into its id, so changing them changes the edge's
     * identity; values and drilldowns do not affect the id.
     */
    private final ImmutableList<TopologyFieldValue> keys;
    private final ImmutableList<TopologyFieldValue> values;
    private final ImmutableList<TopologyDrilldown> drilldowns;

    /**
     * Empty properties, as used by the four-argument TopologyEdge constructor.
     */
    public TopologyEdgeProperties() {
        this.keys = CollectionUtils.emptyImmutableList();
        this.values = CollectionUtils.emptyImmutableList();
        this.drilldowns = CollectionUtils.emptyImmutableList();
    }

    public TopologyEdgeProperties(List<TopologyFieldValue> keys, List<TopologyFieldValue> values, List<TopologyDrilldown> drilldowns) {
        ValidationUtils.checkAllNull(keys, values, drilldowns);

        // Each list is converted to an ImmutableList once here, and the getters return these
        // converted lists.
        this.keys = CollectionUtils.toImmutableList(keys);
        this.values = CollectionUtils.toImmutableList(values);
        this.drilldowns = CollectionUtils.toImmutableList(drilldowns);
    }

    public ImmutableList<TopologyFieldValue> getKeys() {
        return keys;
    }

    public ImmutableList<TopologyFieldValue> getValues() {
        return values;
    }

    public ImmutableList<TopologyDrilldown> getDrilldown() {
        return drilldowns;
    }

}
