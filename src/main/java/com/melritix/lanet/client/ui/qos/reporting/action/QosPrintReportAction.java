/*
 * Exports whatever QoS report the report frame is currently showing to a PDF file the user
 * chooses. actionPerformed gets the target file from setPDFTarget, reads the report type from the
 * panel's QosReport and dispatches to one print helper per family of types. Each helper checks
 * that the panel produced data, builds a matching QosTemplater from it and hands it to
 * generatePDF. generatePDF drives a QosReportGenerator created for each click: it fills a layout
 * template into the output directory, writes the printable PDF to the chosen file and then opens
 * it. Comparison reports also render their on-screen JFreeChart charts to PNG files in the output
 * directory through draw before their helper runs.
 */
package com.melritix.lanet.client.ui.qos.reporting.action;

import com.melritix.lanet.client.core.qos.report.QosSiteReportTemplater;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.qos.reporting.DeviceInterfaceBandwidthComparisonPanel;
import com.melritix.lanet.client.ui.qos.reporting.QosBaseReportPanel;
import com.melritix.lanet.client.ui.qos.reporting.QosBurstableRateComparisonReportPanel;
import com.melritix.lanet.client.ui.qos.reporting.QosBurstableRateReportPanel;
import com.melritix.lanet.client.ui.qos.reporting.QosClassComparisonPanel;
import com.melritix.lanet.client.ui.qos.reporting.QosCpuMemoryTimeseriesPanel;
import com.melritix.lanet.client.ui.qos.reporting.QosNbarComparisonPanel;
import com.melritix.lanet.client.ui.qos.reporting.QosSiteReportPanel;
import com.melritix.lanet.client.ui.qos.reporting.QosWanReportPanel;
import com.melritix.lanet.client.ui.qos.reporting.SiteAlertDetailReportPanel;
import com.melritix.lanet.client.ui.qos.reporting.SiteAlertReportPanel;
import com.melritix.lanet.client.ui.qos.reporting.TopNReport;
import com.melritix.lanet.client.ui.reporting.CustomReportUtils;
import com.melritix.lanet.client.ui.reporting.PrintReportAction;
import com.melritix.lanet.client.ui.reporting.ReportFrame;
import com.melritix.lanet.common.core.qos.report.QosTopNReportTemplater;
import com.melritix.lanet.commons.core.qos.QosTimeSeriesReportTemplater;
import com.melritix.lanet.commons.core.qos.TopNReportData;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportTemplater;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportType;
import com.melritix.lanet.commons.core.qos.report.CpuMemoryReportTemplater;
import com.melritix.lanet.commons.core.qos.report.FlexReportResult;
import com.melritix.lanet.commons.core.qos.report.InterfaceBandwidthUtilizationReportTemplater;
import com.melritix.lanet.commons.core.qos.report.QosFlexTableReportTemplater;
import com.melritix.lanet.commons.core.qos.report.QosInterfaceBandwidthReportTemplater;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.qos.report.QosTemplater;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosSiteBwChartResolvedDto;
import com.melritix.lanet.server.core.tech.reporting.QosReportGenerator;

import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;

public class QosPrintReportAction extends PrintReportAction {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Sets the label shown on buttons or menus to "PDF" and sets the tooltip text; what happens on
     * click comes entirely from actionPerformed.
     */
    public QosPrintReportAction(ClientServices services, ReportFrame reportFrame) {
        super(services, reportFrame);
        putValue(Action.NAME, "PDF");
        putValue(Action.SHORT_DESCRIPTION, "Generate Printable Report");
    }

