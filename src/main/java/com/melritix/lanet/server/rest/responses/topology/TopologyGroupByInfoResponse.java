/*
 * Mutable group-by result for a topology: an id, the ids of the edges in the group, field keys and
 * values with their metadata, and one path list per hop. The constructor stores all five arguments
 * unchecked, so any of them may be null, and each has a setter that replaces it.
 */
package com.melritix.lanet.server.rest.responses.topology;

import com.melritix.lanet.server.core.topology.webui.TopologyFieldValue;

import java.util.List;
import java.util.Set;

public class TopologyGroupByInfoResponse {

    /**
     * Neither the constructor nor setId checks this value.
     */
    private String id;

    /**
     * A Set, so an edge id added twice is kept once; iteration order follows whichever Set
     * implementation the caller passes.
     */
    private Set<String> edgeIds;

    /**
     * Field names and meta data fields of the GroupBy
     */
    private List<TopologyFieldValue> keys;

    /**
     * Field values and meta data values of the GroupBy
     */
    private List<TopologyFieldValue> values;

    /**
     * List of paths which corresponds to the GroupBy of each hop.
     */
    private List<List<String>> paths;

    /**
     * All five arguments, including the nested paths lists, are kept by reference, so later
     * changes to the caller's collections show in this response.
     */
    public TopologyGroupByInfoResponse(
            final String id,
            final Set<String> edgeIds,
            final List<TopologyFieldValue> keys,
            final List<TopologyFieldValue> values,
            final List<List<String>> paths

    ) {
        this.id = id;
        this.edgeIds = edgeIds;
        this.keys = keys;
        this.values = values;
        this.paths = paths;
    }

    public String getId() {
        return id;
    }

    public Set<String> getEdgeIds() {
        return edgeIds;
    }

    public void setEdgeIds(Set<String> edgeIds) {
        this.edgeIds = edgeIds;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<TopologyFieldValue> getKeys() {
        return keys;
    }

    public void setKeys(List<TopologyFieldValue> keys) {
        this.keys = keys;
    }

    public List<TopologyFieldValue> getValues() {
        return values;
    }

    public void setValues(List<TopologyFieldValue> values) {
        this.values = values;
    }

    public List<List<String>> getPaths() {
        return paths;
    }

    public void setPaths(List<List<String>> paths) {
        this.paths = paths;
    }
}
