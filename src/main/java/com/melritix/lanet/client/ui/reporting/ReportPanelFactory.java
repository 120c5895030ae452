/*
 * Supplies the panel that displays a given custom report, and is told when such a panel is closed.
 */
package com.melritix.lanet.client.ui.reporting;

import com.melritix.lanet.client.ui.ipsla.reporting.ReportPanel;
import com.melritix.lanet.commons.core.report.CustomReport;

public interface ReportPanelFactory {
    ReportPanel getReportPanel(final CustomReport report);

    void closeReportPanel(final ReportPanel panel);
}
