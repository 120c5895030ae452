/*
 * Kinds of comparison ranges; the fixed two-range holder always reports EXPLICIT.
 */
package com.melritix.lanet.server.rest.qos.comparison;

public enum ComparisonTimeRangeType {
    YEAR_MONTH,
    EXPLICIT,
}
