/*
 * Wraps the SankeyRequest a Sankey result was produced for, so that request can be sent back as
 * metadata.
 */
package com.melritix.lanet.server.rest.responses;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.requests.SankeyRequest;

public class SankeyMetadataResponse {
    private SankeyRequest request;

    public SankeyMetadataResponse(SankeyRequest request) {
        ValidationUtils.checkNull(request);
        this.request = request;
    }

    public SankeyRequest getRequest() {
        return request;
    }

    /**
     * Only the constructor checks for null; this setter stores whatever it is given.
     */
    public void setRequest(SankeyRequest request) {
        this.request = request;
    }
}
