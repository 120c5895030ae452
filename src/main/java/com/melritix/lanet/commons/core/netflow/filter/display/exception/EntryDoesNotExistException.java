/*
 * Base checked exception for a missing entry, extended by the definition and filter variants.
 */
package com.melritix.lanet.commons.core.netflow.filter.display.exception;

public class EntryDoesNotExistException extends Exception {

  private static final long serialVersionUID = 1651385710129075300L;

}
