/*
 * Wraps a merged cloud network object as a flow connector whose id is the string form of the
 * object's own id.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.lanet.commons.core.topology.GenericNetworkObject;

public class MergedCloudFlowConnector extends AbstractFlowConnector<GenericNetworkObject> {
    public MergedCloudFlowConnector(GenericNetworkObject mergedCloud) {
        super(mergedCloud);
    }

    @Override
    public String getId() {
        return getConnector().getId().toString();
    }
}
