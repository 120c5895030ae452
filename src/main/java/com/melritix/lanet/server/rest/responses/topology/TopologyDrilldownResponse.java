package com.melritix.lanet.server.rest.responses.topology;

import java.util.Map;

/**
 * A drilldown offered on a topology node or edge: the drilldown type's display name and the
 * parameters to run it with.
 */
public class TopologyDrilldownResponse {

    private String type;
    private Map<String, Object> parameters;

    public TopologyDrilldownResponse() {
    }

    public TopologyDrilldownResponse(String type, Map<String, Object> parameters) {
        this.type = type;
        this.parameters = parameters;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }
}
