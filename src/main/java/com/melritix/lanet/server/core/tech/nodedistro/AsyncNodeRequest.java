package com.melritix.lanet.server.core.tech.nodedistro;

import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;

/**
 * A marker interface for node requests that are processed asynchronously.
 *
 */
public interface AsyncNodeRequest extends NodeRequest {
}
