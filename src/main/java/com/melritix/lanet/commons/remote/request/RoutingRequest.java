/*
 * Base command request that holds only the caller-supplied source string, which is passed to
 * ValidationUtils.checkNull before it is stored.
 */
package com.melritix.lanet.commons.remote.request;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.util.pubsub.CommandRequest;

public class RoutingRequest implements CommandRequest {

  private final String source;

  public RoutingRequest(String source) {
    ValidationUtils.checkNull(source);

    this.source = source;
  }

  @Override
  public String getSource() {
    return source;
  }
}
