/*
 * Describes which reports an alert can drill down into and turns that description into a report
 * drill-down source field. Each AlertDrilldownReport holds one report's id, category, name, query
 * parameter types and optional direction, sort and display filter, and can be assembled with its
 * Builder. An AlertReportDrilldownDefinition holds a list of such reports, passed through
 * ValidationUtils.checkEmptyCollection. When asked for a source field, it pulls a
 * QueryParametersContainer from the caller's supplier and hands both the reports and the container
 * to AlertDrillDownUtils to build a multi-report drill-down.
 */
package com.melritix.lanet.server.core.alerts2.drilldown;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.ReportDrilldownSourceField;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.QueryParametersContainer;
import com.melritix.lanet.server.rest.reports.ReportCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.concurrent.Immutable;

/**
 * Definition for report drill-downs. The definition generates the source field for a report
 * drill-down.
 */
@Immutable
public final class AlertReportDrilldownDefinition implements AlertDrilldownDefinition<ReportDrilldownSourceField, QueryParametersContainer> {

    /**
     * The caller's list itself, not a copy; getAlertDrilldownReports returns this same reference.
     */
    private final List<AlertDrilldownReport> alertDrilldownReports;

    public AlertReportDrilldownDefinition(final List<AlertDrilldownReport> alertDrilldownReports) {
        ValidationUtils.checkEmptyCollection(alertDrilldownReports);
        this.alertDrilldownReports = alertDrilldownReports;
    }

    public List<AlertDrilldownReport> getAlertDrilldownReports() {
        return alertDrilldownReports;
    }

    @Override
    public ReportDrilldownSourceField extractDrilldownSourceField(final Supplier<QueryParametersContainer> requiredFieldsExtractor) {
        ValidationUtils.checkNull(requiredFieldsExtractor);
        // The supplier is called only after the null check and exactly once per call, so any work
        // it does to gather the query parameters happens here. The reports and the resulting
        // container go together to AlertDrillDownUtils.createMultiReportsAlertDrilldown.
        return new ReportDrilldownSourceField(AlertDrillDownUtils.createMultiReportsAlertDrilldown(alertDrilldownReports, requiredFieldsExtractor.get()));
    }

    /**
     * Holds one report target of a drill-down; all fields are final and set once in the
     * constructor.
     */
    public static class AlertDrilldownReport {

        // The report category parameter thread safety is enforced through it being an enum.
        // The report ID thread safety is enforced through immutability.
        // The report name parameter thread safety is enforced through immutability.
        private final String reportId;
        private final ReportCategory reportCategory;
        private final String reportName;
        private final List<QueryParameterType<?>> queryParameterTypes;
        private final String direction;
        private final String displayFilter;
        private final TotalDataSortBy totalDataSortBy;

        public AlertDrilldownReport(final String reportId, final ReportCategory reportCategory, final String reportName, final List<QueryParameterType<?>> queryParameterTypes, final String direction, final TotalDataSortBy totalDataSortBy, final String displayFilter) {
            // Only the id, category, name and parameter type list are passed to this check.
            // Direction, totalDataSortBy and displayFilter are stored without one, and come
            // through as null from a Builder whose matching setters were never called.
            ValidationUtils.checkAllNull(new Object[]{reportId, reportCategory, reportName, queryParameterTypes});

            this.reportId = reportId;
            this.reportCategory = reportCategory;
            this.reportName = reportName;
            this.queryParameterTypes = queryParameterTypes;
            this.direction = direction;
            this.totalDataSortBy = totalDataSortBy;
            this.displayFilter = displayFilter;
        }

        public String getReportId() {
            return reportId;
        }

        public ReportCategory getReportCategory() {
            return reportCategory;
        }

        public String getReportName() {
            return reportName;
        }

        public List<QueryParameterType<?>> getQueryParameterTypes() {
            return queryParameterTypes;
        }

        public String getDirection() {
            return direction;
        }

        public TotalDataSortBy getTotalDataSortBy() {
            return totalDataSortBy;
        }

        public String getDisplayFilter() {
            return displayFilter;
        }

        public static class Builder {

            /**
             * Kept as an int and only turned into text in build. If withReportId is never called
             * it stays 0 and the built report gets the id "0", while withReportId(42) yields "42".
             */
            private int reportId;
            private String reportName;
            private ReportCategory reportCategory;
            /**
             * Starts as an empty list so that build passes a non-null list even when
             * withQueryParameterTypes is never called; the other reference fields start as null.
             */
            private List<QueryParameterType<?>> queryParameterTypes = new ArrayList<>();
            private String direction;
            private TotalDataSortBy totalDataSortBy;
            private String displayFilter;

            public int getReportId() {
                return reportId;
            }

            public Builder withReportId(final int reportId) {
                ValidationUtils.checkNull(reportId);
                this.reportId = reportId;
                return this;
            }

            public ReportCategory getReportCategory() {
                return reportCategory;
            }

            public Builder withReportCategory(final ReportCategory reportCategory) {
                ValidationUtils.checkNull(reportCategory);
                this.reportCategory = reportCategory;
                return this;
            }

            public List<QueryParameterType<?>> getQueryParameterTypes() {
                return queryParameterTypes;
            }

            /**
             * Replaces the default list with the caller's list rather than adding to it.
             */
            public Builder withQueryParameterTypes(final List<QueryParameterType<?>> queryParameterTypes) {
                ValidationUtils.checkNull(queryParameterTypes);
                this.queryParameterTypes = queryParameterTypes;
                return this;
            }

            public String getReportName() {
                return reportName;
            }

            public Builder withReportName(final String reportName) {
                ValidationUtils.checkNull(reportName);
                this.reportName = reportName;
                return this;
            }

            public Builder withDirection(final String direction) {
                ValidationUtils.checkNull(direction);
                this.direction = direction;
                return this;
            }

            public Builder withTotalDataSortBy(final TotalDataSortBy totalDataSortBy) {
                ValidationUtils.checkNull(totalDataSortBy);
                this.totalDataSortBy = totalDataSortBy;
                return this;
            }

            public Builder withDisplayFilter(final String displayFilter) {
                ValidationUtils.checkNull(displayFilter);
                this.displayFilter = displayFilter;
                return this;
            }

            /**
             * The per-setter checks cover only values that were set. An unset category or name
             * stays null and meets the constructor's check only at this point.
             */
            public AlertDrilldownReport build() {
                return new AlertDrilldownReport(String.valueOf(reportId), reportCategory, reportName, queryParameterTypes, direction, totalDataSortBy, displayFilter);
            }
        }
    }
}
