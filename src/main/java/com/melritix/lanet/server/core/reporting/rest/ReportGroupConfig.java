/*
 * Read-only view of a group of report configs with an id and a name.
 */
package com.melritix.lanet.server.core.reporting.rest;

import java.util.List;

public interface ReportGroupConfig {

    String getId();

    String getName();

    List<ReportConfig> getReports();
}
