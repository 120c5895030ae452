/*
 * JSON wrapper for a list of user responses; the Jackson creator reads a "records" array, while
 * the accessors are named getUsers and setUsers.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class MultipleUsersResponse extends MetadataWrappedResponse {


    private List<UserResponse> records;

    @JsonCreator
    public MultipleUsersResponse(@JsonProperty("records") final List<UserResponse> records) {
        this.records = records == null ? ImmutableList.of() : ImmutableList.copyOf(records);
    }

    public List<UserResponse> getUsers() {
        return records;
    }

    public void setUsers(List<UserResponse> records) {
        // The setter snapshots like the constructor but has no null check, so null throws
        // NullPointerException.
        this.records = ImmutableList.copyOf(records);
    }


}
