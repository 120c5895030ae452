/*
 * Reporting frame restricted to IP SLA reports. Custom reports that are not IpslaReport are
 * filtered out, and canned reports are also indexed by type. executeReport uses that index to turn
 * a selection into a canned report, selects that report in the frame, and hands the selection to
 * the resulting panel to run.
 */
package com.melritix.lanet.client.ui.ipsla.reporting;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.reporting.ReportPanelFactory;
import com.melritix.lanet.client.ui.reporting.ReportingFrame;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportType;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.report.CustomReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("serial")
public class IpslaReportingFrame extends ReportingFrame {

  /**
   * Holds one canned report per type; a later report of the same type replaces the earlier entry.
   */
  private Map<IpslaReportType, IpslaReport> cannedReportMap =
      new HashMap<IpslaReportType, IpslaReport>();

  public IpslaReportingFrame(ClientServices services, ReportPanelFactory reportPanelFactory) {
    super(services, reportPanelFactory);

    configureSearchField();
  }

  @Override
  public void addCannedReports(Collection<CustomReport> reports) {
    super.addCannedReports(reports);

    for (CustomReport report : reports) {
      if (report instanceof IpslaReport) {
        IpslaReport ipslaReport = (IpslaReport) report;
        cannedReportMap.put(ipslaReport.getReportType(), ipslaReport);
      }
    }
  }

  @Override
  public void addCustomReport(CustomReport report) {
    // Reports that are not IpslaReport are dropped without notice.
    if (report instanceof IpslaReport) {
      super.addCustomReport(report);
    }
  }

  @Override
  public void addCustomReports(Collection<CustomReport> reports) {

    List<CustomReport> ipslaReports = new ArrayList<CustomReport>();
    for (CustomReport report : reports) {
      if (report instanceof IpslaReport) {
        ipslaReports.add(report);
      }
    }

    super.addCustomReports(ipslaReports);
  }

  /**
   * Requires that addCannedReports has supplied a report of the selection's type. The canned
   * report itself is modified: its range is always overwritten, but its dates only for CUSTOM, so
   * a preset range leaves dates from an earlier custom run in place.
   */
  public void executeReport(IpslaReportSelection selection) {
    IpslaReport report = cannedReportMap.get(selection.getReportType());
    report.setReportRange(selection.getReportRange());
    if (ReportRange.CUSTOM == selection.getReportRange()) {

      report.setStartDate(selection.getStartDate());
      report.setEndDate(selection.getEndDate());
    }

    selectReport(report);

    // The cast requires the frame's current panel, read after selectReport, to be an
    // IpslaReportPanel.
    IpslaReportPanel reportPanel = (IpslaReportPanel) getReportPanel();
    reportPanel.doExecuteReport(selection);

  }

}
