/*
 * Builds a PDF from the routing report shown in the report frame. The action reads the report type
 * from the frame's panel and asks the user for a save path. It forces a .pdf suffix and confirms
 * any overwrite. It then fills a templater from the panel's result and passes it to the generator
 * with the printable layout template and an output directory. Once the file is generated it opens
 * it, and any failure goes to an error dialog and the log. Only the two adjacency report types
 * produce a file; other types, and panels without a result, show a "no data" message.
 */
package com.melritix.lanet.client.ui.routing.reporting;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.reporting.CustomReportUtils;
import com.melritix.lanet.client.ui.reporting.PrintReportAction;
import com.melritix.lanet.client.ui.reporting.ReportFrame;
import com.melritix.lanet.commons.core.routing.report.RoutingReport;
import com.melritix.lanet.commons.core.routing.report.RoutingReportTamplaterImpl;
import com.melritix.lanet.commons.core.routing.report.RoutingReportType;
import com.melritix.lanet.commons.core.routing.report.RoutingTemplater;
import com.melritix.lanet.server.core.tech.reporting.RoutingReportGenerator;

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

public class RoutingReportPrintAction extends PrintReportAction {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The name is the label on the button or menu item, and the short description becomes its
	 * tooltip.
	 */
	public RoutingReportPrintAction(ClientServices services, ReportFrame reportFrame) {
		super(services, reportFrame);
		this.putValue(Action.NAME, "PDF");
		this.putValue(Action.SHORT_DESCRIPTION, "Generate Printable Report");
	}

