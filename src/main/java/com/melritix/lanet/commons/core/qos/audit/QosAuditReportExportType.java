/*
 * Export formats for the audit report, each with its default file extension; for example, HTML
 * maps to "htm".
 */
package com.melritix.lanet.commons.core.qos.audit;

public enum  QosAuditReportExportType {
    HTML("htm"),
    CSV("csv");

    private final String fileExtension;

    QosAuditReportExportType(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getDefaultFileExtension() {
        return fileExtension;
    }
}
