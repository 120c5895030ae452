/*
 * Report panel for IP SLA reports: it runs a report from a selection of type S and exposes the
 * result as type V.
 */
package com.melritix.lanet.client.ui.ipsla.reporting;

import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaReportResult;

public interface IpslaReportPanel<R extends CustomReport, S extends IpslaReportSelection, V extends IpslaReportResult>
        extends ReportPanel<R> {

  public void doExecuteReport(S selection);

  public V getResult();

}
