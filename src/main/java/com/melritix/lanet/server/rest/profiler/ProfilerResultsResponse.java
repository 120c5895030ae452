/*
 * Immutable response wrapping a list of profiler session results. The constructor passes the list
 * through checkNull and holds it via toImmutableList.
 */
package com.melritix.lanet.server.rest.profiler;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class ProfilerResultsResponse extends MetadataWrappedResponse {

    /**
     * Declared as List but assigned from toImmutableList.
     */
    private final List<ProfilerResultResponse> results;

    public ProfilerResultsResponse(List<ProfilerResultResponse> results) {
        ValidationUtils.checkNull(results);
        this.results = CollectionUtils.toImmutableList(results);
    }

    public List<ProfilerResultResponse> getResults() {
        return results;
    }
}
