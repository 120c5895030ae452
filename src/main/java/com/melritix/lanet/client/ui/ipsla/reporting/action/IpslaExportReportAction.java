/*
 * Exports the table rows of the report shown in a report frame to a CSV file that the user picks.
 * actionPerformed checks that a report is showing and that its print bean holds rows, then prompts
 * for a file and writes the text built by generateReportCSV in a single call. Failures are logged
 * and shown in an error dialog instead of being passed on.
 */
package com.melritix.lanet.client.ui.ipsla.reporting.action;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.client.ui.ipsla.reporting.data.IpslaReportDataRow;
import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.client.ui.reporting.ReportFrame;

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

public class IpslaExportReportAction extends ReportAction {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LogManager.getLogger();

    public IpslaExportReportAction(final ClientServices services, final ReportFrame reportFrame) {
        super(services, reportFrame);
        putValue(Action.NAME, "Export to CSV");
        putValue(Action.SHORT_DESCRIPTION, "Export current report data to CSV");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Does nothing when the frame is not showing a report.
        if (getReportFrame().isShowingReport()) {
            ReportPrintBean reportBean = getReportFrame().getPrintReport();
            if (reportBean == null) {
                // The cast needs the report frame to be a JFrame, and the same holds for every
                // dialog in this class.
                JOptionPane.showMessageDialog((JFrame) getReportFrame(), "No data has been generated for report.");
                return;
            }

            List<IpslaReportDataRow> data = reportBean.getIpslaTableRows();
            // A bean with zero rows gets the same message as a missing bean, so no file prompt
            // appears.
            if (data.size() == 0) {
                JOptionPane.showMessageDialog((JFrame) getReportFrame(), "No data has been generated for report.");
                return;
            }

            File file = ClientDialogs.promptExportIpSlaData(super.getServices().getClientPreferences(), (Window) getReportFrame());
            // A null file means the prompt was dismissed, and nothing is written.
            if (file != null) {
                try {
                    // The whole CSV is built in memory before it is written; try-with-resources
                    // closes the writer even when the write throws.
                    try (FileWriter writer = new FileWriter(file)) {
                        writer.write(generateReportCSV(reportBean));
                    }

                } catch (IOException e1) {
                    final String msg = "An error occurred while generating the HTML report";
                    LOGGER.error(msg, e1);
                    showErrorMessage(msg);

                } catch (Exception e1) {
                    final String msg = "An error occurred while generating the HTML report";
                    LOGGER.error(msg, e1);
                    showErrorMessage(msg);
                }
            }

        }
    }

    private void showErrorMessage(String message) {
        JOptionPane.showMessageDialog((JFrame) getReportFrame(), message, "Export IPSLA Report", JOptionPane.ERROR_MESSAGE);
    }

    private String generateReportCSV(ReportPrintBean reportBean) throws Exception {
        CharArrayWriter out = new CharArrayWriter();

        // Header cells and data cells are joined by commas as they stand, so headers A and B give
        // the line A,B.
        boolean firstColumn = true;
        for (String header : reportBean.getTableHeaders()) {
            if (firstColumn) {
                out.write(header);
                firstColumn = false;
            } else {
                out.write("," + header);
            }
        }
        // %n ends each line with the platform line separator.
        out.write(String.format("%n"));

        for (IpslaReportDataRow row : reportBean.getIpslaTableRows()) {
            firstColumn = true;
            for (String cell : row.getCells()) {

                if (firstColumn) {
                    out.write(cell);
                    firstColumn = false;
                } else {
                    out.write("," + cell);
                }
            }
            out.write(String.format("%n"));
        }
        out.close();

        return new String(out.toCharArray());
    }

}
