/*
 * Describes one saved filter with fixed fields and its list of filter elements, all set once in
 * the constructor.
 */
package com.melritix.lanet.server.rest.responses.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * A saved filter: key, name, description, the user who created it, whether it is public, and its
 * elements.
 */
public class SingleSavedFilterResponse extends MetadataWrappedResponse {

    private final String key;
    private final String name;
    private final String description;
    private final String createdByUser;
    private final boolean isPublic;
    private final List<SingleFilterElementResponse> composedFilter;

    public SingleSavedFilterResponse(String key, String name, String description, String createdByUser, boolean isPublic,
                                     List<SingleFilterElementResponse> composedFilter) {
        this.key = key;
        this.name = name;
        this.description = description;
        this.createdByUser = createdByUser;
        this.isPublic = isPublic;
        // Copies the element list so later edits by the caller do not reach this response. A null
        // list becomes empty, so getComposedFilter never returns null.
        this.composedFilter = composedFilter == null ? new ArrayList<>() : new ArrayList<>(composedFilter);
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCreatedByUser() {
        return createdByUser;
    }

    /**
     * Jackson reads a boolean getter named isX as property x, so without this annotation the key
     * would come out as "public"; the annotation keeps it "isPublic".
     */
    @JsonProperty("isPublic")
    public boolean isPublic() {
        return isPublic;
    }

    /**
     * Returns the held copy itself, so a caller that edits it changes this response.
     */
    public List<SingleFilterElementResponse> getComposedFilter() {
        return composedFilter;
    }
}
