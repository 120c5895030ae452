/*
 * Outcome of a threshold check; TimeBasedThresholdEventProcessor switches on it.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

public enum ThresholdEvaluationResult {
    OVER,
    MATCHING,
    UNDER;
}
