/*
 * Lists the severity levels, each with its string form and a numeric rank, and builds a frozen
 * lookup map from string to level when the enum class initializes.
 */
package com.melritix.lanet.server.core.reporting.config;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;

import java.util.Map;

public enum SeverityType {
  CRITICAL("CRITICAL", 1),
  WARNING("WARNING", 2),
  INFO("INFO", 3);

  private final String severityString;
  /**
   * Rank rises as severity falls: CRITICAL is 1, WARNING 2, INFO 3.
   */
  private final int rank;

  public static final Map<String, SeverityType> severityStringToSeverityType;
  static {
    final var severityStringToSeverityTypeBuilder = new ImmutableMapBuilder<String, SeverityType>();

    for (SeverityType severityType : values()) {
        String severityString = severityType.getSeverityString();
        // A non-null result from put means a repeated string, which aborts class initialization.
        if (severityStringToSeverityTypeBuilder.put(severityString, severityType) != null) {
            throw new IllegalArgumentException("Duplicate severity String is not allowed and found with " + severityString);
        }
    }

    severityStringToSeverityType = severityStringToSeverityTypeBuilder.freeze();
  }

  SeverityType(final String severityString, final int rank) {
    ValidationUtils.checkNull(severityString);
    this.severityString = severityString;
    this.rank = rank;
  }

  public String getSeverityString() {
    return severityString;
  }

  public int getRank() {
    return rank;
  }

}
