/*
 * Declares an empty marker interface; implementing it adds no methods.
 */
package com.melritix.lanet.client.ui.netflow.reporting;

public interface NFReportAction {
}
