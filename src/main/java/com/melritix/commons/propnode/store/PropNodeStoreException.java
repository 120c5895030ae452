/*
 * Checked exception for store and session failures, such as lock timeouts, closed sessions and
 * file errors.
 */
package com.melritix.commons.propnode.store;

public class PropNodeStoreException extends Exception {

  public PropNodeStoreException() {
    super();
  }

  public PropNodeStoreException(String msg) {
    super(msg);
  }

  public PropNodeStoreException(String msg, Throwable t) {
    super(msg, t);
  }

  public PropNodeStoreException(Throwable t) {
    super(t);
  }
  
}
