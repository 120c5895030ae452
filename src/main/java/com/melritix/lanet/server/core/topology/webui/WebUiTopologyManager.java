package com.melritix.lanet.server.core.topology.webui;

import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.reporting.ReportExecutionId;

import java.util.Collection;

/**
 * Manager to query for the Web UI Topology feature
 *
 */
public interface WebUiTopologyManager {
    /**
     * Retrieve the list of all topology definitions available in the system.
     *
     * @return list of all topology definitions
     */
    Collection<TopologyDefinition> getAllTopologyDefinitions();

    /**
     * Retrieve the definition of the provided topology type.
     *
     * @param topologyType provided topology type
     * @return corresponding topology definition
     */
    TopologyDefinition getTopologyDefinition(TopologyType topologyType);

    /**
     * Returns a topology data object based on filters in WebUiTopologyQueryParams input parameter.
     *
     *
     * @param topologyType
     * @param webUiTopologyQueryParams: parameter set with filters used to query manager
     * @return parsed topologyData
     * @throws Exception
     */
    TopologyData getTopology(TopologyType topologyType, WebUiTopologyQueryParams webUiTopologyQueryParams) throws Exception;

    /**
     * Cancels all queries running in console associated with ticket.
     *
     * @param liveActionUser
     * @param ticket
     */
    ReportExecutionId cancel(LiveActionUser liveActionUser, String ticket);
}
