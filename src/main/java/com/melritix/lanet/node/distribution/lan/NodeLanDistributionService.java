/*
 * Adds result listener registration to the node distribution service, for implementations that
 * deliver results asynchronously.
 */
package com.melritix.lanet.node.distribution.lan;

import com.melritix.lanet.server.core.tech.nodedistro.NodeNodeDistributionService;

public interface NodeLanDistributionService extends NodeNodeDistributionService {

    void addListener(NodeLanDistributionServiceImpl.AsyncNodeDistributionResultsListener listener);

    void removeListener(NodeLanDistributionServiceImpl.AsyncNodeDistributionResultsListener listener);

}
