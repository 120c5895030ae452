/*
 * Exports the destination table of a QoS site report to a CSV file through the shared
 * ExportToCSVAction helpers. It acts only when the frame's report panel is a QosSiteReportPanel.
 * It sets the table model's current-bandwidth column flag from whether the totals table is shown,
 * then opens a file chooser that starts in the user's preferred export directory.
 */
package com.melritix.lanet.client.ui.qos.reporting.action;

import com.melritix.lanet.client.core.netflow.model.report.xsl.ExportableCsvTableModel;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos.QosDestinationTableModel;
import com.melritix.lanet.client.ui.ipsla.reporting.action.ReportAction;
import com.melritix.lanet.client.ui.netflow.device.ExportToCSVAction;
import com.melritix.lanet.client.ui.qos.reporting.QosSiteReportPanel;
import com.melritix.lanet.client.ui.reporting.ReportFrame;
import com.melritix.lanet.commons.core.preferences.DefaultDirectory;

import java.awt.event.ActionEvent;
import java.io.File;

@SuppressWarnings ("serial")
public class QosExportToCsvAction extends ReportAction {

        public QosExportToCsvAction(ClientServices services, ReportFrame reportFrame) {
                super(services, reportFrame);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
                if (!(getReportFrame().getReportPanel() instanceof QosSiteReportPanel)) {
                        return;
                }

                QosSiteReportPanel panel = (QosSiteReportPanel) getReportFrame().getReportPanel();
                final ExportableCsvTableModel model = panel.getChartsPanel().getTableModel();
                ((QosDestinationTableModel) model).setShowCurrentBandwidthColumnFlag(panel.isTotalsTableShown());
                File exportDir = getServices().getClientPreferences().getDirectoryPreference(DefaultDirectory.DIR_NAME_EXPORT.name());
                ExportToCSVAction.saveDataToCsvFile(panel, model, ExportToCSVAction.getFileChooser("Export to CSV", exportDir));
        }

}
