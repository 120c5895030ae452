/*
 * Holds a summary recordset and a time-series recordset for a REST report, together with an
 * optional recordset name and metadata list. The two-argument constructor rejects null recordsets
 * and leaves the name and metadata null. The four-argument constructor performs no checks, so any
 * of its fields may be null.
 */
package com.melritix.lanet.server.rest;

import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.MetaDataResponse;

import java.util.List;

public final class RestReportRecordsetPair {
    private final Recordset summaryRecordset;
    private final Recordset timeSeriesRecordset;
    private final String summaryRecordsetName;
    private final List<MetaDataResponse> metaDataResponses;

    public RestReportRecordsetPair(Recordset summaryRecordset, Recordset timeSeriesRecordset) {
        ValidationUtils.checkNull(summaryRecordset);
        ValidationUtils.checkNull(timeSeriesRecordset);

        this.summaryRecordset = summaryRecordset;
        this.timeSeriesRecordset = timeSeriesRecordset;
        this.summaryRecordsetName = null;
        this.metaDataResponses = null;
    }

    public RestReportRecordsetPair(Recordset summaryRecordset, Recordset timeSeriesRecordset, String summaryRecordsetName, List<MetaDataResponse> metaDataResponses) {
        this.summaryRecordset = summaryRecordset;
        this.timeSeriesRecordset = timeSeriesRecordset;
        this.summaryRecordsetName = summaryRecordsetName;
        // The list is stored as given rather than copied, so the getter returns the caller's own
        // list.
        this.metaDataResponses = metaDataResponses;
    }

    public Recordset getSummaryRecordset() {
        return summaryRecordset;
    }

    public Recordset getTimeSeriesRecordset() {
        return timeSeriesRecordset;
    }

    public String getSummaryRecordsetName() {
        return summaryRecordsetName;
    }

    public List<MetaDataResponse> getMetaDataResponses() {
        return metaDataResponses;
    }
}
