/*
 * Forwards custom report events to a report frame on the Swing event thread. Only events carrying
 * an IpslaReport are handled, and only when the frame is an IpslaReportingFrame. Add inserts the
 * report and then selects it, edit and remove pass straight to the frame, and other actions are
 * ignored.
 */
package com.melritix.lanet.client.ui.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.ipsla.reporting.IpslaReportingFrame;
import com.melritix.lanet.commons.core.configmanager.CustomReportEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.report.CustomReport;

import javax.swing.SwingUtilities;

/**
 * Synchronize the changes in the {@link IpslaReport} custom reports with the UI.
 */
public class IpslaCustomReportListener extends SdfConfigAdapter {

  private final ReportFrame reportFrame;

  public IpslaCustomReportListener(ReportFrame reportFrame) {
    ValidationUtils.checkNull(reportFrame);
    this.reportFrame = reportFrame;
  }

  @Override
  public void customReportEvent(final CustomReportEvent event) {
    ValidationUtils.checkNull(event);

    // Frame updates are queued onto the event dispatch thread; the event's report is read when the
    // task runs.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        CustomReport report = event.getReport();
        if (report instanceof IpslaReport && reportFrame instanceof IpslaReportingFrame) {
          switch (event.getReportAction()) {
            case ADD:
              reportFrame.addCustomReport(report);
              // Selection comes after the add so that the report is already in the frame.
              reportFrame.selectReport(report);
              break;

            case EDIT:
              reportFrame.editCustomReport(report);
              break;

            case REMOVE:
              reportFrame.removeCustomReport(report);
              break;

            default:
              break;
          }
        }
      }
    });
  }

}
