/*
 * Builds a PDF of the report shown in a report frame and then opens it. actionPerformed needs the
 * frame's selected report to be an IpslaReport, and its panel to be an IpslaReportPanel that holds
 * a computed result. It then asks for a target file, adds the pdf extension if missing and
 * confirms any overwrite. Next it picks a templater class from the report type and fills it from
 * the panel result. The templater goes to IpslaReportGenerator together with a layout name, and
 * the written file is opened last.
 */
package com.melritix.lanet.client.ui.ipsla.reporting.action;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.reporting.IpslaReportPanel;
import com.melritix.lanet.client.ui.reporting.CustomReportUtils;
import com.melritix.lanet.client.ui.reporting.PrintReportAction;
import com.melritix.lanet.client.ui.reporting.ReportFrame;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportType;
import com.melritix.lanet.commons.core.ipsla.report.IpslaTemplater;
import com.melritix.lanet.server.core.ipsla.report.IpslaOverallHealthReportTemplate;
import com.melritix.lanet.server.core.ipsla.report.IpslaSingleTestReportTemplate;
import com.melritix.lanet.server.core.ipsla.report.IpslaSingleTypeReportTemplate;
import com.melritix.lanet.server.core.ipsla.report.IpslaSystemHealthReportTemplate2;
import com.melritix.lanet.server.core.ipsla.report.IpslaVideoThresholdTemplate;
import com.melritix.lanet.server.core.ipsla.report.IpslaVideoTimeSeriesTemplate;
import com.melritix.lanet.server.core.tech.reporting.IpslaReportGenerator;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpslaPrintReportAction extends PrintReportAction {

    private static final Logger LOGGER = LogManager.getLogger();

    public IpslaPrintReportAction(final ClientServices services, final ReportFrame reportFrame) {
        super(services, reportFrame);
        putValue(Action.NAME, "PDF");
        putValue(Action.SHORT_DESCRIPTION, "Generate Printable Report");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ReportFrame reportFrame = getReportFrame();

        // Nothing happens unless the frame is showing a report.
        if (reportFrame.isShowingReport()) {
            IpslaTemplater templater = null;
            IpslaReport report = (IpslaReport) reportFrame.getSelectedReport();
            IpslaReportType reportType = report.getReportType();
            HistoricalDeviceInfoService historicalDeviceinfo = getServices().getHistoricalDeviceInfoService();
            SdfConfigManager configManager = getServices().getSdfConfigManager();
            getServices().getCSPIpslaReportService();
            IpslaReportPanel reportPanel = (IpslaReportPanel) reportFrame.getReportPanel();

            // Stops before any file prompt when the panel has no result to render.
            if (reportPanel.getResult() == null) {
                JOptionPane.showMessageDialog((JFrame) getReportFrame(), "No data has been generated for report.");
                return;
            }

            File outputDir = getOutputDir();

            JFileChooser chooser = new JFileChooser();
            FileNameExtensionFilter filter = new FileNameExtensionFilter("PDF Documents", "pdf");
            chooser.setFileFilter(filter);

            // Passing null as the parent leaves the save dialog with no owner window, so it is
            // placed independently of the report frame.
            int result = chooser.showSaveDialog(null);
            if (result != JFileChooser.APPROVE_OPTION) {
                return;
            }

            File pdfFile = chooser.getSelectedFile();

            String filePath = pdfFile.getPath();
            // The filter's first extension, pdf, is appended when the chosen path lacks it; for
            // example, a path ending in q3 becomes q3.pdf, while q3.pdf stays as it is.
            String extension = filter.getExtensions()[0];

            if (!filePath.endsWith("." + extension)) {
                pdfFile = new File(filePath + "." + extension);
                filePath = pdfFile.getPath();
            }

            // The overwrite prompt runs only for a file that exists, and only after the extension
            // is added, so it checks the path that will actually be written.
            if (pdfFile.exists() && CustomReportUtils.showOverwriteFileDialog(pdfFile.getName()) != JFileChooser.APPROVE_OPTION) {
                return;
            }

            // Each of the six report types maps to its own templater, and all of them are built
            // from the same device info service, config manager and report.
            switch (reportType) {
                case OVERALL_HEALTH:
                    templater = new IpslaOverallHealthReportTemplate(historicalDeviceinfo, configManager, report);
                    break;
                case SYSTEM_HEALTH:
                    templater = new IpslaSystemHealthReportTemplate2(historicalDeviceinfo, configManager, report);
                    break;
                case SINGLE_TYPE_HEALTH:
                    templater = new IpslaSingleTypeReportTemplate(historicalDeviceinfo, configManager, report);
                    break;
                case SINGLE_TEST_TIME_SERIES:
                    templater = new IpslaSingleTestReportTemplate(historicalDeviceinfo, configManager, report);
                    break;
                case VIDEO_OPERATION_THRESHOLD:
                    templater = new IpslaVideoThresholdTemplate(historicalDeviceinfo, configManager, report);
                    break;
                case VIDEO_OPERATION_TIME_SERIES:
                    templater = new IpslaVideoTimeSeriesTemplate(historicalDeviceinfo, configManager, report);
                    break;
                default:
                    break;
            }

            // build fills the templater with the panel's result before any output is generated.
            templater.build(reportPanel.getResult());
            // cleanOutputDir runs after building and before generation; outputDir, fetched
            // earlier, goes to the generator together with the target PDF file.
            cleanOutputDir();

            IpslaReportGenerator generator = new IpslaReportGenerator();

            generator.generatePrintableReport("ipsla-layout-printable.ftl", getServices().getSdfConfigManager(), templater, outputDir, pdfFile, false, getServices().getIpAddressProperties());

            try {
                // FileNotFoundException is caught before IOException because it is a subclass of
                // it. It gets a generic message, while any other IOException tells the user where
                // the PDF was written.
                openPrintableReport(pdfFile);
            } catch (FileNotFoundException exp) {
                String message = "A problem occurred while generating the report.";
                JOptionPane.showMessageDialog((JFrame) reportFrame,
                        message, "Report Error",
                        JOptionPane.ERROR_MESSAGE);
                LOGGER.warn(message, exp);
            } catch (IOException exp) {
                String message = "The report could not be opened. The report is generated in " + pdfFile + ".";
                JOptionPane.showMessageDialog((JFrame) reportFrame,
                        message, "Report Error",
                        JOptionPane.ERROR_MESSAGE);
                LOGGER.warn(message, exp);
            }
        }
    }
}
