/*
 * Fixes ReportGroupsConfigManager's group type to SavedReportGroup, adding no members.
 */
package com.melritix.lanet.server.core.schedulereports;

import com.melritix.lanet.server.core.reporting.saved.ReportGroupsConfigManager;

public class SavedReportGroups extends ReportGroupsConfigManager<SavedReportGroup> {

}
