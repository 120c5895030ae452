/*
 * Carries a password policy as a JSON-bound response. Jackson builds it through the annotated
 * constructor, which checks the minimum length and clamps the four character-class counts, and the
 * getters return the stored values unchanged.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

public class PasswordRestrictionResponse extends MetadataWrappedResponse {

  private final int minimumRequiredLength;

  private final int requiredUpperCase;

  private final int requiredLowerCase;

  private final int requiredNumeric;

  private final int requiredNonAlphaNumeric;

  @JsonCreator
  public PasswordRestrictionResponse(@JsonProperty("minimumRequiredLength") int minimumRequiredLength, @JsonProperty("requiredUpperCase") int requiredUpperCase, @JsonProperty("requiredLowerCase") int requiredLowerCase, @JsonProperty("requiredNumeric") int requiredNumeric, @JsonProperty("requiredNonAlphaNumeric") int requiredNonAlphaNumeric) {
    // The minimum length goes through ValidationUtils.checkNegative instead of being clamped like
    // the counts below, so it is stored exactly as given.
    ValidationUtils.checkNegative(minimumRequiredLength);
    this.minimumRequiredLength = minimumRequiredLength;

    // Use 0 instead of any negative value
    this.requiredUpperCase = requiredUpperCase < 0 ? 0 : requiredUpperCase;
    // For example, requiredUpperCase of -3 is stored as 0 while 2 is kept as 2, and the same rule
    // holds for each of the four counts.
    this.requiredLowerCase = requiredLowerCase < 0 ? 0 : requiredLowerCase;
    this.requiredNumeric = requiredNumeric < 0 ? 0 : requiredNumeric;
    this.requiredNonAlphaNumeric = requiredNonAlphaNumeric < 0 ? 0 : requiredNonAlphaNumeric;
  }

  public int getMinimumRequiredLength() {
    return minimumRequiredLength;
  }

  public int getRequiredUpperCase() {
    return requiredUpperCase;
  }

  public int getRequiredLowerCase() {
    return requiredLowerCase;
  }

  public int getRequiredNumeric() {
    return requiredNumeric;
  }

  public int getRequiredNonAlphaNumeric() {
    return requiredNonAlphaNumeric;
  }
}
