/*
 * Marker type that groups the QoS requests as node requests; it declares no methods of its own.
 */
package com.melritix.lanet.server.core.tech.nodedistro.qos;

import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;

public interface NodeQosDistributionRequest extends NodeRequest {

}
