/*
 * Mutable color-by entry for a topology view: an id, a key, the set of edge ids it covers and an
 * optional drilldown. The no-argument constructor and setters let a framework fill the object
 * field by field. The four-argument constructor hands id, key and edgeIds, but not drilldown, to
 * ValidationUtils.checkAllNull.
 */
package com.melritix.lanet.server.rest.responses.topology;

import com.melritix.commons.util.ValidationUtils;

import java.util.Set;

public class TopologyColorByResponse {
    private String id;
    private String key;
    private Set<String> edgeIds;
    private TopologyDrilldownResponse drilldown;

    /**
     * Leaves every field null until the setters run; checkAllNull is never called on this path.
     */
    public TopologyColorByResponse() {

    }

    public TopologyColorByResponse(
            final String id,
            final String key,
            final Set<String> edgeIds,
            final TopologyDrilldownResponse drilldown
    ) {
        ValidationUtils.checkAllNull(new Object[]{id, key, edgeIds});
        this.id = id;
        this.key = key;
        this.edgeIds = edgeIds;
        this.drilldown = drilldown;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Set<String> getEdgeIds() {
        return edgeIds;
    }

    public void setEdgeIds(Set<String> edgeIds) {
        this.edgeIds = edgeIds;
    }

    public TopologyDrilldownResponse getDrilldown() {
        return drilldown;
    }

    public void setDrilldown(TopologyDrilldownResponse drilldown) {
        this.drilldown = drilldown;
    }
}
