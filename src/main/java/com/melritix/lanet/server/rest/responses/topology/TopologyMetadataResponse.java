/*
 * Carries the TopologyRequest alongside a topology response; the constructor passes it to
 * ValidationUtils.checkNull, but setRequest stores any value, including null.
 */
package com.melritix.lanet.server.rest.responses.topology;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.requests.TopologyRequest;

public class TopologyMetadataResponse {
    private TopologyRequest request;

    public TopologyMetadataResponse(final TopologyRequest request) {
        ValidationUtils.checkNull(request);
        this.request = request;
    }

    public TopologyRequest getRequest() {
        return request;
    }

    public void setRequest(final TopologyRequest request) {
        this.request = request;
    }
}
