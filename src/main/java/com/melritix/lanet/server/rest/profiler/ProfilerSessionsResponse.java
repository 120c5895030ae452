/*
 * Immutable response listing profiler session ids as strings. The constructor passes the list
 * through checkNull and stores it via toImmutableList, and the getter exposes it as a plain List.
 */
package com.melritix.lanet.server.rest.profiler;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class ProfilerSessionsResponse extends MetadataWrappedResponse {
    /**
     * Typed as ImmutableList, and the getter widens it to List.
     */
    private final ImmutableList<String> sessionIds;

    public ProfilerSessionsResponse(List<String> sessionIds) {
        ValidationUtils.checkNull(sessionIds);
        this.sessionIds = CollectionUtils.toImmutableList(sessionIds);
    }

    public List<String> getSessionIds() {
        return sessionIds;
    }
}