	@SuppressWarnings("unchecked")
	@Override
	public void actionPerformed(ActionEvent e) {
		ReportFrame reportFrame = this.getReportFrame();
		// When no report is showing, the action does nothing.
		if (reportFrame.isShowingReport()) {
			RoutingTemplater templater = null;
			this.getServices().getSdfConfigManager();

			// The unchecked cast requires the frame's panel to be a RoutingBaseReportPanel; any
			// other panel type throws ClassCastException here.
			RoutingBaseReportPanel<RoutingReport> basePanel = (RoutingBaseReportPanel<RoutingReport>) reportFrame.getReportPanel();
			RoutingReportType routingReportType = basePanel.getReport().getReportType();

			// Fetched once before the switch and used by both branches as the generator's output
			// directory. cleanOutputDir() is called on it just before each generation.
			File outputDir = this.getOutputDir();

				switch (routingReportType) {
				case ADJACENCY_NEIGHBORS:
					// The panel is cast to the class tied to this report type; a different panel
					// class throws ClassCastException.
					AdjacencyReportPanel pnl = (AdjacencyReportPanel) reportFrame.getReportPanel();
					// A null result means the report has not been executed yet, so the user gets
					// the "no data" dialog instead of a chooser.
					if (pnl.getResult() != null) {

						final JFileChooser chooser = new JFileChooser();
						FileNameExtensionFilter filter = new FileNameExtensionFilter("PDF Documents", "pdf");
						chooser.setFileFilter(filter);
						// Cancelling or closing the dialog returns silently with nothing written.
						int result = chooser.showSaveDialog(null);
						if (result == JFileChooser.APPROVE_OPTION) {

							File pdfFile = chooser.getSelectedFile();
							String filePath = pdfFile.getPath();

							String extension = filter.getExtensions()[0];
							// The suffix check is case-sensitive. For example, "routes" becomes
							// "routes.pdf" and "routes.pdf" stays as it is, but "routes.PDF"
							// becomes "routes.PDF.pdf".
							if (!filePath.endsWith("." + extension)) {
								pdfFile = new File(filePath + "." + extension);
								filePath = pdfFile.getPath();
							}
							// The existence check runs after the suffix is added, so it tests the
							// file that will actually be written. Declining the overwrite prompt
							// aborts the whole action.
							if (pdfFile.exists()) {
								int confirm =
										CustomReportUtils.showOverwriteFileDialog(pdfFile.getName());
								if (confirm != JOptionPane.YES_OPTION)
									return;
							}
							RoutingReport report = pnl.getReport();
							pnl.getResult();
							// The start and end dates are copied from the report parameters onto
							// the report before templating, so the templater sees the range the
							// query used.
							report.setStartDate(report.getRoutingReportParams().getStartDate());
							report.setEndDate(report.getRoutingReportParams().getEndDate());
							// The templater is created around the report, and build() then loads
							// the panel's result into it; both must happen before generation.
							templater = new RoutingReportTamplaterImpl(null, report);
							templater.build(pnl.getResult());
							cleanOutputDir();
							RoutingReportGenerator generator = new RoutingReportGenerator();
							// The generator receives the config manager, the printable template
							// name, the filled templater, the output directory and the target PDF.
							generator.generatePrintableReport(getServices().getSdfConfigManager(), "routing-report-layout-printable.ftl", templater, outputDir, pdfFile, false);
							try {
								// FileNotFoundException must be caught before IOException because
								// it is a subclass. It is reported as a generation problem, while
								// other I/O errors are treated as a failure to open and tell the
								// user where the file is.
								openPrintableReport(pdfFile);
							} catch (FileNotFoundException exp) {
								String message = "A problem occurred while generating the report.";
								JOptionPane.showMessageDialog((JFrame) reportFrame, message,
										"Report Error", JOptionPane.ERROR_MESSAGE);
								LOGGER.error(message, exp);
							} catch (IOException exp) {
								String message =
										"The report could not be opened. The report is generated in " + pdfFile + ".";
								JOptionPane.showMessageDialog((JFrame) reportFrame, message,
										"Report Error", JOptionPane.ERROR_MESSAGE);
								LOGGER.warn(message, exp);
							}
						} else {
							return;
						}
					}else {
						JOptionPane.showMessageDialog(basePanel,
								"No data has been generated for report.");
					}
					break;
				case ADJACENCY_CHANGES:
					// Same flow as the previous case, but the panel class for this type differs
					// and any exception from opening the file is caught.
					NeighborsReportPanel adjPanel = (NeighborsReportPanel) reportFrame.getReportPanel();
					if (adjPanel.getResult() != null) {

						final JFileChooser chooser = new JFileChooser();
						FileNameExtensionFilter filter = new FileNameExtensionFilter("PDF Documents", "pdf");
						chooser.setFileFilter(filter);
						int result = chooser.showSaveDialog(null);
						if (result == JFileChooser.APPROVE_OPTION) {

							File pdfFile = chooser.getSelectedFile();
							String filePath = pdfFile.getPath();

							String extension = filter.getExtensions()[0];
							if (!filePath.endsWith("." + extension)) {
								pdfFile = new File(filePath + "." + extension);
								filePath = pdfFile.getPath();
							}
							if (pdfFile.exists()) {
								int confirm =
										CustomReportUtils.showOverwriteFileDialog(pdfFile.getName());
								if (confirm != JOptionPane.YES_OPTION)
									return;
							}
							RoutingReport report = adjPanel.getReport();
							adjPanel.getResult();
							report.setStartDate(report.getRoutingReportParams().getStartDate());
							report.setEndDate(report.getRoutingReportParams().getEndDate());
							templater = new RoutingReportTamplaterImpl(null, report);
							templater.build(adjPanel.getResult());
							cleanOutputDir();
							RoutingReportGenerator generator = new RoutingReportGenerator();
							generator.generatePrintableReport(getServices().getSdfConfigManager(), "routing-report-layout-printable.ftl", templater, outputDir, pdfFile, false);
							try {
								openPrintableReport(pdfFile);
							} catch (IOException ioe) {
								JOptionPane.showMessageDialog(basePanel,
										"A problem occured generating the HTML report", "Report Error",
										JOptionPane.ERROR_MESSAGE);

								LOGGER.warn("Failed to open HTML report.", ioe);
							} catch (Exception ex) {
								JOptionPane.showMessageDialog(basePanel,
										"A problem occured generating the HTML report", "Report Error",
										JOptionPane.ERROR_MESSAGE);

								LOGGER.warn("Failed to open HTML report.", ex);
							}
						} else {
							return;
						}
					}else {
						JOptionPane.showMessageDialog(basePanel,
								"No data has been generated for report.");
					}
					break;
				default:
					// Any report type without a printable layout ends here.
					JOptionPane.showMessageDialog(basePanel,
							"No data has been generated for report.");
					break;
			}
		}
	}
}
