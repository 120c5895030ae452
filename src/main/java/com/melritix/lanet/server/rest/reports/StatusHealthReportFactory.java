/*
 * Builds REST report descriptions and report objects for two status health reports, looked up by a
 * numeric report id passed as a string. getReportResource resolves the id through ReportType and
 * asks getReport for the matching RestReport. It then takes that report's first supported chart
 * type as the default and fills a StatusHealthReportResource with defaults, a site option, and the
 * input options and default values from the injected QueryParameterInputOptionsManager. The other
 * injected managers are held only to be handed to each new report object. PARAMETER_MAP gives the
 * query-string name for each parameter type these reports use.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.server.apicem.ApicEmConfigManager;
import com.melritix.lanet.server.apicem.ApicEmManagerImpl;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.parameters.DefaultParameterValueContainer;
import com.melritix.lanet.server.rest.parameters.ParameterOptionsContainer;
import com.melritix.lanet.server.rest.parameters.QueryParameterInputOptionsManager;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.resources.ParameterValueResource;
import com.melritix.lanet.server.rest.resources.ReportResource;
import com.melritix.lanet.server.rest.resources.StatusHealthReportResource;
import com.melritix.lanet.server.rest.status.DnaCDeviceHealthReport;
import com.melritix.lanet.server.rest.status.DnaCSiteHealthReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StatusHealthReportFactory {

    /**
     * Query-string names; the static block pairs each one with its QueryParameterType in
     * PARAMETER_MAP.
     */
    public static final String START_DATE = "startTime";
    public static final String END_DATE = "endTime";
    public static final String EXECUTION_TYPE = "executionType";
    public static final String SITE = "site";
    public static final String DEVICE_SERIAL = "deviceSerial";

    /**
     * Assigned once in the static block and holds the five pairs put there, e.g.
     * QueryParameterType.SITE to "site".
     */
    public static final Map<QueryParameterType<?>, String> PARAMETER_MAP;

    private final ApicEmManagerImpl apicEmManager;
    private final ApicEmConfigManager apicEmConfigManager;
    private final RemoteServerServices remoteServerServices;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final SdfConfigManager sdfConfigManager;
    private final QueryParameterInputOptionsManager queryParameterInputOptionsManager;
    private final SitesManager sitesManager;

    /**
     * Each dependency is kept for the life of the factory and passed on to the report objects that
     * getReport creates: the site report takes six of them and the device report two, while the
     * options manager is used by getReportResource.
     */
    public StatusHealthReportFactory(ApicEmManagerImpl apicEmManager, RemoteServerServices remoteServerServices, UserDefinedEntityProperties userDefinedEntityProperties, SdfConfigManager sdfConfigManager, QueryParameterInputOptionsManager queryParameterInputOptionsManager, SitesManager sitesManager, ApicEmConfigManager apicEmConfigManager) {
        ValidationUtils.checkAllNull(apicEmManager, remoteServerServices, userDefinedEntityProperties, sdfConfigManager, queryParameterInputOptionsManager, sitesManager, apicEmConfigManager);
        this.apicEmManager = apicEmManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.sdfConfigManager = sdfConfigManager;
        this.remoteServerServices = remoteServerServices;
        this.queryParameterInputOptionsManager = queryParameterInputOptionsManager;
        this.sitesManager = sitesManager;
        this.apicEmConfigManager = apicEmConfigManager;
    }

    /**
     * Returns null when the id is not numeric or names no ReportType, otherwise a new resource on
     * each call. The first entry of the report's supported chart types becomes the default, so a
     * report listing none would throw IndexOutOfBoundsException at get(0).
     */
    public ReportResource getReportResource(final String reportId) {
        ValidationUtils.checkNull(reportId);

        ReportType reportType = getReportType(reportId);
        // getReport parses the same id against the same map, so report is null exactly when
        // reportType is.
        RestReport report = getReport(reportId);
        if (reportType != null && report != null) {

            ChartType defaultChartType = report.getSupportedChartTypes().get(0);
            DefaultParameterValueContainer defaults = createQueryParameterDefaults(defaultChartType);

            StatusHealthReportResource resource = new StatusHealthReportResource(String.valueOf(reportType.getReportId()), reportType.name(), reportType.getName(),
                defaultChartType, report.getSupportedChartTypes(), report.getRequiredParameterTypes(), defaults, getOptions());
            // The options manager reads the finished resource, so the resource is built first and
            // the computed defaults and options are attached to it afterwards.
            Map<QueryParameterType<?>, List<ParameterValueResource>> options = queryParameterInputOptionsManager.getOptions(resource);
            Map<QueryParameterType<?>, ParameterValueResource> defaultInputValues = queryParameterInputOptionsManager.createDefaultInputValues(resource.getRequiredParameters(), defaults, false);
            resource.setParameterInputDefaultsAndOptions(defaultInputValues, options);

            return resource;
        } else {
            return null;
        }

    }

    /**
     * Puts the same all-sites label that createQueryParameterDefaults uses as the site default, so
     * the default also appears among the options.
     */
    private ParameterOptionsContainer getOptions() {
        ParameterOptionsContainer parameterOptionsContainer = new ParameterOptionsContainer();
        parameterOptionsContainer.putValue(QueryParameterType.SITE, "All Sites (All Devices)");

        return parameterOptionsContainer;
    }

    /**
     * Builds one resource per viewable report by turning each id back into a string. Both current
     * constants are listed in HIDDEN_REPORTS, so VIEWABLE_REPORTS has no entries and the returned
     * list is empty.
     */
    public List<ReportResource> getAllReportResources() {
        List<ReportResource> alertReportResources = new ArrayList<ReportResource>();
        for (ReportType reportType : ReportType.VIEWABLE_REPORTS.values()) {
            alertReportResources.add(getReportResource(String.valueOf(reportType.reportId)));
        }
        return alertReportResources;
    }

    /**
     * Creates a fresh report object on every call, wired with this factory's managers. Returns
     * null for an unknown or non-numeric id; a ReportType constant without a case here raises
     * IllegalArgumentException, so each new constant needs its own case.
     */
    public RestReport getReport(final String id) {
        ValidationUtils.checkNull(id);

        ReportType reportType = getReportType(id);
        if (reportType != null) {
            switch (reportType) {
            case DNA_C_SITE_HEALTH:
                return new DnaCSiteHealthReport(apicEmManager, remoteServerServices, userDefinedEntityProperties, sdfConfigManager, sitesManager, apicEmConfigManager);
            case DNA_C_DEVICE_HEALTH:
                return new DnaCDeviceHealthReport(apicEmManager, apicEmConfigManager);
            default:
                throw new IllegalArgumentException("Unsupported report type " + reportType);
            }
        } else {
            return null;
        }
    }

    /**
     * Text that is not an integer, such as "abc", gives null instead of an exception. A number
     * with no constant, such as "7", gives null from the map lookup, and "01" parses to 1 and
     * finds DNA_C_SITE_HEALTH.
     */
    private static ReportType getReportType(final String reportId) {
        ValidationUtils.checkNull(reportId);

        ReportType reportType;
        try {
            int reportIdInt = Integer.parseInt(reportId);
            reportType = ReportType.ALL_REPORTS.get(reportIdInt);
        } catch (NumberFormatException ex) {
            reportType = null;
        }
        return reportType;
    }

    /**
     * Execution type defaults to the report's first chart type, site to the all-sites label and
     * device serial to the all-devices constant; no start or end date default is set here.
     */
    private static DefaultParameterValueContainer createQueryParameterDefaults(ChartType defaultChartType) {
        DefaultParameterValueContainer defaultParameterValueContainer = new DefaultParameterValueContainer();
        defaultParameterValueContainer.putValue(QueryParameterType.EXECUTION_TYPE, defaultChartType);
        defaultParameterValueContainer.putValue(QueryParameterType.SITE, "All Sites (All Devices)");
        defaultParameterValueContainer.putValue(QueryParameterType.DEVICE_SERIAL, ReportingConstants.ALL_DEVICES_SERIAL);
        return defaultParameterValueContainer;
    }


    static {
        // Runs once at class load; PARAMETER_MAP is assigned a single time, from the builder's
        // frozen result.
        ImmutableMapBuilder<QueryParameterType<?>, String> builder = new ImmutableMapBuilder<QueryParameterType<?>, String>();
        builder.put(QueryParameterType.START_DATE, START_DATE);
        builder.put(QueryParameterType.END_DATE, END_DATE);
        builder.put(QueryParameterType.EXECUTION_TYPE, EXECUTION_TYPE);
        builder.put(QueryParameterType.SITE, SITE);
        builder.put(QueryParameterType.DEVICE_SERIAL, DEVICE_SERIAL);

        PARAMETER_MAP = builder.freeze();
    }

    /**
     * Each constant carries the numeric id used as the string id in the REST calls above and a
     * display name. The static block indexes the constants by id and rejects duplicate ids while
     * the enum initializes.
     */
    public static enum ReportType {

        DNA_C_SITE_HEALTH(1, "Site Health"),
        DNA_C_DEVICE_HEALTH(2, "Device Health");

        /**
         * Constants listed here stay in ALL_REPORTS, so getReport still resolves them, but they
         * are left out of VIEWABLE_REPORTS.
         */
        private static final Set<ReportType> HIDDEN_REPORTS;
        private static final Map<Integer, ReportType> ALL_REPORTS;
        public static final Map<Integer, ReportType> VIEWABLE_REPORTS;

        static {
            // Both constants are hidden, which leaves the viewable map empty.
            HIDDEN_REPORTS = Collections.unmodifiableSet(EnumSet.of(DNA_C_SITE_HEALTH, DNA_C_DEVICE_HEALTH));
            ImmutableMapBuilder<Integer, ReportType> allReportMapBuilder = new ImmutableMapBuilder<Integer, ReportType>();
            ImmutableMapBuilder<Integer, ReportType> viewableReportMapBuilder = new ImmutableMapBuilder<Integer, ReportType>();

            // Calling values() works here because enum constants are created before this static
            // block runs. If two constants shared an id, e.g. both 1, the IllegalArgumentException
            // would surface as an ExceptionInInitializerError at the first use of ReportType.
            for (ReportType reportType : values()) {
                if (allReportMapBuilder.containsKey(reportType.getReportId()) || viewableReportMapBuilder.containsKey(reportType.getReportId())) {
                    throw new IllegalArgumentException("Duplicate reportIds are not allowed and were found.");
                }
                allReportMapBuilder.put(reportType.getReportId(), reportType);
                if (!HIDDEN_REPORTS.contains(reportType)) {
                    viewableReportMapBuilder.put(reportType.getReportId(), reportType);
                }
            }
            ALL_REPORTS = allReportMapBuilder.freeze();
            VIEWABLE_REPORTS = viewableReportMapBuilder.freeze();
        }

        private final int reportId;
        private final String name;

        /**
         * The id is the key in both maps; the name is the display label passed to
         * StatusHealthReportResource, while name() supplies the constant name.
         */
        ReportType(int reportId, String name) {
            ValidationUtils.checkNull(name);
            this.reportId = reportId;
            this.name = name;
        }

        public int getReportId() {
            return reportId;
        }

        public String getName() {
            return name;
        }
    }

}
