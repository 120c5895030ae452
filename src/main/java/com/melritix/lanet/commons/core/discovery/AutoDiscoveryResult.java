/*
 * Immutable, serializable record of one automatic discovery run, holding the node it ran for, the
 * job timestamp and the discovery manager's result. The constructor passes each argument to
 * ValidationUtils.checkNull before assigning it, and the final fields are only read back through
 * the getters.
 */
package com.melritix.lanet.commons.core.discovery;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeId;

import java.io.Serializable;
import java.time.Instant;

public class AutoDiscoveryResult implements Serializable {

    private final NodeId nodeId;
    private final Instant jobTimeStamp;
    private final DiscoveryManagerResult discoveryManagerResult;

    public AutoDiscoveryResult(NodeId nodeId, Instant jobTimeStamp, DiscoveryManagerResult discoveryManagerResult) {
        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(jobTimeStamp);
        ValidationUtils.checkNull(discoveryManagerResult);
        this.nodeId = nodeId;
        this.jobTimeStamp = jobTimeStamp;
        this.discoveryManagerResult = discoveryManagerResult;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public Instant getJobTimeStamp() {
        return jobTimeStamp;
    }

    public DiscoveryManagerResult getDiscoveryManagerResult() {
        return discoveryManagerResult;
    }

}
