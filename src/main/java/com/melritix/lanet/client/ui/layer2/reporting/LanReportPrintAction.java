/*
 * Exports the report shown in the report frame to a PDF file the user picks in a save dialog.
 * actionPerformed takes one of two paths depending on the panel type. For a LanReportPanel, the
 * report is filled into a LanReportTemplater and rendered by LanReportGenerator with a printable
 * template. For a BaseLanReportPanel, its STP port results become HTML through a table templater;
 * that HTML is written as an index file in the output directory and rendered to PDF with
 * ITextRenderer. Both paths open the finished PDF with the inherited openPDF, and any failure is
 * shown in a dialog and logged.
 */
package com.melritix.lanet.client.ui.layer2.reporting;

import com.melritix.lanet.client.core.devicestore.ClientDeviceSystemNameResolver;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.reporting.ReportPanel;
import com.melritix.lanet.client.ui.qos.reporting.B64ImgReplacedElementFactory;
import com.melritix.lanet.client.ui.reporting.CustomReportUtils;
import com.melritix.lanet.client.ui.reporting.PrintReportAction;
import com.melritix.lanet.client.ui.reporting.ReportFrame;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.lan.LanJobListResult;
import com.melritix.lanet.commons.core.lan.LanReportService;
import com.melritix.lanet.commons.core.lan.StpPort;
import com.melritix.lanet.commons.core.lan.reporting.LanReport;
import com.melritix.lanet.commons.core.lan.reporting.LanReportParams;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.remote.request.LanTimeRangeDeviceVlanParams;
import com.melritix.lanet.server.core.lan.reporting.LanReportTemplater;
import com.melritix.lanet.server.core.tech.reporting.GenericTableHtmlReportGenerator;
import com.melritix.lanet.server.core.tech.reporting.GenericTableReportTemplater;
import com.melritix.lanet.server.core.tech.reporting.LanReportGenerator;
import com.melritix.lanet.server.core.tech.reporting.StpStateReportTemplater;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xhtmlrenderer.layout.SharedContext;
import org.xhtmlrenderer.pdf.ITextRenderer;

public class LanReportPrintAction extends PrintReportAction {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Name of the HTML file that the STP path writes into the output directory and then reads back
     * for rendering; both the write and the read use this constant, so they always point at the
     * same file.
     */
    private static final String REPORT_FILE_NAME = "index.html";

    private final HistoricalDeviceInfoService historicalDeviceInfoService;

    private final ClientPreferences clientPreferences;

    /**
     * Keeps the historical device info service and client preferences from services for both
     * export paths; NAME gives the action its "PDF" label.
     */
    public LanReportPrintAction(ClientServices services, ReportFrame reportFrame) {
        super(services, reportFrame);
        this.historicalDeviceInfoService = services.getHistoricalDeviceInfoService();
        this.clientPreferences = services.getClientPreferences();
        putValue(NAME, "PDF");
        putValue(SHORT_DESCRIPTION, "Generate Printable Report");
    }

