/*
 * Unchecked exception thrown by SingleTxSession's checkInTransaction once a transaction is over;
 * each constructor only forwards to RuntimeException.
 */
package com.melritix.commons.propnode.store;

public class PropNodeAccessException extends RuntimeException {
  
  public PropNodeAccessException() {
    super();
  }

  public PropNodeAccessException(String msg) {
    super(msg);
  }

  public PropNodeAccessException(String msg, Throwable t) {
    super(msg, t);
  }

  public PropNodeAccessException(Throwable t) {
    super(t);
  }

}
