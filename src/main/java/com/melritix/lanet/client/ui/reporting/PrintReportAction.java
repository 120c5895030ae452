/*
 * Base for report actions that write output into a fixed client_reports folder under the
 * application data directory and open finished files through UiUtils.openFile.
 */
package com.melritix.lanet.client.ui.reporting;

import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.reporting.action.ReportAction;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public abstract class PrintReportAction extends ReportAction {
	private static final String PRINT_OUTPUT_DIR = "client_reports";

	public PrintReportAction(ClientServices services, ReportFrame reportFrame) {
		super(services, reportFrame);
	}

	/**
	 * Both open methods make the same call, and subclasses can override either one separately.
	 */
	protected void openPrintableReport(File pdfFile) throws IOException {
		UiUtils.openFile(pdfFile);
	}

	protected void openPDF(File pdfFile) throws IOException {
		UiUtils.openFile(pdfFile);
	}

	/**
	 * Clean the directory for generating PDF reports
	 */
	protected void cleanOutputDir() {
		// Deletes the whole folder and its contents; deleteQuietly ignores a missing folder and
		// swallows failures, so the caller never sees an error.
		FileUtils.deleteQuietly(new File(getServices().getFileLocations().getAppDataDir(), PRINT_OUTPUT_DIR));
	}

	/**
	 * Builds the same path as cleanOutputDir without creating the folder, so it may not exist
	 * after a cleanup.
	 */
	public File getOutputDir() {
		return new File(getServices().getFileLocations().getAppDataDir(), PRINT_OUTPUT_DIR);
	}
}
