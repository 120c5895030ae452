/*
 * Checked exception whose only constructor passes a message to Exception.
 */
package com.melritix.lanet.server.core.reporting;

public class ReportParameterValidationException extends Exception {

    public ReportParameterValidationException(String msg) {
        super(msg);
    }

}
