package com.melritix.commons.distributed.remoting.jms;

import java.io.Serializable;

/**
 * Reply to a {@link Request}: the result of the invoked method, or the exception it or the
 * invocation failed with.
 */
final class Response implements Serializable {

  private final int requestId;
  private final Object result;
  private final Throwable exception;

  public Response(int requestId, Object result, Throwable exception) {
    this.requestId = requestId;
    this.result = result;
    this.exception = exception;
  }

  public int getRequestId() {
    return requestId;
  }

  public Object getResult() {
    return result;
  }

  /**
   * @return the failure, or null if the method returned normally
   */
  public Throwable getException() {
    return exception;
  }
}
