/*
 * Checked exception raised when a prop node can't be mapped to or from an object; each constructor
 * only forwards to Exception.
 */
package com.melritix.commons.propnode.persistence;

public class PropNodePersistenceException extends Exception {
  
  public PropNodePersistenceException() {
    super();
  }

  public PropNodePersistenceException(String msg) {
    super(msg);
  }

  public PropNodePersistenceException(String msg, Throwable t) {
    super(msg, t);
  }

  public PropNodePersistenceException(Throwable t) {
    super(t);
  }

}