    /**
     * Only logs when the frame has no report, and stops without a message when the user cancels
     * the file dialog or declines to overwrite. Every other path ends either in PDF generation or
     * in a dialog. Failures while writing chart images are logged and do not stop the PDF step.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        ReportFrame reportFrame = getReportFrame();
        if (reportFrame.isShowingReport()) {
            // Null means the chooser was cancelled or an existing file should not be overwritten,
            // so no work is done.
            final File fileToSave = setPDFTarget();
            if (fileToSave == null) {
                return;
            }
            final ClientServices services = this.getServices();
            services.getSdfConfigManager();
            // The raw cast assumes every reporting panel is a QosBaseReportPanel. The report type
            // read from it decides which narrower panel class the branches below cast to, so a
            // panel that does not match its report type fails with ClassCastException.
            final QosBaseReportPanel<QosReport> basePanel = (QosBaseReportPanel)reportFrame.getReportPanel();
            final QosReport report = basePanel.getReport();
            final QosReportType qosReportType = report.getReportType();
            final File outputDir = this.getOutputDir();
            // A fresh generator is built on each click and shared by whichever helper runs, so no
            // generator state carries over between exports.
            final QosReportGenerator generator = new QosReportGenerator(services.getHistoricalDeviceInfoService());
            // Any report type without a case here falls to default and only shows the no-data
            // dialog; a null report type would throw NullPointerException at this switch.
            switch (qosReportType) {
                case DEVICE_INTERFACE_BANDWIDTH_UTILIZATION: {
                    this.printInterfaceBandwidthReport(services, reportFrame, report, basePanel.getResult(), outputDir, fileToSave, generator);
                    break;
                }
                case DEVICE_CPU_MEMORY_USAGE: {
                    // The CPU/memory panel supplies top-N style data, so this type goes through
                    // printUsageReport rather than the time-series path.
                    final QosCpuMemoryTimeseriesPanel cpuMemPanel = (QosCpuMemoryTimeseriesPanel)reportFrame.getReportPanel();
                    this.printUsageReport(services, reportFrame, report, cpuMemPanel.getTopNResult(), outputDir, fileToSave, generator);
                    break;
                }
                // These four chart types share one time-series templater and take the base panel's
                // historical chart result directly.
                case CLASS:
                case CLASS_DROP:
                case INTERFACE:
                case NBAR: {
                    this.printTimeSeriesReport(services, reportFrame, report, basePanel.getResult(), outputDir, fileToSave, generator);
                    break;
                }
                case DEVICE_INTERFACE_BW: {
                    this.printDeviceInterfaceBwReport(services, reportFrame, report, basePanel.getResult(), outputDir, fileToSave, generator);
                    break;
                }
                case DEVICE_INTERFACE_BW_COMPARISON: {
                    final DeviceInterfaceBandwidthComparisonPanel bwComparison = (DeviceInterfaceBandwidthComparisonPanel)reportFrame.getReportPanel();
                    final ComparisonReportParams comparisonReportParams = (ComparisonReportParams)report.getQosReportParams();
                    // A time comparison has two separate charts, saved as top.png and bottom.png.
                    // Every other comparison type has one combined chart, saved as
                    // chart_printable.png. The same fixed names are used on every export.
                    if (ComparisonReportType.TIME_COMPARISON.equals(comparisonReportParams.getComparisonType())) {
                        // Each image is written in its own try block, so a failure drawing or
                        // writing the first chart still lets the second one and the PDF generation
                        // go ahead; the exception is only logged.
                        try {
                            final File file = new File(outputDir.getAbsolutePath(), "top.png");
                            // Every chart image is rendered at 680 by 220 pixels, whatever the
                            // chart's size on screen.
                            final BufferedImage planType1TwoClasses = this.draw(bwComparison.getChartOne(), 680, 220);
                            ImageIO.write(planType1TwoClasses, "png", file);
                        }
                        catch (Exception ex) {
                            QosPrintReportAction.LOGGER.error("", (Throwable)ex);
                        }
                        try {
                            final File file = new File(outputDir.getAbsolutePath(), "bottom.png");
                            final BufferedImage planType1TwoClasses = this.draw(bwComparison.getChartTwo(), 680, 220);
                            ImageIO.write(planType1TwoClasses, "png", file);
                        }
                        catch (Exception ex) {
                            QosPrintReportAction.LOGGER.error("", (Throwable)ex);
                        }
                    }
                    else {
                        try {
                            final File file2 = new File(outputDir.getAbsolutePath(), "chart_printable.png");
                            final BufferedImage chartImage2 = this.draw(bwComparison.getComparisonChart(), 680, 220);
                            ImageIO.write(chartImage2, "png", file2);
                        }
                        catch (Exception ex) {
                            QosPrintReportAction.LOGGER.error("", (Throwable)ex);
                        }
                    }
                    // Both the base result and the comparison result are passed on, but
                    // printComparisonReport checks only the base result for null.
                    this.printComparisonReport(services, reportFrame, report, bwComparison.getResult(), bwComparison.getComparisonResult(), outputDir, fileToSave, generator);
                    break;
                }
                // Class and NBAR comparisons always produce the two-chart layout, without looking
                // at the comparison type.
                case CLASS_COMPARISON: {
                    final QosClassComparisonPanel classComparison = (QosClassComparisonPanel)reportFrame.getReportPanel();
                    try {
                        final File file = new File(outputDir.getAbsolutePath(), "top.png");
                        final BufferedImage planType1TwoClasses2 = this.draw(classComparison.getChartOne(), 680, 220);
                        ImageIO.write(planType1TwoClasses2, "png", file);
                    }
                    catch (Exception ex) {
                        QosPrintReportAction.LOGGER.error("", (Throwable)ex);
                    }
                    try {
                        final File file = new File(outputDir.getAbsolutePath(), "bottom.png");
                        final BufferedImage planType1TwoClasses2 = this.draw(classComparison.getChartTwo(), 680, 220);
                        ImageIO.write(planType1TwoClasses2, "png", file);
                    }
                    catch (Exception ex) {
                        QosPrintReportAction.LOGGER.error("", (Throwable)ex);
                    }
                    this.printComparisonReport(services, reportFrame, report, classComparison.getResult(), classComparison.getComparisonResult(), outputDir, fileToSave, generator);
                    break;
                }
                case NBAR_COMPARISON: {
                    final QosNbarComparisonPanel nbarComparison = (QosNbarComparisonPanel)reportFrame.getReportPanel();
                    try {
                        final File file = new File(outputDir.getAbsolutePath(), "top.png");
                        final BufferedImage planType1TwoClasses3 = this.draw(nbarComparison.getChartOne(), 680, 220);
                        ImageIO.write(planType1TwoClasses3, "png", file);
                    }
                    catch (Exception ex) {
                        QosPrintReportAction.LOGGER.error("", (Throwable)ex);
                    }
                    try {
                        final File file = new File(outputDir.getAbsolutePath(), "bottom.png");
                        final BufferedImage planType1TwoClasses3 = this.draw(nbarComparison.getChartTwo(), 680, 220);
                        ImageIO.write(planType1TwoClasses3, "png", file);
                    }
                    catch (Exception ex) {
                        QosPrintReportAction.LOGGER.error("", (Throwable)ex);
                    }
                    this.printComparisonReport(services, reportFrame, report, nbarComparison.getResult(), nbarComparison.getComparisonResult(), outputDir, fileToSave, generator);
                    break;
                }
                // All six top-N variants use a panel implementing TopNReport and a single
                // templater, so the variant is told apart only by the report itself.
                case TOP_N_CLASS:
                case TOP_N_CLASS_DROP:
                case TOP_N_INTERFACE:
                case TOP_N_INTERFACE_DROP:
                case TOP_N_CPU_USAGE:
                case TOP_N_MEMORY_USAGE: {
                    final TopNReport topNReportPanel = (TopNReport)reportFrame.getReportPanel();
                    final TopNReportData topNResult = topNReportPanel.getTopNResult();
                    this.printTopNReport(services, reportFrame, report, topNResult, outputDir, fileToSave, generator);
                    break;
                }
                // The site report is built from the panel's destination results DTO rather than
                // from a historical chart result.
                case SITE: {
                    final QosSiteReportPanel reportDestinationPanel = (QosSiteReportPanel)reportFrame.getReportPanel();
                    final QosSiteBwChartResolvedDto dto = reportDestinationPanel.getDestinationResults();
                    this.printSiteReport(services, reportFrame, report, dto, outputDir, fileToSave, generator);
                    break;
                }
                case WAN_SITE: {
                    // These five flex-table types reuse basePanel, which is the same object the
                    // frame returned. They differ only in the panel class that supplies
                    // getFlexResult.
                    final QosWanReportPanel siteReportPanel = (QosWanReportPanel)basePanel;
                    this.printFlexReport(services, reportFrame, report, siteReportPanel.getFlexResult(), outputDir, fileToSave, generator);
                    break;
                }
                case SITE_ALERT: {
                    final SiteAlertReportPanel siteAlertPanel = (SiteAlertReportPanel)basePanel;
                    this.printFlexReport(services, reportFrame, report, siteAlertPanel.getFlexResult(), outputDir, fileToSave, generator);
                    break;
                }
                case SITE_ALERT_DETAIL: {
                    final SiteAlertDetailReportPanel siteAlertDetailPanel = (SiteAlertDetailReportPanel)basePanel;
                    this.printFlexReport(services, reportFrame, report, siteAlertDetailPanel.getFlexResult(), outputDir, fileToSave, generator);
                    break;
                }
                case BURSTABLE_RATE: {
                    final QosBurstableRateReportPanel burstableRateReportPanel = (QosBurstableRateReportPanel)basePanel;
                    this.printFlexReport(services, reportFrame, report, burstableRateReportPanel.getFlexResult(), outputDir, fileToSave, generator);
                    break;
                }
                case BURSTABLE_RATE_COMPARISON: {
                    final QosBurstableRateComparisonReportPanel burstableRateComparisonReportPanel = (QosBurstableRateComparisonReportPanel)basePanel;
                    this.printFlexReport(services, reportFrame, report, burstableRateComparisonReportPanel.getFlexResult(), outputDir, fileToSave, generator);
                    break;
                }
                default: {
                    // Reached for any report type with no print path here; the user sees the same
                    // message as for empty data.
                    JOptionPane.showMessageDialog((JFrame)getReportFrame(), "No data has been generated for report.");
                    break;
                }
            }
        }
        else {
            // No dialog is shown in this case, only the info log entry.
            QosPrintReportAction.LOGGER.info("QOS HTML - NO REPORT");
        }
    }

    /**
     * A PDF is produced only when the data collection is non-empty. dto itself must be non-null
     * because it is dereferenced first.
     */
    private void printSiteReport(final ClientServices services, final ReportFrame reportFrame, final QosReport report, final QosSiteBwChartResolvedDto dto, final File outputDir, final File fileToSave, final QosReportGenerator generator) {
        if (dto.getData().isEmpty()) {
            JOptionPane.showMessageDialog((JFrame)this.getReportFrame(), "No data has been generated for report.");
            return;
        }
        final QosTemplater templater = new QosSiteReportTemplater(services, report);
        templater.build(dto);
        this.generatePDF(reportFrame, templater, outputDir, fileToSave, generator);
    }

