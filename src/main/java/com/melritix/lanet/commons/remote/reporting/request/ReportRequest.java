/*
 * Serializable request type that exposes the CustomReport it carries.
 */
package com.melritix.lanet.commons.remote.reporting.request;

import com.melritix.lanet.commons.core.report.CustomReport;

import java.io.Serializable;

public interface ReportRequest extends Serializable {

    CustomReport getReport();

}
