package com.melritix.lanet.client.ui.ipsla.system.test;

import com.melritix.commons.util.StringParser;

/**
 * Returns a non-empty string. Otherwise, a {@link IllegalArgumentException} is thrown. Note that a string containing
 * only spaces is not considered to be an empty string.
 *
 */
public class NonEmptyStringParser implements StringParser<String> {

  @Override
  public String parse(String string) throws Exception {
    // Whitespace-only text passes here. ValidatingTextField trims before parsing, so there it
    // arrives empty and fails.
    if (string == null || string.isEmpty()) {
      throw new IllegalArgumentException("string is null or an empty string");
    }
    return string;
  }

}
