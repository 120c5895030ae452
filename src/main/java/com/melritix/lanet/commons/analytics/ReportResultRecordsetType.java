/*
 * Kinds of recordset a ReportResult indexes; TABLE must be present.
 */
package com.melritix.lanet.commons.analytics;

public enum ReportResultRecordsetType {
    // results
    TABLE,
    TIME_SERIES,
    THRESHOLDS,
    ANOMALIES,
    TREND_SERIES,
    // additional information
    METADATA
}
