/*
 * Names a heap dump file and the node it belongs to. The class is serializable and is built by
 * Jackson through the annotated constructor.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import java.io.Serializable;

public class HeapDumpInfoRequest extends MetadataWrappedResponse implements Serializable {

  private final String fileName;
  private final String nodeId;

  @JsonCreator
  public HeapDumpInfoRequest(@JsonProperty("fileName") String fileName, @JsonProperty("id") String nodeId) {
    ValidationUtils.checkNull(fileName);
    this.fileName = fileName;
    this.nodeId = nodeId;
  }

  public String getFileName() {
    return fileName;
  }

  public String getNodeId() {
    return nodeId;
  }
}
