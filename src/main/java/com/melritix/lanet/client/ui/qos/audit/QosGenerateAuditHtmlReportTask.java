/*
 * Runs as a Callable task that builds the QoS audit HTML reports and writes each one to the file
 * mapped to its report type, copying resource files into that file's directory. In temporary mode
 * it builds the internal report and copies internal resources; otherwise it builds only the
 * requested report types and copies external resources. The result holds only the reports that
 * were written without an IOException. An interrupt seen at any check point deletes what was
 * written so far, and call returns null instead of a partial map.
 */
package com.melritix.lanet.client.ui.qos.audit;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.qos.audit.AuditReportData;
import com.melritix.lanet.commons.core.qos.audit.QosAuditReportType;
import com.melritix.lanet.reporting.ui.ReportUtils;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosGenerateAuditHtmlReportTask implements Callable<Map<QosAuditReportType, File>> {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Target file for each report type; in non-temporary mode its key set also chooses which
     * report types are generated.
     */
    private final Map<QosAuditReportType, File> fileNames;
    private final AuditReportData reportData;
    /**
     * Selects the internal report content and internal resource files instead of the external
     * ones.
     */
    private final boolean isTemporary;
    
    public QosGenerateAuditHtmlReportTask(Map<QosAuditReportType, File> fileNames, AuditReportData reportData, boolean temporary) {
        ValidationUtils.checkNull(fileNames);
        ValidationUtils.checkNull(reportData);

        this.fileNames = fileNames;
        this.reportData = reportData;
        this.isTemporary = temporary;
    }

    @Override
    public Map<QosAuditReportType, File> call() throws Exception {
        LOGGER.info("QoS Audit Report HTML Generated Started");
        // An EnumMap keeps the results in report-type order and receives an entry only after both
        // the HTML write and the resource copy succeeded.
        Map<QosAuditReportType, File> generatedReports = new EnumMap<QosAuditReportType, File>(QosAuditReportType.class);
        QosAuditHtmlReport report = new QosAuditHtmlReport();
        Map<QosAuditReportType, String> content = null;
        // The internal report is built from the data alone, so the requested key set is not
        // passed; any content type without a mapped file is skipped below.
        if (isTemporary) {
            content = report.generateInternalReport(reportData);
        }
        else {
            content = report.generateReport(fileNames.keySet(), reportData);
        }
        // Interruption is checked after generation, before each entry and at the end; each check
        // removes the files written so far through handleCancel and returns null.
        if (Thread.currentThread().isInterrupted()) {
            handleCancel(generatedReports);
            return null;
        }

        for (Map.Entry<QosAuditReportType, String> entry : content.entrySet()) {
            if (!Thread.currentThread().isInterrupted()) {
                File file = fileNames.get(entry.getKey());
                // Content for a report type with no target file produces no file and no result
                // entry.
                if (file != null) {
                    try {
                        ReportUtils.writeReportToWindowsFile(entry.getValue(), file.getName(), file.getParentFile());
                        if (isTemporary) {
                            // Resources go into the same directory as the HTML file and are copied
                            // once per written report.
                            QosAuditReportUtils.copyInternalReportResourceFiles(file.getParentFile());
                        }
                        else {
                            QosAuditReportUtils.copyExternalReportResourceFiles(file.getParentFile());
                        }
                        generatedReports.put(entry.getKey(), file);
                    }
                    catch (IOException ioe) {
                        // A failed write or copy only drops this report from the result; the
                        // remaining entries are still attempted.
                        LOGGER.error("Unable to create report HTML file", ioe);
                    }
                }
            }
            else {
                handleCancel(generatedReports);
                return null;
            }
        }
        if (Thread.currentThread().isInterrupted()) {
            handleCancel(generatedReports);
            return null;
        }
        LOGGER.info("QoS Audit Report HTML Generated Finished");
        return generatedReports;
    }
    
    /**
     * Receives an empty map when cancellation is seen before any report was written.
     */
    private void handleCancel(Map<QosAuditReportType, File> reports) {
        QosAuditReportUtils.cleanupExistingReportFiles(reports);
    }
}
