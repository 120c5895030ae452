/*
 * Opens the IP SLA reporting frame from alert views and can run a canned report on it.
 * invokeReport fetches the frame from the client's IP SLA actions and makes it visible.
 * drillDownToReport first shows the frame, then searches the canned reports for an IpslaReport
 * with the requested name. If it finds one, it builds a time-series selection from the date range,
 * device, test and type, sorted by PASSING, and executes it on the frame.
 */
package com.melritix.lanet.client.ui.alerts;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.reporting.IpslaReportSortOrder;
import com.melritix.lanet.client.ui.ipsla.reporting.IpslaReportingFrame;
import com.melritix.lanet.client.ui.ipsla.reporting.IpslaTSReportSelection;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.report.CustomReport;

import java.util.Collection;
import java.util.Date;

public final class ClientIpslaReportUtils {
    private ClientIpslaReportUtils(){}

    public static IpslaReportingFrame invokeReport(final ClientServices clientServices,
            final DeviceSerial deviceSerial, final Date startDate, final Date endDate, final String reportNameToSelect,
            final String testId, final IpSla.Type type) {
        // The frame comes from the IP SLA client actions, so it is obtained there rather than
        // created here.
        final IpslaReportingFrame reportFrame = clientServices.getIpslaClientActions().getIpslaReportFrame();
        reportFrame.setVisible(true);
        return reportFrame;
    }

    public static void drillDownToReport(final ClientServices clientServices,
            final DeviceSerial deviceSerial, final Date startDate, final Date endDate, String reportNameToSelect,
            final String testId, final IpSla.Type type) {
        IpslaReportingFrame reportFrame = invokeReport(clientServices, deviceSerial, startDate, endDate, reportNameToSelect, testId, type);

        final Collection<CustomReport> cannedReports = clientServices.getIpslaClientActions().getCannedReports();

        CustomReport selectReport = null;

        // With a null report name nothing is executed; the frame is only shown.
        if (reportNameToSelect !=  null) {
            // The loop does not stop at the first match, so if several reports share a name, the
            // last one in iteration order is chosen.
            for (CustomReport cannedReport : cannedReports) {
                if ((cannedReport instanceof IpslaReport) && cannedReport.getName().equals(reportNameToSelect)) {
                    selectReport = cannedReport;
                }
            }
        }


        if ((selectReport != null) && (selectReport instanceof IpslaReport)) {
            IpslaReport ipslaReport = (IpslaReport) selectReport;

            // Now execute the report
            IpslaTSReportSelection selectionImpl = new IpslaTSReportSelection(ipslaReport.getReportType(), startDate, endDate, IpslaReportSortOrder.PASSING, deviceSerial, testId, type);
            reportFrame.executeReport(selectionImpl);
        }
    }

}
