/*
 * Top-level topology response combining request metadata with lists of nodes, edges, group-by
 * results and color-by results. The constructor passes all five arguments to
 * ValidationUtils.checkNull before assigning any field, while every setter stores its value
 * unchecked. The four lists are left out of the JSON when null or empty; metadata has no such
 * rule.
 */
package com.melritix.lanet.server.rest.responses.topology;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import java.util.List;

public class TopologyResponse extends MetadataWrappedResponse {
    /**
     * Without a NON_EMPTY rule, whether a null metadata appears in the JSON after
     * setMetadata(null) depends on the class-level or mapper inclusion setting.
     */
    private TopologyMetadataResponse metadata;

    /**
     * NON_EMPTY here and on the lists below means a client sees a missing key, not [], for an
     * empty list. For example, a topology with nodes but no edges serializes with no edges key.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<TopologyNodeResponse> nodes;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<TopologyEdgeResponse> edges;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<TopologyGroupByInfoResponse> groupBys;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<TopologyColorByResponse> colorBys;

    public TopologyResponse(
            final TopologyMetadataResponse metadata,
            final List<TopologyNodeResponse> nodes,
            final List<TopologyEdgeResponse> edges,
            final List<TopologyGroupByInfoResponse> groupBys,
            final List<TopologyColorByResponse> colorBys
    ) {
        // All five checks come before the first assignment, so no field is set until every
        // argument has been passed to checkNull.
        ValidationUtils.checkNull(nodes);
        ValidationUtils.checkNull(edges);
        ValidationUtils.checkNull(metadata);
        ValidationUtils.checkNull(groupBys);
        ValidationUtils.checkNull(colorBys);
        this.nodes = nodes;
        this.edges = edges;
        this.metadata = metadata;
        this.groupBys = groupBys;
        this.colorBys = colorBys;
    }

    public List<TopologyNodeResponse> getNodes() {
        return nodes;
    }

    public void setNodes(List<TopologyNodeResponse> nodes) {
        this.nodes = nodes;
    }

    public List<TopologyEdgeResponse> getEdges() {
        return edges;
    }

    public void setEdges(List<TopologyEdgeResponse> edges) {
        this.edges = edges;
    }

    public TopologyMetadataResponse getMetadata() {
        return metadata;
    }

    public List<TopologyGroupByInfoResponse> getGroupBys() {
        return groupBys;
    }

    public void setGroupBys(List<TopologyGroupByInfoResponse> groupBys) {
        this.groupBys = groupBys;
    }

    public void setMetadata(TopologyMetadataResponse metadata) {
        this.metadata = metadata;
    }

    public List<TopologyColorByResponse> getColorBys() {
        return colorBys;
    }

    public void setColorBys(List<TopologyColorByResponse> colorBys) {
        this.colorBys = colorBys;
    }
}
