/*
 * Holds a single key string; the argument constructor rejects a null key through
 * ValidationUtils.checkNull, while the no-arg constructor leaves it null.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import com.melritix.commons.util.ValidationUtils;

public class InsightsKeyMetadataResponse {

    private String key;

    public InsightsKeyMetadataResponse() {
    }

    public InsightsKeyMetadataResponse(String key) {
        ValidationUtils.checkNull(key);
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
