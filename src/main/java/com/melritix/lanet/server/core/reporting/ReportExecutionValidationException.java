/*
 * Checked exception that declares no constructors or members of its own.
 */
package com.melritix.lanet.server.core.reporting;

@SuppressWarnings("unused")
public class ReportExecutionValidationException extends Exception {
}
