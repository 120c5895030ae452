/*
 * Subtype of the missing-entry exception for filters, with no data of its own.
 */
package com.melritix.lanet.commons.core.netflow.filter.display.exception;

public class FilterDoesNotExistException extends EntryDoesNotExistException {

  private static final long serialVersionUID = -6653749869359722765L;
}
