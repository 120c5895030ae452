package com.melritix.lanet.client.ui.ipsla.system.test;

/**
 * Represents a value that is parsed from a user entered {@link String}.
 *
 */
public interface ParsedValue<T> {

  /**
   * @return Indicates if the current value is valid.
   */
  public boolean isValidValue();

  /**
   * @return The parsed value for this field.
   */
  public T getParsedValue();

}
