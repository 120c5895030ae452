/*
 * Three sort orders that an IP SLA report selection can request.
 */
package com.melritix.lanet.client.ui.ipsla.reporting;

public enum IpslaReportSortOrder {

  PASSING, WARNING, ERRORS;

}
