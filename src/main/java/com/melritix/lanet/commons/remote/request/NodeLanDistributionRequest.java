/*
 * Marker type that adds no members beyond those inherited from NodeRequest.
 */
package com.melritix.lanet.commons.remote.request;

import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;

public interface NodeLanDistributionRequest extends NodeRequest {
}