    /**
     * Treats the result as empty only when both the model and the event are null, so either one
     * alone is enough to print. topNResult itself must not be null.
     */
    private void printTopNReport(final ClientServices services, final ReportFrame reportFrame, final QosReport report, final TopNReportData topNResult, final File outputDir, final File fileToSave, final QosReportGenerator generator) {
        if (topNResult.getModel() == null && topNResult.getEvent() == null) {
            JOptionPane.showMessageDialog((JFrame)this.getReportFrame(), "No data has been generated for report.");
            return;
        }
        final QosTemplater templater = new QosTopNReportTemplater(services.getHistoricalDeviceInfoService(), services.getHierarchyMonitorModel(), services.getQosQueryEngine(), report);
        templater.build(topNResult);
        this.generatePDF(reportFrame, templater, outputDir, fileToSave, generator);
    }

    /**
     * Follows the same steps as the other helpers: reject missing data with a dialog, build the
     * templater from the result, then generate. Here the result is the base panel's historical
     * chart DTO for class, class drop, interface and NBAR reports.
     */
    private void printTimeSeriesReport(final ClientServices services, final ReportFrame reportFrame, final QosReport report, final QosHistoricalChartDto result, final File outputDir, final File fileToSave, final QosReportGenerator generator) {
        if (result == null) {
            JOptionPane.showMessageDialog((JFrame)reportFrame, "No data has been generated for report.");
            return;
        }
        final QosTemplater templater = new QosTimeSeriesReportTemplater(null, report);
        templater.build(result);
        this.generatePDF(reportFrame, templater, outputDir, fileToSave, generator);
    }

