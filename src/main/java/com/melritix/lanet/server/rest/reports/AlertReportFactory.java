/*
 * Maps numeric report ids to the five alert-count report types, creates a new report object for an
 * id, and describes each report as an AlertReportResource. An id string is parsed to an int and
 * looked up in ReportType.SUPPORTED_REPORTS, and getReport switches on the result to build the
 * report. getReportResource fills the resource from that report's chart types and required
 * parameters, plus options and default values from QueryParameterInputOptionsManager. Unparseable
 * or unknown ids give null rather than an exception.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.server.core.alerts2.AlertCountByCategoryReport;
import com.melritix.lanet.server.core.alerts2.AlertCountBySeverityReport;
import com.melritix.lanet.server.core.alerts2.AlertDefinitionManager;
import com.melritix.lanet.server.core.alerts2.AlertReportQueryManager;
import com.melritix.lanet.server.rest.parameters.DefaultParameterValueContainer;
import com.melritix.lanet.server.rest.parameters.QueryParameterInputOptionsManager;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.resources.AlertReportResource;
import com.melritix.lanet.server.rest.resources.ParameterValueResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AlertReportFactory {
    /**
     * Shared group label for all five report types.
     */
    private final static String BY_COUNT = "By Count";


    public final static String EXECUTION_TYPE = "executionType";
    public final static String FLEX_SEARCH = "flexSearch";

    /**
     * Maps the two parameter types AlertCountBaseReport requires to their request names.
     */
    public static final Map<QueryParameterType<?>, String> PARAMETER_MAP;

    static {
        ImmutableMapBuilder<QueryParameterType<?>, String> builder = new ImmutableMapBuilder<>();
        builder.put(QueryParameterType.EXECUTION_TYPE, EXECUTION_TYPE);
        builder.put(QueryParameterType.FLEX_SEARCH, FLEX_SEARCH);
        PARAMETER_MAP = builder.freeze();
    }

    private final AlertReportQueryManager alertReportQueryManager;
    private final QueryParameterInputOptionsManager queryParameterInputOptionsManager;
    private final FlexFilterEvaluator flexFilterEvaluator;
    private final AlertDefinitionManager alertDefinitionManager;

    public AlertReportFactory(AlertReportQueryManager alertReportQueryManager,
                              QueryParameterInputOptionsManager queryParameterInputOptionsManager,
                              FlexFilterEvaluator flexFilterEvaluator,
                              AlertDefinitionManager alertDefinitionManager) {
        ValidationUtils.checkNull(alertReportQueryManager);
        ValidationUtils.checkNull(queryParameterInputOptionsManager);
        ValidationUtils.checkNull(flexFilterEvaluator);
        ValidationUtils.checkNull(alertDefinitionManager);

        this.alertReportQueryManager = alertReportQueryManager;
        this.queryParameterInputOptionsManager = queryParameterInputOptionsManager;
        this.flexFilterEvaluator = flexFilterEvaluator;
        this.alertDefinitionManager = alertDefinitionManager;
    }

    public AlertReportResource getReportResource(String id) {
        ValidationUtils.checkNull(id);

        // An id such as "abc" or "9" gives a null reportType and a null report, so the method
        // returns null.
        ReportType reportType = getReportType(id);

        RestReport restReport = getReport(id);

        if (reportType != null && restReport != null) {
            // The first supported chart type becomes the default execution type.
            ChartType chartType = restReport.getSupportedChartTypes().get(0);
            // An empty supported list would already have thrown IndexOutOfBoundsException at
            // get(0), and for AlertCountBaseReport subclasses the default stored here is
            // AGGREGATION.
            DefaultParameterValueContainer defaultParameterValueContainer = createQueryParameterDefaults(chartType);

            // For id "4" the resource gets id "4", name ALERT_COUNT_BY_DEVICE from the enum
            // constant, display name "Alert Count By Device" and group "By Count".
            AlertReportResource alertReportResource = new AlertReportResource(String.valueOf(reportType.getReportId()), reportType.name(),
                    reportType.displayName(), reportType.getGroup(),
                    chartType, restReport.getSupportedChartTypes(), restReport.getRequiredParameterTypes(),
                    defaultParameterValueContainer);

            // Options and default input values are looked up only after the resource exists,
            // because getOptions takes the resource and createDefaultInputValues takes its
            // required parameters.
            Map<QueryParameterType<?>, List<ParameterValueResource>> options = queryParameterInputOptionsManager.getOptions(alertReportResource);

            Map<QueryParameterType<?>, ParameterValueResource> defaultInputValues =
                    queryParameterInputOptionsManager.createDefaultInputValues(alertReportResource.getRequiredParameters(), defaultParameterValueContainer,
                            false);

            alertReportResource.setParameterInputDefaultsAndOptions(defaultInputValues, options);

            return alertReportResource;
        } else {
            return null;
        }
    }

    /**
     * Lets getAllReportResources reuse the String path, and an id taken from the enum always
     * resolves, so the result is not null here.
     */
    private AlertReportResource getReportResource(int id) {
        AlertReportResource alertReportResource = getReportResource(String.valueOf(id));
        return alertReportResource;
    }

    public List<AlertReportResource> getAllReportResources() {
        List<AlertReportResource> alertReportResources = new ArrayList<>();
        // Iteration follows SUPPORTED_REPORTS, so each ReportType appears once, and each entry
        // builds a new report object just to read its metadata.
        for (ReportType reportType : ReportType.SUPPORTED_REPORTS.values()) {
            alertReportResources.add(this.getReportResource(reportType.reportId));
        }
        return  alertReportResources;
    }

    /**
     * Each call returns a new report instance sharing the factory's three collaborators, and null
     * means the id was not a known number.
     */
    public RestReport getReport(String id) throws IllegalArgumentException {
        ValidationUtils.checkNull(id);
        ReportType reportType = getReportType(id);

        if (reportType != null) {
            switch (reportType) {
                case ALERT_COUNT_BY_SEVERITY:
                    return new AlertCountBySeverityReport(alertReportQueryManager, flexFilterEvaluator, alertDefinitionManager);
                case ALERT_COUNT_BY_SITE:
                    return new AlertCountBySiteReport(alertReportQueryManager, flexFilterEvaluator, alertDefinitionManager);
                case ALERT_COUNT_BY_DEVICE:
                    return new AlertCountByDeviceReport(alertReportQueryManager, flexFilterEvaluator, alertDefinitionManager);
                case ALERT_COUNT_BY_CATEGORY:
                    return new AlertCountByCategoryReport(alertReportQueryManager, flexFilterEvaluator, alertDefinitionManager);
                case ALERT_COUNT_BY_WAN_INTERFACE:
                    return new AlertCountByWanInterfaceReport(alertReportQueryManager, flexFilterEvaluator, alertDefinitionManager);
                // Reached only if a ReportType constant is added without a case here, and
                // AlertCountBaseReport.execute needs a matching case too.
                default:
                    throw new IllegalArgumentException("Unsupported report type " + reportType);
            }
        } else {
            return null;
        }
    }

    /**
     * Integer.parseInt accepts "04" and "+4", so both find ALERT_COUNT_BY_DEVICE, while " 4" or
     * "4.0" throw NumberFormatException and give null, and a number that is no reportId finds no
     * entry.
     */
    private static ReportType getReportType(String id) {
        ValidationUtils.checkNull(id);
        try {
            int reportId = Integer.parseInt(id);
            return ReportType.SUPPORTED_REPORTS.get(reportId);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private DefaultParameterValueContainer createQueryParameterDefaults(ChartType chartType) {
        DefaultParameterValueContainer container = new DefaultParameterValueContainer();
        container.putValue(QueryParameterType.EXECUTION_TYPE, chartType);
        return container;
    }

    /**
     * Each constant pairs a numeric id, used as the id string in getReport and getReportResource,
     * with a display name and group.
     */
    public enum ReportType {
        ALERT_COUNT_BY_SEVERITY(1, "Alert Count By Severity", BY_COUNT),
        ALERT_COUNT_BY_SITE(2, "Alert Count By Site", BY_COUNT),
        ALERT_COUNT_BY_CATEGORY(3, "Alert Count By Category", BY_COUNT),
        ALERT_COUNT_BY_DEVICE(4, "Alert Count By Device", BY_COUNT),
        ALERT_COUNT_BY_WAN_INTERFACE(5, "Alert Count By Wan Interface", BY_COUNT);

        private final int reportId;
        /**
         * Holds the display name, while the enum's own name() still returns the constant name such
         * as ALERT_COUNT_BY_SITE.
         */
        private final String name;
        private final String group;

        /**
         * Built once when the enum is initialised. If two constants share a reportId, the static
         * block throws, class initialisation fails with ExceptionInInitializerError, and no
         * ReportType can be used.
         */
        private final static Map<Integer, ReportType> SUPPORTED_REPORTS;

        static {
            ImmutableMapBuilder<Integer, ReportType> reportTypeImmutableMapBuilder = new ImmutableMapBuilder<>();
            for (ReportType reportTypes : ReportType.values()) {
                if (reportTypeImmutableMapBuilder.containsKey(reportTypes.getReportId())) {
                    throw new IllegalArgumentException("Duplicate reportIds are not allowed and were found.");
                }
                reportTypeImmutableMapBuilder.put(reportTypes.getReportId(), reportTypes);
            }
            SUPPORTED_REPORTS = reportTypeImmutableMapBuilder.freeze();
        }

        ReportType(int reportId, String name, String group) {
            ValidationUtils.checkAllNull(reportId, name, group);

            this.reportId = reportId;
            this.name = name;
            this.group = group;
        }

        public int getReportId() {
            return reportId;
        }

        public String displayName() {
            return name;
        }

        public String getGroup() {
            return group;
        }

        /**
         * Same lookup as the factory's id parsing, but for an int already in hand, and an unknown
         * id finds no entry.
         */
        public static ReportType getReportTypeForId(int id) {
            return SUPPORTED_REPORTS.get(id);
        }
    }
}
