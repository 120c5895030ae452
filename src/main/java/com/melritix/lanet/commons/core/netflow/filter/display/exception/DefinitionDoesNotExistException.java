/*
 * Subtype of the missing-entry exception for definitions, with no data of its own.
 */
package com.melritix.lanet.commons.core.netflow.filter.display.exception;

public class DefinitionDoesNotExistException extends EntryDoesNotExistException {

  private static final long serialVersionUID = -1207678494764890125L;
}
