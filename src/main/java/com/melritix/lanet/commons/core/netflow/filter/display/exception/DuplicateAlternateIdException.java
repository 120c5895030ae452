/*
 * Checked exception that carries the alternate id found to be a duplicate. The constructor rejects
 * a null id with IllegalArgumentException, so getDuplicateAlternateId never returns null.
 */
package com.melritix.lanet.commons.core.netflow.filter.display.exception;

public class DuplicateAlternateIdException extends Exception {

  private static final long serialVersionUID = -3002452523030030191L;

  private final String duplicateAlternateId;

  public DuplicateAlternateIdException(String duplicateAlternateId) {
    if (duplicateAlternateId == null) {
      throw new IllegalArgumentException("duplicateAlternateId is null");
    }

    this.duplicateAlternateId = duplicateAlternateId;
  }

  public String getDuplicateAlternateId() {
    return duplicateAlternateId;
  }

}
