/*
 * Names one topology definition by integer id and name, together with the set of base topology
 * types it builds on.
 */
package com.melritix.lanet.server.rest.responses.topology;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import java.util.Set;

public class TopologyDefinitionResponse extends MetadataWrappedResponse {
    private int id;
    private String name;
    private Set<TopologyTypeResponse> baseTopologies;

    /**
     * name goes to ValidationUtils.checkEmptyString and baseTopologies to checkNull. The setters
     * skip both checks, so either can later be replaced by any value, including null.
     */
    public TopologyDefinitionResponse(int id, String name, final Set<TopologyTypeResponse> baseTopologies) {
        ValidationUtils.checkEmptyString(name);
        ValidationUtils.checkNull(baseTopologies);
        this.id = id;
        this.name = name;
        this.baseTopologies = baseTopologies;
    }

    public Set<TopologyTypeResponse> getBaseTopologies() {
        return baseTopologies;
    }

    public void setBaseTopologies(Set<TopologyTypeResponse> baseTopologyIds) {
        this.baseTopologies = baseTopologyIds;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
