/*
 * Immutable-reference response that carries a list of group responses alongside the metadata
 * handled by its parent class.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.lanet.server.rest.responses.GroupResponse;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import java.util.List;

public class GroupsCollectionResponse extends MetadataWrappedResponse {
    private final List<GroupResponse> groupResponseCollection;

    public GroupsCollectionResponse(List<GroupResponse> groups) {
        this.groupResponseCollection = groups;
    }

    /**
     * Returns the same list instance passed to the constructor.
     */
    public List<GroupResponse> getGroups() {
        return this.groupResponseCollection;
    }
}
