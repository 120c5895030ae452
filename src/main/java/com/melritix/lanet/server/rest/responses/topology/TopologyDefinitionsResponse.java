/*
 * Lists topology definitions; the constructor passes the list to ValidationUtils.checkNull and
 * stores the caller's reference.
 */
package com.melritix.lanet.server.rest.responses.topology;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import java.util.List;

public class TopologyDefinitionsResponse extends MetadataWrappedResponse {
    /**
     * NON_EMPTY drops the topologies key from the JSON when the list is empty or null, so an empty
     * result carries no key rather than [].
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<TopologyDefinitionResponse> topologies;

    public TopologyDefinitionsResponse(List<TopologyDefinitionResponse> topologies) {
        ValidationUtils.checkNull(topologies);
        this.topologies = topologies;
    }

    public List<TopologyDefinitionResponse> getTopologies() {
        return topologies;
    }

    public void setTopologies(List<TopologyDefinitionResponse> topologies) {
        this.topologies = topologies;
    }
}