    /**
     * Used for device interface bandwidth utilization. Only a null result counts as missing data,
     * so any non-null chart result goes on to the PDF.
     */
    private void printInterfaceBandwidthReport(final ClientServices services, final ReportFrame reportFrame, final QosReport report, final QosHistoricalChartDto result, final File outputDir, final File fileToSave, final QosReportGenerator generator) {
        if (result == null) {
            JOptionPane.showMessageDialog((JFrame)reportFrame, "No data has been generated for report.");
            return;
        }
        final QosTemplater templater = new InterfaceBandwidthUtilizationReportTemplater(null, report);
        templater.build(result);
        this.generatePDF(reportFrame, templater, outputDir, fileToSave, generator);
    }

    /**
     * Only the base result is checked, and a null comparisonResult is passed unchanged to
     * buildArtifacts. The other helpers call build with a single input instead.
     */
    private void printComparisonReport(final ClientServices services, final ReportFrame reportFrame, final QosReport report, final QosHistoricalChartDto result, final QosHistoricalChartDto comparisonResult, final File outputDir, final File fileToSave, final QosReportGenerator generator) {
        if (result == null) {
            JOptionPane.showMessageDialog((JFrame)reportFrame, "No data has been generated for report.");
            return;
        }
        final QosTemplater templater = new ComparisonReportTemplater(null, report);
        templater.buildArtifacts(result, comparisonResult, false);
        this.generatePDF(reportFrame, templater, outputDir, fileToSave, generator);
    }

