package com.melritix.lanet.server.rest.responses;

import java.util.List;

/**
 * The string tags and the entities carrying them.
 */
public class MultipleTagsResponse extends MetadataWrappedResponse {

    private final List<TagResponse> tags;

    public MultipleTagsResponse(List<TagResponse> tags) {
        this.tags = tags;
    }

    public List<TagResponse> getTags() {
        return tags;
    }
}
