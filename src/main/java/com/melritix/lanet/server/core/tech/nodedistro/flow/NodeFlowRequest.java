/*
 * Groups the flow requests under NodeRequest without adding any members.
 */
package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;

public interface NodeFlowRequest extends NodeRequest {
}
