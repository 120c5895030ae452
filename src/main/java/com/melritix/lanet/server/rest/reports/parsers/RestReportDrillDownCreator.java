package com.melritix.lanet.server.rest.reports.parsers;

import com.melritix.commons.recordset.RecordsetCursor;
import com.melritix.lanet.server.core.reporting.rest.ReportId;

import java.util.List;

/**
 * Interface for classes that create {@link RecordsetCursorDrillDown}s from {@link RecordsetCursor}s.
 */
public interface RestReportDrillDownCreator {
    /**
     * Creates drilldowns from a record set.
     *
     * @param record The record to create drilldowns from.
     * @return List of {@link RecordsetCursorDrillDown RecordsetCursorDrillDowns}. Can be empty.
     */
    List<RecordsetCursorDrillDown> create(RecordsetCursor record);

    /**
     * List of reports this instance creates drill downs for.
     *
     * @return A list of {@link ReportId ReportIds}.
     */
    List<ReportId> getRelevantReports();
}
