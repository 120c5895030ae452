/*
 * Holds topic names read from the JSON property topics, exposed as topicList and stored as the
 * caller's list.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;

public class RemoveSubscriberRequest {

    private List<String> topicList;

    @JsonCreator
    public RemoveSubscriberRequest(@JsonProperty("topics") List<String> topicList) {
        // The list goes through two checks, one for an empty collection and one for null, before
        // it is stored.
        ValidationUtils.checkEmptyCollection(topicList);
        ValidationUtils.checkNull(topicList);
        this.topicList = topicList;
    }

    public List<String> getTopicList() {
        return topicList;
    }
}
