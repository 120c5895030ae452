/*
 * Returns the id of a file creation job inside a MetadataWrappedResponse. The constructor passes
 * the id to ValidationUtils.checkNull and stores it unchanged, and there is no setter.
 */
package com.melritix.lanet.server.rest.responses;

import com.melritix.commons.util.ValidationUtils;

public class FileCreationJobResponse extends MetadataWrappedResponse {

  private final String fileJobId;

  public FileCreationJobResponse(String fileJobId) {
    ValidationUtils.checkNull(fileJobId);
    this.fileJobId = fileJobId;
  }

  public String getFileJobId() {
    return fileJobId;
  }
}