    /**
     * Shared by the WAN site, site alert, site alert detail, burstable rate and burstable rate
     * comparison reports; the flex templater gets both the query engine and the historical device
     * info service.
     */
    private void printFlexReport(final ClientServices services, final ReportFrame reportFrame, final QosReport report, final FlexReportResult flexResult, final File outputDir, final File fileToSave, final QosReportGenerator generator) {
        if (flexResult == null) {
            JOptionPane.showMessageDialog((JFrame)reportFrame, "No data has been generated for report.");
            return;
        }
        final QosTemplater templater = new QosFlexTableReportTemplater(services.getQosQueryEngine(), services.getHistoricalDeviceInfoService(), report);
        templater.build(flexResult);
        this.generatePDF(reportFrame, templater, outputDir, fileToSave, generator);
    }

    /**
     * Serves CPU/memory usage reports, which carry TopNReportData. Unlike printTopNReport, it
     * rejects the data only when the whole result is null.
     */
    private void printUsageReport(final ClientServices services, final ReportFrame reportFrame, final QosReport report, final TopNReportData topNResult, final File outputDir, final File fileToSave, final QosReportGenerator generator) {
        if (topNResult == null) {
            JOptionPane.showMessageDialog((JFrame)this.getReportFrame(), "No data has been generated for report.");
            return;
        }
        final QosTemplater templater = new CpuMemoryReportTemplater(services.getQosQueryEngine(), report);
        templater.build(topNResult);
        this.generatePDF(reportFrame, templater, outputDir, fileToSave, generator);
    }

