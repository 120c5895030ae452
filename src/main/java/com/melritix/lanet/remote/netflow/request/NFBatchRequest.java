/*
 * Groups several requests under one command type and one source, so they travel as a single
 * request.
 */
package com.melritix.lanet.remote.netflow.request;

import com.melritix.lanet.commons.core.netflow.command.NFCommands;

import java.util.Collection;

public class NFBatchRequest extends NFRequest {

  private final Collection<NFRequest> requests;

  public NFBatchRequest(Object source, NFCommands type, Collection<NFRequest> requests) {
    super(source, type);
    // The collection is stored by reference with no null check or copy, so changes the caller
    // makes to it later show through getRequests.
    this.requests = requests;
  }

  public Collection<NFRequest> getRequests() {
    return this.requests;
  }

}
