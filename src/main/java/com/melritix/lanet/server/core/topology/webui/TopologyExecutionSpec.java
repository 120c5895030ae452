/*
 * Packages a topology definition with the web UI query parameters as the input for
 * TopologyExecutionTask, which reads both through the getters.
 */
package com.melritix.lanet.server.core.topology.webui;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.reporting.ReportExecutionSpec;

public class TopologyExecutionSpec implements ReportExecutionSpec<TopologyData> {

    private final TopologyDefinition definition;
    private final WebUiTopologyQueryParams queryParams;

    public TopologyExecutionSpec(TopologyDefinition definition, WebUiTopologyQueryParams queryParams) {
        ValidationUtils.checkNull(definition);
        ValidationUtils.checkNull(queryParams);

        this.definition = definition;
        this.queryParams = queryParams;
    }

    @Override
    public String getName() {
        // The spec's name is the definition's display name, so specs built from the same
        // definition share a name.
        return definition.getDisplayName();
    }

    public TopologyDefinition getDefinition() {
        return definition;
    }

    public WebUiTopologyQueryParams getQueryParams() {
        return queryParams;
    }
}
