/*
 * Immutable response returning the id of a newly started profiler session. The id goes through
 * ValidationUtils.checkNull before it is stored.
 */
package com.melritix.lanet.server.rest.profiler;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import net.jcip.annotations.Immutable;

@Immutable
public final class StartProfilerSessionResponse extends MetadataWrappedResponse {
    private final String sessionId;

    public StartProfilerSessionResponse(String sessionId) {
        ValidationUtils.checkNull(sessionId);
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
