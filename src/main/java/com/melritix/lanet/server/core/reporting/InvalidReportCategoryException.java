/*
 * Checked exception raised when a report's category cannot be used.
 */
package com.melritix.lanet.server.core.reporting;

public class InvalidReportCategoryException extends Exception {
    public InvalidReportCategoryException(String message) {
        super(message);
    }
}
