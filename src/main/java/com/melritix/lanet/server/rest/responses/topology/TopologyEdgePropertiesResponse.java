/*
 * Properties shown for a topology edge: lists of field keys and field values plus drilldown
 * entries. The constructor passes keys and values, but not drilldowns, to
 * ValidationUtils.checkAllNull. Each setter can replace its list afterwards without any check.
 */
package com.melritix.lanet.server.rest.responses.topology;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.topology.webui.TopologyFieldValue;

import java.util.List;

public class TopologyEdgePropertiesResponse {
    /**
     * Each of the three lists is left out of the JSON when null or empty, so an edge with no
     * drilldowns has no drilldowns key at all. A list set to null through a setter is dropped the
     * same way.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<TopologyFieldValue> keys;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<TopologyFieldValue> values;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<TopologyDrilldownResponse> drilldowns;

    public TopologyEdgePropertiesResponse(
            final List<TopologyFieldValue> keys,
            final List<TopologyFieldValue> values,
            final List<TopologyDrilldownResponse> drilldowns
    ) {
        ValidationUtils.checkAllNull(new Object[]{keys, values});
        this.keys = keys;
        this.values = values;
        this.drilldowns = drilldowns;
    }

    public List<TopologyFieldValue> getKeys() {
        return keys;
    }

    public void setKeys(final List<TopologyFieldValue> keys) {
        this.keys = keys;
    }

    public List<TopologyFieldValue> getValues() {
        return values;
    }

    public void setValues(final List<TopologyFieldValue> values) {
        this.values = values;
    }

    public List<TopologyDrilldownResponse> getDrilldowns() {
        return drilldowns;
    }

    public void setDrilldowns(final List<TopologyDrilldownResponse> drilldowns) {
        this.drilldowns = drilldowns;
    }
}