    /**
     * Returns the file to write, or null when the user cancels the chooser or declines to
     * overwrite; callers treat null as a quiet stop with no error.
     */
    private static File showSaveDialog() {
        final JFileChooser chooser = new JFileChooser();
        final FileNameExtensionFilter filter = new FileNameExtensionFilter("PDF Documents", "pdf");
        chooser.setFileFilter(filter);

        final int result = chooser.showSaveDialog(null);
        if (result != JFileChooser.APPROVE_OPTION) {
            return null;
        }

        File pdfFile = chooser.getSelectedFile();
        String filePath = pdfFile.getPath();
        String extension = filter.getExtensions()[0];
        // The filter's first extension is appended when it is missing, so "report" becomes
        // "report.pdf" and "report.pdf" is kept; the overwrite check then runs on the adjusted
        // name, not the typed one.
        if (!filePath.endsWith("." + extension)) {
            pdfFile = new File(filePath + "." + extension);
            filePath = pdfFile.getPath();
        }
        if (pdfFile.exists()) {
            if (CustomReportUtils.showOverwriteFileDialog(pdfFile.getName()) != JOptionPane.OK_OPTION) {
                return null;
            }
        }

        return pdfFile;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final ReportFrame frame = getReportFrame();
        // With no report on screen there is nothing to export.
        if (!frame.isShowingReport()) {
            // Nothing to do
            return;
        }

        final ReportPanel<?> panel = getReportFrame().getReportPanel();
        final CustomReport customReport = panel.getReport();
        // Declared outside the try so the IOException handler can name the target file in its
        // message.
        File pdfFile = null;

        try {
            if (panel instanceof LanReportPanel) {
                LanReportPanel reportPanel = (LanReportPanel) getReportFrame().getReportPanel();
                LanReportService lanReportService = getServices().getLanReportService();
                LanReport report = reportPanel.getReport();
                if (report.getReportParams().getDeviceSerial() == null) {
                    // Need to update the report parameters
                    final DeviceSerial serial = reportPanel.getSelectedDeviceSerial();
                    // Range, direction and dates are copied unchanged; only the device serial
                    // comes from the panel, and the report object is changed in place.
                    final LanReportParams params = new LanReportParams(report.getReportParams().getReportRange(), serial,
                            report.getReportParams().getDirection(),
                            report.getReportParams().getStartDate(),
                            report.getReportParams().getEndDate());
                    report.setReportParams(params);
                }
                LanReportTemplater templater = new LanReportTemplater(historicalDeviceInfoService, lanReportService, report);
                // Without a generated event there is no data to template, so the user is told and
                // no file is written.
                if (reportPanel.getEvent() == null) {
                    JOptionPane.showMessageDialog((LanReportPanel) getReportFrame().getReportPanel(), "No data has been generated for report.");
                    return;
                }
                templater.buildArtifacts(reportPanel.getEvent());
                cleanOutputDir();
                LanReportGenerator generator = new LanReportGenerator();
                File outputDir = getOutputDir();
                pdfFile = showSaveDialog();
                if (pdfFile == null) {
                    return;
                }
                // Renders with the "lan-report-layout-printable.ftl" template and the SDF config
                // manager, using outputDir for working files and pdfFile as the result; the return
                // that follows skips the STP path below.
                generator.generatePrintableReport(getServices().getSdfConfigManager(), "lan-report-layout-printable.ftl", templater, outputDir, pdfFile, false);
                openPDF(pdfFile);
                return;
            }
            // Any other panel type is not exported, and the action ends without a message.
            if (!(panel instanceof BaseLanReportPanel)) {
                return;
            }
            BaseLanReportPanel reportPanel = (BaseLanReportPanel) panel;
            // STP path: the panel's results are read as a list of STP ports, and null means no
            // report has been run yet.
            LanJobListResult<StpPort> reportResults = (LanJobListResult<StpPort>) reportPanel.getReportResults();
            if (reportResults == null) {
                JOptionPane.showMessageDialog((JFrame) getReportFrame(), "No data has been generated for report.");
                return;
            }
            // The parameters of the request that produced the results go to the templater, so the
            // PDF describes the query that was actually run.
            LanTimeRangeDeviceVlanParams reportParams = (LanTimeRangeDeviceVlanParams) reportResults.getRequest()
                    .getRequestParams();
            StpStateReportResultsPanel resultsPanel = (StpStateReportResultsPanel) reportPanel.getReportResultsPanel();
            ClientDeviceSystemNameResolver systemNameResolver = new ClientDeviceSystemNameResolver(historicalDeviceInfoService);
            // The templater also gets the user's device-name preference, the report name, and the
            // results table's current column order and rows, so the PDF follows the on-screen
            // table.
            GenericTableReportTemplater templater = new StpStateReportTemplater(systemNameResolver,
                    clientPreferences.getUseDeviceNamePreference(), customReport.getName(), reportParams,
                    resultsPanel.getColumnOrder(), resultsPanel.getTableData());
            final File outputDir = getOutputDir();
            pdfFile = showSaveDialog();
            // A null file means the user cancelled, and nothing is written.
            if (pdfFile != null) {
                // Generate the HTML
                final String htmlString = GenericTableHtmlReportGenerator.generatePrintableReport(templater, outputDir, false);
                // The directory is created if needed before the HTML file is written into it and
                // read back as htFile.
                outputDir.mkdirs();
                ReportUtils2.writeReportToWindowsFile(htmlString, REPORT_FILE_NAME, outputDir);
                File htFile = new File(outputDir.getAbsolutePath(), REPORT_FILE_NAME);
                // The renderer is set up for print, non-interactive output, with
                // B64ImgReplacedElementFactory handling replaced elements in the HTML.
                ITextRenderer renderer = new ITextRenderer();
                SharedContext sharedContext = renderer.getSharedContext();
                sharedContext.setPrint(true);
                sharedContext.setInteractive(false);
                sharedContext.setReplacedElementFactory(new B64ImgReplacedElementFactory());
                sharedContext.getTextRenderer().setSmoothingThreshold(0);
                // The calls run in a required order: setDocument, then layout, then createPDF.
                // finishPDF completes the document before try-with-resources closes the stream.
                renderer.setDocument(htFile);
                renderer.layout();
                try (OutputStream outputStream = new FileOutputStream(pdfFile)) {
                    renderer.createPDF(outputStream);
                    renderer.finishPDF();
                }
                LOGGER.info("Finished generating report at " + pdfFile.getPath());
                super.openPDF(pdfFile);
            }
        } catch (FileNotFoundException fnf) {
            String message = "A problem occurred while generating the report.";
            JOptionPane.showMessageDialog((JPanel) panel, message, "Report Error", JOptionPane.ERROR_MESSAGE);
            LOGGER.warn(message, fnf);
        } catch (IOException io) {
            String message = "The report could not be opened. The report is generated in " + pdfFile + ".";
            JOptionPane.showMessageDialog((JPanel) panel, message, "Report Error", JOptionPane.ERROR_MESSAGE);
            LOGGER.warn(message, io);
        } catch (Exception ex) {
            // Catch all other exceptions.
            JOptionPane.showMessageDialog((JPanel) panel, "A problem occurred while generating the report", "Report Error",
                    JOptionPane.ERROR_MESSAGE);
            // Anything else, such as a failed cast or a renderer error, gets a generic dialog and
            // an error-level log that includes the stack trace.
            LOGGER.error("Failed to create report. " + ex.getMessage(), ex);
        }
    }
}
