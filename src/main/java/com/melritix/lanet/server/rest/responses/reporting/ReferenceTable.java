/*
 * Package-private holder tying a table id to its aggregation data and an optional JoinId that
 * points at the next table. The constructor rejects an empty table id and null data, but allows a
 * null joiningId. The setters skip all validation.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import com.melritix.commons.util.ValidationUtils;

class ReferenceTable {
    String tableId;
    AggregationDataResponse reportData;
    JoinId joiningId;

    public ReferenceTable(String tableId, AggregationDataResponse reportData, JoinId joiningId) {
        ValidationUtils.checkEmptyString(tableId);
        ValidationUtils.checkNull(reportData);
        this.tableId = tableId;
        this.reportData = reportData;
        this.joiningId = joiningId;
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public AggregationDataResponse getReportData() {
        return reportData;
    }

    public void setReportData(AggregationDataResponse reportData) {
        this.reportData = reportData;
    }

    public JoinId getJoiningId() {
        return joiningId;
    }

    public void setJoiningId(JoinId joiningId) {
        this.joiningId = joiningId;
    }
}