    /**
     * Serves the device interface bandwidth report with its own templater; the null check is the
     * only data check.
     */
    private void printDeviceInterfaceBwReport(final ClientServices services, final ReportFrame reportFrame, final QosReport report, final QosHistoricalChartDto result, final File outputDir, final File fileToSave, final QosReportGenerator generator) {
        if (result == null) {
            JOptionPane.showMessageDialog((JFrame)reportFrame, "No data has been generated for report.");
            return;
        }
        final QosTemplater templater = new QosInterfaceBandwidthReportTemplater(null, report);
        templater.build(result);
        this.generatePDF(reportFrame, templater, outputDir, fileToSave, generator);
    }

    /**
     * Runs in a fixed sequence: clean the output directory, fill the layout template into it,
     * produce the printable layout into fileToSave using the SDF configuration manager, and only
     * then open the file.
     */
    private void generatePDF(final ReportFrame reportFrame, final QosTemplater templater, final File outputDir, final File fileToSave, final QosReportGenerator generator) {
        this.cleanOutputDir();
        generator.generateReport("qos-report-layout.ftl", templater, outputDir, false);
        generator.generatePrintableReport("qos-report-layout-printable.ftl", this.getServices().getSdfConfigManager(), templater, outputDir, fileToSave, false);
        // FileNotFoundException must be caught before IOException because it is a subclass;
        // reversing the two would not compile. Message type 0 is JOptionPane.ERROR_MESSAGE.
        try {
            this.openPDF(fileToSave);
        }
        catch (FileNotFoundException e) {
            final String message = "A problem occurred while generating the report.";
            JOptionPane.showMessageDialog((JFrame)reportFrame, message, "Report Error", 0);
            QosPrintReportAction.LOGGER.warn(message, (Throwable)e);
        }
        catch (IOException e2) {
            // The message includes the path of the target file so the user can locate the report
            // when it cannot be opened.
            final String message = "The report could not be opened. The report is generated in " + fileToSave + ".";
            JOptionPane.showMessageDialog((JFrame)reportFrame, message, "Report Error", 0);
            QosPrintReportAction.LOGGER.warn(message, (Throwable)e2);
        }
    }

    /**
     * Returns the chosen PDF file, or null when the dialog is not approved or the user declines to
     * overwrite an existing file.
     */
    private File setPDFTarget() {
        final JFileChooser chooser = new JFileChooser();
        final FileNameExtensionFilter filter = new FileNameExtensionFilter("PDF Documents", new String[] { "pdf" });
        chooser.setFileFilter(filter);
        final int result = chooser.showSaveDialog(null);
        // 0 is JFileChooser.APPROVE_OPTION; a cancel or an error falls through to the null return
        // below.
        if (result == 0) {
            File fileToSave = chooser.getSelectedFile();
            String filePath = fileToSave.getPath();
            final String extension = filter.getExtensions()[0];
            // The check is case-sensitive: "q3" becomes "q3.pdf" and "q3.pdf" is kept, but
            // "q3.PDF" becomes "q3.PDF.pdf".
            if (!filePath.endsWith("." + extension)) {
                filePath += "." + extension;
                fileToSave = new File(filePath);
            }
            // The existence check runs on the name after the extension is added, so choosing "q3"
            // warns about an existing "q3.pdf". Any non-zero answer from the overwrite dialog
            // cancels the export.
            if (fileToSave.exists() && 0 != CustomReportUtils.showOverwriteFileDialog(fileToSave.getName())) {
                return null;
            }
            return fileToSave;
        }
        return null;
    }

    /**
     * Renders a chart off screen into a new image of the given size; it is used above to produce
     * the comparison chart PNG files.
     */
    public BufferedImage draw(final JFreeChart chart, final int width, final int height) {
        // Image type 1 is BufferedImage.TYPE_INT_RGB, so the resulting PNG has no alpha channel.
        final BufferedImage img = new BufferedImage(width, height, 1);
        final Graphics2D g2 = img.createGraphics();
        // The chart is laid out to fill the whole image area, so the width and height set its
        // proportions.
        chart.draw(g2, new Rectangle2D.Double(0.0, 0.0, width, height));
        // Disposing the graphics context releases its resources once drawing is finished; the
        // image keeps the drawn pixels.
        g2.dispose();
        return img;
    }
}
