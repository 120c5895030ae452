/*
 * Checked exception holding the duplicated name. A null name throws IllegalArgumentException at
 * construction, so getDuplicateName never returns null.
 */
package com.melritix.lanet.commons.core.netflow.filter.display.exception;

public class DuplicateNameException extends Exception {

  private static final long serialVersionUID = -697493247964818099L;

  private final String duplicateName;

  public DuplicateNameException(String duplicateName) {
    if (duplicateName == null) {
      throw new IllegalArgumentException("duplicateName is null");
    }

    this.duplicateName = duplicateName;
  }

  public String getDuplicateName() {
    return duplicateName;
  }

}
