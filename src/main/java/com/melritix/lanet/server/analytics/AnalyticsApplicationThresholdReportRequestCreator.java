/*
 * Builds an analytics report request for one application anomaly. It combines a ReportKey with a
 * time range to make query parameters and picks the report id and title by anomaly type. The
 * parameters hold the start and end dates, the device serial, a flex search on flow.app equal to
 * the application, and an optional flow direction. The title is prefixed with the application's
 * group name whenever the groups manager knows one.
 */
package com.melritix.lanet.server.analytics;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.analytics.AnalyticsReportingConstants.AnomalyType;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.RelationalOperator;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.StandardExpression;
import com.melritix.lanet.server.core.applications.ApplicationGroup;
import com.melritix.lanet.server.core.applications.ApplicationGroupsManager;
import com.melritix.lanet.server.rest.flow.AnalyticsReportFactory;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.QueryParametersContainer;
import com.melritix.lanet.server.rest.reports.ReportCategory;
import com.melritix.lanet.server.rest.requests.reporting.SingleReportPojo;

import java.util.Date;
import java.util.Objects;

import net.jcip.annotations.Immutable;

public class AnalyticsApplicationThresholdReportRequestCreator {

    /**
     * Used only to find the application's group for the report title.
     */
    private final ApplicationGroupsManager applicationGroupsManager;

    public AnalyticsApplicationThresholdReportRequestCreator(ApplicationGroupsManager applicationGroupsManager) {
        ValidationUtils.checkNull(applicationGroupsManager);
        this.applicationGroupsManager = applicationGroupsManager;
    }

    /**
     * Times are epoch milliseconds, wrapped into Dates unchanged. Anomaly types other than the two
     * handled below throw IllegalStateException.
     */
    public SingleReportPojo createReport(final long startTimeMillis, final long endTimeMillis, ReportKey reportKey) {
        ValidationUtils.checkNull(reportKey);
        AnomalyType type = reportKey.getType();
        DeviceSerial serial = reportKey.getSerial();
        String applicationName = reportKey.getApplicationName();
        String flowDirection = reportKey.getDirection();

        QueryParametersContainer parameters = createParameters(serial, applicationName, flowDirection, startTimeMillis, endTimeMillis);

        SingleReportPojo pojo;
        ApplicationGroup applicationGroup = applicationGroupsManager.getGroupForApplication(applicationName);
        // For application "ssh" in group "Remote" this gives "ssh (Remote)", so a
        // BASIC_UTILIZATION title reads "ssh (Remote) Bandwidth Insights". Without a group it is
        // just "ssh".
        String formattedApplication = applicationGroup == null ? applicationName : String.format("%s (%s)", applicationName, applicationGroup.getName());
        // type is never null here because ReportKey rejects a null type.
        switch (type) {
            case BASIC_UTILIZATION:
                pojo = ReportJsonRequestCreator.createInstructions(
                        ReportCategory.ANALYTICS,
                        AnalyticsReportFactory.ReportType.APPLICATION_BANDWIDTH_ANOMALIES.getReportId(),
                        parameters);
                pojo.setReportName(formattedApplication + " Bandwidth Insights");
                break;
            case AVC_NETWORK_DELAY:
                pojo = ReportJsonRequestCreator.createInstructions(
                        ReportCategory.ANALYTICS,
                        AnalyticsReportFactory.ReportType.NETWORK_DELAY_ANOMALIES.getReportId(),
                        parameters);
                pojo.setReportName(formattedApplication + " Network Delay Insights");
                break;
            default:
                throw new IllegalStateException("Unhandled type: " + type);
        }

        return pojo;
    }

    /**
     * Serial and application are checked again because this static helper can be reached without a
     * ReportKey.
     */
    private static QueryParametersContainer createParameters(DeviceSerial serial, String application, String flowDirection, long startTimeMillis, long endTimeMillis) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(application);

        // Restricts the report to flows whose flow.app equals the given application name.
        String flexSearchString = new StandardExpression("flow.app",
                RelationalOperator.EQUALS,
                application)
                .format();

        ParameterContainerBuilder builder = new ParameterContainerBuilder()
                .addParameter(QueryParameterType.START_DATE, new Date(startTimeMillis))
                .addParameter(QueryParameterType.END_DATE, new Date(endTimeMillis))
                .addParameter(QueryParameterType.DEVICE_SERIAL, serial)
                .addParameter(QueryParameterType.FLEX_SEARCH, flexSearchString);
        // A null direction adds no FLOW_DIRECTION parameter at all, rather than an empty one.
        if (flowDirection != null) {
            builder.addParameter(QueryParameterType.FLOW_DIRECTION, flowDirection);
        }

        return builder.getContainer();
    }

    /**
     * Value object identifying one anomaly report. Equality and hashing cover all four fields, so
     * it can serve as a map or set key.
     */
    @Immutable
    public static final class ReportKey {
        private final AnomalyType type;
        private final DeviceSerial serial;
        private final String applicationName;
        private final String direction;

        public ReportKey(AnomalyType type,
                         DeviceSerial serial,
                         String applicationName,
                         String direction) {
            // Only direction is left unchecked and may be null.
            ValidationUtils.checkNull(type);
            ValidationUtils.checkNull(serial);
            ValidationUtils.checkNull(applicationName);
            this.type = type;
            this.serial = serial;
            this.applicationName = applicationName;
            this.direction = direction;
        }

        public AnomalyType getType() {
            return type;
        }

        public DeviceSerial getSerial() {
            return serial;
        }

        public String getApplicationName() {
            return applicationName;
        }

        public String getDirection() {
            return direction;
        }

        /**
         * Objects.equals lets two keys with null directions compare equal. Exact class comparison
         * keeps subclasses unequal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ReportKey reportKey = (ReportKey) o;
            return Objects.equals(type, reportKey.type) &&
                    Objects.equals(serial, reportKey.serial) &&
                    Objects.equals(applicationName, reportKey.applicationName) &&
                    Objects.equals(direction, reportKey.direction);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, serial, applicationName, direction);
        }
    }

}
