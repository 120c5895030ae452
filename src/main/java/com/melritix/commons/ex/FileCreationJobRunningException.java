/*
 * Unchecked exception carrying only a message, with no cause constructor.
 */
package com.melritix.commons.ex;

public class FileCreationJobRunningException extends RuntimeException {
  public FileCreationJobRunningException(String msg) {
    super(msg);
  }

}
