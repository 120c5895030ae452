package com.melritix.lanet.server.core.tech.flow.store;

/**
 * Thrown when a problem occurs in an implementation of {@link com.melritix.lanet.server.core.tech.flow.store.FlowStore}.
 */
public class FlowStoreException extends Exception {

  /**
   * Message and cause both stay null.
   */
  public FlowStoreException() {
  }

  public FlowStoreException(String message) {
    super(message);
  }

  /**
   * Throwable sets the message to the cause's toString, or null when the cause is null.
   */
  public FlowStoreException(Throwable cause) {
    super(cause);
  }

  public FlowStoreException(String message, Throwable cause) {
    super(message, cause);
  }

}
