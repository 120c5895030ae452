/*
 * Request body that subscribes a callback location to a list of topics. Jackson builds it through
 * the annotated constructor, where the JSON key topics fills topicList.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.requests.reporting.CallbackRequest;

import java.util.List;

public class AddSubscriberRequest {

  private CallbackRequest callbackLocation;
  private List<String> topicList;

  @JsonCreator
  public AddSubscriberRequest(@JsonProperty("topics") List<String> topicList,
                              @JsonProperty("callbackLocation") CallbackRequest callbackLocation) {

    // Both topic checks run before any field is assigned, while callbackLocation is stored without
    // any check.
    ValidationUtils.checkEmptyCollection(topicList);
    ValidationUtils.checkNull(topicList);

    this.callbackLocation = callbackLocation;
    this.topicList = topicList;
  }

  public CallbackRequest getCallbackLocation() {
    return callbackLocation;
  }

  public List<String> getTopicList() {
    return topicList;
  }
}
