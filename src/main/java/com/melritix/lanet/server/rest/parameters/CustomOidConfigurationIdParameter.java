/*
 * Parses a configuration id string into a UUID and turns a UUID back into its string form.
 */
package com.melritix.lanet.server.rest.parameters;

import java.util.UUID;

public class CustomOidConfigurationIdParameter extends QueryParameter<String, UUID> {
  public CustomOidConfigurationIdParameter(String idString, UUID defaultId) {
    super(idString, defaultId);
  }

  @Override
  protected String convertToInputType(UUID value) {
    if (value == null) {
      return null;
    }
    return value.toString();
  }

  @Override
  protected UUID convertToOutputType(String value) {
    if (value == null) {
      return null;
    }
    // UUID.fromString throws IllegalArgumentException for a malformed string rather than returning
    // null.
    return UUID.fromString(value);
  }

  @Override
  protected boolean isValid(UUID value) {
    return value != null;
  }

  @Override
  public String getDisplayValue() {
    // This parameter never provides a display value.
    return null;
  }
}
