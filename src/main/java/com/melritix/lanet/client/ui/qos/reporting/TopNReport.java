/*
 * Exposes the top-N data held by a report for readers.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.lanet.commons.core.qos.TopNReportData;

public interface TopNReport {
  public TopNReportData getTopNResult();
}
