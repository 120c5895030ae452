/*
 * Holds a node's key fields, extra value fields and drilldowns as immutable lists, in the same
 * shape as TopologyEdgeProperties.
 */
package com.melritix.lanet.server.core.topology.webui;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public class TopologyNodeProperties {

    private final ImmutableList<TopologyFieldValue> keys;
    private final ImmutableList<TopologyFieldValue> values;
    private final ImmutableList<TopologyDrilldown> drilldowns;

    /**
     * Empty properties for a node with no fields or drilldowns.
     */
    public TopologyNodeProperties() {
        this.keys = CollectionUtils.emptyImmutableList();
        this.values = CollectionUtils.emptyImmutableList();
        this.drilldowns = CollectionUtils.emptyImmutableList();
    }

    public TopologyNodeProperties(List<TopologyFieldValue> keys, List<TopologyFieldValue> values, List<TopologyDrilldown> drilldowns) {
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

    /**
     * Despite the singular name, returns the whole list of drilldowns.
     */
    public ImmutableList<TopologyDrilldown> getDrilldown() {
        return drilldowns;
    }

}
