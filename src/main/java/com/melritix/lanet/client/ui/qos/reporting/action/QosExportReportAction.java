/*
 * Exports the report currently shown in a report frame to a CSV file the user picks. When fired,
 * the action checks that a report is showing and that it has a print bean with at least one table
 * row. It then asks ClientDialogs for a target file and writes an optional report-name line
 * followed by the CSV text built by generateReportCSV. Missing data and write errors are reported
 * in a message dialog, while a cancelled file prompt ends the action silently.
 */
package com.melritix.lanet.client.ui.qos.reporting.action;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.client.ui.ipsla.reporting.action.ReportAction;
import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.client.ui.reporting.ReportFrame;
import com.melritix.lanet.commons.core.qos.report.QosReport;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosExportReportAction extends ReportAction {
        private static final long serialVersionUID = 1L;
        private static final Logger LOGGER = LogManager.getLogger();

        public QosExportReportAction(ClientServices services, ReportFrame reportFrame) {
                super(services, reportFrame);
                putValue(Action.NAME, "Export to CSV");
                putValue(Action.SHORT_DESCRIPTION, "Export current report data to CSV");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
                // Nothing happens, not even a message, when the frame is not showing a report.
                if (!getReportFrame().isShowingReport()) {
                        return;
                }
                ReportPrintBean reportBean = getReportFrame().getPrintReport();

                if (reportBean == null) {
                        // The frame is cast to JFrame here and to Window below, so the report
                        // frame must be both.
                        JOptionPane.showMessageDialog((JFrame) getReportFrame(), "No data has been generated for report.");
                        return;
                }

                // get header names
                reportBean.getTableHeaders();

                // get table rows
                List<List<String>> data = reportBean.getQosTableRows();

                if (data.size() == 0) {
                        JOptionPane.showMessageDialog((JFrame) getReportFrame(), "No data has been generated for report.");
                        return;
                }

                File file = ClientDialogs.promptExportQosReportData(super.getServices().getClientPreferences(), (Window) getReportFrame());
                // A null file means the user cancelled the prompt.
                if (file == null) {
                        return;
                }

                try (FileWriter writer = new FileWriter(file)) {
                        QosReport qosReport = reportBean.getQosReport();
                        // The name line is written only when the bean has a report and asks for
                        // its name to be exported.
                        if (qosReport != null && reportBean.shouldExportReportName()) {
                                writer.write(qosReport.getName());
                                writer.write(String.format("%n"));
                        }

                        writer.write(generateReportCSV(reportBean));

                } catch (IOException e1) {
                        // Write failures are logged and reported to the user.
                        LOGGER.error(e1.getMessage(), e1);
                        JOptionPane.showMessageDialog((JFrame) getReportFrame(), "Failed to export report data.");
                } catch (Exception e1) {
                        LOGGER.error(e1.getMessage(), e1);
                        JOptionPane.showMessageDialog((JFrame) getReportFrame(), "Failed to export report data.");
                }
        }

        /**
         * Builds the CSV text in memory: the headers joined by commas, then one line per row, each
         * line ended by the platform line separator. Commas inside cells are removed rather than
         * quoted, and header text is written as is. A null first cell writes nothing, and a later
         * null cell writes only its separator, so the column count is kept. For example, the row
         * ["a,b", null, "1,000"] becomes ab,,1000.
         */
        private String generateReportCSV(ReportPrintBean reportBean) throws Exception {
                CharArrayWriter out = new CharArrayWriter();
                boolean firstColumn = true;
                for (String header : reportBean.getTableHeaders()) {
                        if (firstColumn) {
                                out.write(header);
                                firstColumn = false;
                        } else {
                                out.write("," + header);

                        }
                }
                out.write(String.format("%n"));
                // Rows are fetched from the bean again here rather than reused from
                // actionPerformed.
                for (List<String> row : reportBean.getQosTableRows()) {
                        firstColumn = true;
                        for (String cell : row) {
                                if (firstColumn) {
                                        if (cell != null) {
                                                out.write(cell.replaceAll(",", ""));
                                        }
                                        firstColumn = false;
                                } else if (cell == null) {
                                        out.write(",");
                                } else if (cell.contains(",")) {
                                        out.write("," + cell.replaceAll(",", ""));
                                } else {
                                        out.write("," + cell);

                                }
                        }
                        out.write(String.format("%n"));
                }
                out.close();
                String csvString = new String(out.toCharArray());

                return csvString;
        }
}
