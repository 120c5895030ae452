/*
 * Builds the lists of selectable values, and the default values, that a report's query parameters
 * offer to clients, each value as a ParameterValueResource holding an API value and a display
 * value. The public getOptions(ReportResource) walks the report's required parameter types and
 * calls the per-type getOptions, which picks a source by comparing the type with constants: fixed
 * comma-separated lists, the current calendar, site and service-provider tags, SLA classes, custom
 * OID configurations, IPSLA system tests, VLAN indexes, display filters, or the report's own
 * option container. Every candidate value becomes a QueryParameter from the shared factory and is
 * kept only when createParameterResource accepts it as valid. createDefaultInputValues follows the
 * same factory-then-validate path for default values.
 */
package com.melritix.lanet.server.rest.parameters;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.SiteConstants;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingConfiguration;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingConfigurationManager;
import com.melritix.lanet.server.poller.poller.custom.SingleOidConfiguration;
import com.melritix.lanet.server.rest.reports.ViptelaReportFactory;
import com.melritix.lanet.server.rest.resources.FlowReportResource;
import com.melritix.lanet.server.rest.resources.IpslaReportResource;
import com.melritix.lanet.server.rest.resources.ParameterValueResource;
import com.melritix.lanet.server.rest.resources.ReportResource;
import com.melritix.lanet.server.rest.resources.ViptelaReportResource;
import com.melritix.lanet.server.viptela.ViptelaSlaClassManager;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Designed to manage the list of possible parameter values that are available for an input
 */
public class QueryParameterInputOptionsManager {

    /**
     * Used for the current calendar, the IPSLA system test name map and the flow display filter
     * list.
     */
    private final RemoteServerServices remoteServerServices;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    /**
     * Its configuration may be null, in which case CUSTOM_OID_CONFIG offers an empty list.
     */
    private final CustomOidPollingConfigurationManager customOidPollingConfigurationManager;
    private final ViptelaSlaClassManager slaClassManager;
    private final SdfConfigManager sdfConfigManager;
    /**
     * Looked up per device serial from sdfConfigManager to reach each router's interface
     * configuration for VLAN indexes.
     */
    private final HierarchyMonitorModel hierarchyMonitorModel;
    /**
     * Taken from QueryParameterFactory.getInstance() in the constructor, so all instances share
     * the factory that turns raw values into validated QueryParameters.
     */
    private final QueryParameterFactory parameterFactory;

    /**
     * Date types left out of createDefaultInputValues when its ignore flag is true.
     */
    private static final Set<QueryParameterType<?>> IGNORE_VALUE_FOR_DEFAULT_IN_RESPONSE;

    static {
        // The builder is frozen into an immutable set once, when the class loads, so the set
        // cannot change afterwards.
        ImmutableSetBuilder<QueryParameterType<?>> typesToIgnore = new ImmutableSetBuilder<>();
        typesToIgnore.add(QueryParameterType.START_DATE);
        typesToIgnore.add(QueryParameterType.END_DATE);
        typesToIgnore.add(QueryParameterType.START_DATE_COMP);
        typesToIgnore.add(QueryParameterType.END_DATE_COMP);
        IGNORE_VALUE_FOR_DEFAULT_IN_RESPONSE = typesToIgnore.freeze();
    }


    /**
     * Stores the collaborators as given; none is null-checked here, so a null collaborator fails
     * only when a branch that uses it runs.
     */
    public QueryParameterInputOptionsManager(final RemoteServerServices remoteServerServices,
                                             final UserDefinedEntityProperties userDefinedEntityProperties,
                                             final CustomOidPollingConfigurationManager customOidPollingConfigurationManager,
                                             final ViptelaSlaClassManager slaClassManager,
                                             final SdfConfigManager sdfConfigManager,
                                             final HierarchyMonitorModel hierarchyMonitorModel) {
        this.remoteServerServices = remoteServerServices;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.customOidPollingConfigurationManager = customOidPollingConfigurationManager;
        this.slaClassManager = slaClassManager;
        this.sdfConfigManager = sdfConfigManager;
        this.hierarchyMonitorModel = hierarchyMonitorModel;
        this.parameterFactory = QueryParameterFactory.getInstance();
    }

    /**
     * Builds a map of QueryParameterType -&gt; list of options.
     */
    public Map<QueryParameterType<?>, List<ParameterValueResource>> getOptions(final ReportResource resource) {

        // A type is a key only if it produced at least one option; unsupported and empty types are
        // absent instead of mapped to null or an empty list.
        final Map<QueryParameterType<?>, List<ParameterValueResource>> allOptions = new HashMap<>();

        final Set<QueryParameterType<?>> requiredParameters = resource.getRequiredParameters();

        // Keys come only from the report's required parameters, so optional parameters never
        // appear in this map.
        for (final QueryParameterType<?> queryParameterType : requiredParameters) {
            final List<ParameterValueResource> options = getOptions(queryParameterType, resource);
            // If no options, don't need to add it
            if (options == null || options.isEmpty()) {
                continue;
            }
            allOptions.put(queryParameterType, options);
        }
        return allOptions;
    }

    /**
     * Gets a list of options for the given parameter.
     */
    @SuppressWarnings("unchecked")
    public List<ParameterValueResource> getOptions(final QueryParameterType<?> parameterType, final ReportResource resource) {
        // Runs before the report-specific container is read, so a null type fails here rather than
        // deeper inside a branch.
        ValidationUtils.checkNull(parameterType);

        // Read for every call but used only by the site, QoS class data type, flow type and
        // total-data-sort-by branches.
        final ParameterOptionsContainer reportSpecificOptions = resource.getReportSpecificOptions();

        // Free-form types (serials, interfaces, search text, dates, IP address, time zone and the
        // numeric thresholds) have no finite list, so they return null and the map-building
        // overload skips them.
        if (parameterType == QueryParameterType.DEVICE_SERIAL ||
                parameterType == QueryParameterType.DEVICE_INTERFACE ||
                parameterType == QueryParameterType.FLEX_SEARCH ||
                parameterType == QueryParameterType.START_DATE ||
                parameterType == QueryParameterType.END_DATE ||
                parameterType == QueryParameterType.START_DATE_COMP ||
                parameterType == QueryParameterType.END_DATE_COMP ||
                parameterType == QueryParameterType.IP_ADDRESS ||
                parameterType == QueryParameterType.TIME_ZONE ||
                parameterType == QueryParameterType.PACKET_LOSS_RATE_THRESHOLD ||
                parameterType == QueryParameterType.JITTER_MS_THRESHOLD ||
                parameterType == QueryParameterType.DELAY_MS_THRESHOLD ||
                parameterType == QueryParameterType.VIOLATION_DURATION_THRESHOLD) {
            // Not supported
            return null;
        }
        // Computed before any branch but only used for FLOW_DIRECTION; flow reports whose
        // definition allows separated traffic get "separated" as the first choice, e.g. four
        // options instead of three.
        String flowDirectionParameterValues = "inbound,outbound,both";
        if (resource instanceof FlowReportResource && ((FlowReportResource) resource).getReportDefinition().allowsSeparatedInboundOutbound()) {
            flowDirectionParameterValues = "separated,inbound,outbound,both";
        }

        // Each fixed list is a comma-separated string that getAvailableValues parses value by
        // value through the factory, so a value the parameter type rejects is silently dropped.
        if (parameterType == QueryParameterType.ALERTS_TYPE) {
            return getAvailableValues(parameterType, "all,flow,qos");
        }
        if (parameterType == QueryParameterType.BIN_DURATION) {
            return getAvailableValues(parameterType, "auto,poll,1min,5min,15min");
        }

        if (parameterType == QueryParameterType.FLOW_DIRECTION) {
            return getAvailableValues(parameterType, flowDirectionParameterValues);
        }
        if (parameterType == QueryParameterType.INTERFACE_DIRECTION) {
            return getAvailableValues(parameterType, "inbound,outbound");
        }
        if (parameterType == QueryParameterType.BURSTABLE_INTERFACE_DIRECTION) {
            return getAvailableValues(parameterType, "combined,inbound,outbound,separated");
        }
        if (parameterType == QueryParameterType.INTERFACE_DIRECTION_IN_OUT_PARAMETER) {
            return getAvailableValues(parameterType, "separated,inbound,outbound");
        }
        if (parameterType == QueryParameterType.RESULTS_VIEW) {
            return getAvailableValues(parameterType, "basic,detailed");
        }
        if (parameterType == QueryParameterType.BUSINESS_HOURS) {
            return getAvailableValues(parameterType, "none,enable,invert");
        }
        if (parameterType == QueryParameterType.FLOW_BIN_DURATION) {
            return getAvailableValues(parameterType, "auto,1min,5min");
        }
        if (parameterType == QueryParameterType.TOP_ANALYSIS_DISPLAY_TYPE) {
            return getAvailableValues(parameterType, "bytes,unique,raw");
        }
        if (parameterType == QueryParameterType.TOP_ANALYSIS_LIMIT) {
            // The SWAGGER_ALL_VALUES constants are handed to the same comma split as the inline
            // strings, so they must use commas between values.
            return getAvailableValues(parameterType, TopAnalysisLimitParameter.SWAGGER_ALL_VALUES);
        }
        if (parameterType == QueryParameterType.LAYER_2_QOS_STATS_PARAMETER) {
            return getAvailableValues(parameterType, Layer2QosStatsParameter.SWAGGER_ALL_VALUES);
        }
        // allowAllIpslaTypes is checked before isDynamicIpslaTypes, so a resource reporting both
        // gets the full list; dynamic types return an empty list, and non-IPSLA resources fall
        // through to SWAGGER_ALL_VALUES.
        if (parameterType == QueryParameterType.IPSLA_TYPE_PARAMETER) {
            if (resource instanceof IpslaReportResource) {
                final IpslaReportResource ipslaReportResource = (IpslaReportResource) resource;
                if (ipslaReportResource.allowAllIpslaTypes()) {
                    return getAvailableValues(parameterType, IpslaTypeParameter.SWAGGER_ALL_TYPES_VALUES);
                }
                if (ipslaReportResource.isDynamicIpslaTypes()) {
                    // Dynamic types have no fixed list of values
                    return CollectionUtils.emptyImmutableList();
                }
            }
            return getAvailableValues(parameterType, IpslaTypeParameter.SWAGGER_ALL_VALUES);
        }
        if (parameterType == QueryParameterType.IPSLA_STAT_AGGREGATION_TYPE_PARAMETER) {
            return getAvailableValues(parameterType, IpslaStatAggregationTypeParameter.SWAGGER_ALL_VALUES);
        }
        if (parameterType == QueryParameterType.INTERFACE_UTILIZATION_THRESHOLD) {
            return getAvailableValues(parameterType, PercentParameter.SWAGGER_ALL_VALUES);
        }
        if (parameterType == QueryParameterType.INTERFACE_UTILIZATION_ABOVE_THRESHOLD_DURATION) {
            return getAvailableValues(parameterType, AboveHoursParameter.SWAGGER_ALL_VALUES);
        }
        if (parameterType == QueryParameterType.INTERFACE_UTILIZATION_UNDER_THRESHOLD_DURATION) {
            return getAvailableValues(parameterType, UnderHoursParameter.SWAGGER_ALL_VALUES);
        }
        if (parameterType == QueryParameterType.REPORT_EXECUTION_PLATFORM) {
            return getAvailableValues(parameterType, ReportExecutionPlatformParameter.SWAGGER_ALL_VALUES);
        }
        // Produces twelve months, newest first, walking back from the current month on the
        // calendar from the time service.
        if (parameterType == QueryParameterType.MONTHLY_COMPARISON) {
            final List<ParameterValueResource> values = new ArrayList<>();
            final Calendar calendar = this.remoteServerServices.getNfServerServices().getTimeService().getCurrentCalendar();
            // The current month and the 11 months before it
            for (int i = 0; i < 12; i++) {
                // Calendar.MONTH is zero-based while YearMonth expects 1 to 12, hence month + 1;
                // January reads as 0 and becomes month 1.
                final int month = calendar.get(Calendar.MONTH);
                final int year = calendar.get(Calendar.YEAR);
                YearMonth yearMonth = YearMonth.of(year, month + 1);
                QueryParameter<?, YearMonth> yearMonthQueryParameter = parameterFactory.createQueryParameter(QueryParameterType.MONTHLY_COMPARISON, yearMonth);
                ParameterValueResource yearMonthResource = createParameterResource(yearMonthQueryParameter);
                if (yearMonthResource != null) {
                    values.add(yearMonthResource);
                }
                // Stepping back one month rolls the year as needed, so the step after January
                // reads December of the previous year.
                calendar.add(Calendar.MONTH, -1);
            }
            return values;
        }
        // One option per chart type the resource supports, in the order the resource returns them.
        if (parameterType == QueryParameterType.EXECUTION_TYPE) {
            final List<ChartType> supportedChartTypes = resource.getSupportedChartTypes();
            List<ParameterValueResource> availableExecutionTypes = new ArrayList<>();
            for (ChartType supportedChartType : supportedChartTypes) {
                QueryParameter<?, ChartType> supportedChartTypeQueryParameter = parameterFactory.createQueryParameter(QueryParameterType.EXECUTION_TYPE, supportedChartType);
                ParameterValueResource chartTypeParameterResource = createParameterResource(supportedChartTypeQueryParameter);
                availableExecutionTypes.add(chartTypeParameterResource);
            }
            return availableExecutionTypes;
        }


        // Site options put the report-specific values first, then the site tags by sorted display
        // name, with extra entries depending on the type; SITE_A and SITE_B get only those two
        // parts.
        if (parameterType == QueryParameterType.SITE || parameterType == QueryParameterType.SRC_SITE || parameterType == QueryParameterType.DST_SITE || parameterType == QueryParameterType.SITE_A || parameterType == QueryParameterType.SITE_B) {
            final List<ParameterValueResource> reportSpecificSiteOptions = getOptions(parameterType, reportSpecificOptions);
            final List<ParameterValueResource> allSiteOptions = new ArrayList<>();
            if (reportSpecificSiteOptions != null) {
                allSiteOptions.addAll(reportSpecificSiteOptions);
            }
            final List<String> allSiteNames = new ArrayList<>();
            final List<EntityTag> allSitesSorted = this.userDefinedEntityProperties.getAllTagsSorted(EntityTag.EntityTagType.SITE);
            for (final EntityTag siteEntityTag : allSitesSorted) {
                final String displayName = siteEntityTag.getDisplayName();
                allSiteNames.add(displayName);
            }
            // For SITE, a Viptela report whose type is in ALL_SITE_CAPABLE_REPORTS gets the
            // all-sites entry at the front; any non-Viptela report instead gets the
            // unspecified-site name appended at the end.
            if (parameterType == QueryParameterType.SITE) {
                if (resource instanceof ViptelaReportResource) {
                    final ViptelaReportFactory.ReportType reportType = ((ViptelaReportResource) resource).getReportType();
                    if (ViptelaReportFactory.ALL_SITE_CAPABLE_REPORTS.contains(reportType)) {
                        allSiteNames.add(0, "All Sites (All Devices)");
                    }
                } else {
                    // If not a Viptela report resource, offer the unspecified site option
                    allSiteNames.add(SiteConstants.UNSPECIFIED_SITE.getSiteName());
                }
            }
            // Inserted at index 0 so the all-sites entry comes before every tag name for source
            // and destination sites.
            if (parameterType == QueryParameterType.SRC_SITE || parameterType == QueryParameterType.DST_SITE) {
                // user should always have the option to include 'All Sites'
                allSiteNames.add(0, "All Sites (All Devices)");
            }
            // The cast holds because every site type in the condition above is used with String
            // values; createOptions then validates each name through the factory.
            allSiteOptions.addAll(createOptions((QueryParameterType<String>) parameterType, allSiteNames));
            return allSiteOptions;
        }

        // The all-providers entry is added first, so it precedes the sorted service provider tag
        // names.
        if (parameterType == QueryParameterType.SERVICE_PROVIDER || parameterType == QueryParameterType.SRC_SERVICE_PROVIDER || parameterType == QueryParameterType.DST_SERVICE_PROVIDER) {
            final List<String> serviceProviderNames = new ArrayList<>();
            serviceProviderNames.add("All Service Providers");
            final List<EntityTag> allTagsSorted = this.userDefinedEntityProperties.getAllTagsSorted(EntityTag.EntityTagType.SERVICE_PROVIDER);
            allTagsSorted.forEach(entityTag -> {
                serviceProviderNames.add(entityTag.getDisplayName());
            });
            return createOptions((QueryParameterType<String>) parameterType, serviceProviderNames);
        }

        // Class names are sorted in natural String order, then the all-classes entry is inserted
        // at index 0 so sorting cannot move it.
        if (parameterType == QueryParameterType.SLA_CLASS) {
            final Set<String> slaClasses = this.slaClassManager.getAllSlaClassNames();

            final List<String> sortedSlaClasses = new ArrayList<>(slaClasses);
            sortedSlaClasses.sort(String::compareTo);
            sortedSlaClasses.add(0, "All SLA Classes");

            List<ParameterValueResource> slaOptions = new ArrayList<>();
            for (String slaClass : sortedSlaClasses) {
                QueryParameter<?, String> slaQueryParameter = parameterFactory.createQueryParameter(QueryParameterType.SLA_CLASS, slaClass);
                ParameterValueResource parameterResource = createParameterResource(slaQueryParameter);
                if (parameterResource != null) {
                    slaOptions.add(parameterResource);
                }
            }
            return slaOptions;
        }
        // A missing configuration yields an empty list, which the map-building overload also
        // omits.
        if (parameterType == QueryParameterType.CUSTOM_OID_CONFIG) {
            final CustomOidPollingConfiguration configuration = this.customOidPollingConfigurationManager.getConfiguration();
            if (configuration == null) {
                return new ArrayList<>();
            }
            final List<ParameterValueResource> dynamicConfigIdOptions = new ArrayList<>();

            for (SingleOidConfiguration singleOidConfiguration : configuration.getOidConfigurationList()) {
                QueryParameter<?, UUID> oidConfigParameter = parameterFactory.createQueryParameter(QueryParameterType.CUSTOM_OID_CONFIG, singleOidConfiguration.getId());
                ParameterValueResource parameterResource = createParameterResource(oidConfigParameter);
                if (parameterResource != null) {
                    // Keeps the validated API value from the factory but replaces the display text
                    // with the configuration's name, so users see names while requests carry the
                    // id.
                    ParameterValueResource injectedDisplayValueResource = new ParameterValueResource(parameterResource.getApiValue(), singleOidConfiguration.getName());
                    dynamicConfigIdOptions.add(injectedDisplayValueResource);
                }
            }

            return dynamicConfigIdOptions;
        }
        // The options are test names, not UUIDs, with the all-tests entry first and the remaining
        // names in the key-set order of the returned map.
        if (parameterType == QueryParameterType.IPSLA_SYSTEM_TEST_ID_PARAMETER) {
            final List<ParameterValueResource> allSystemTestsOption = new ArrayList<>();
            final Map<String, UUID> systemTestNameMap = this.remoteServerServices.getIpslaSystemTestService().getTestNameMap();
            final List<String> systemNames = new ArrayList<>();
            systemNames.add("All System Tests");
            if (!systemTestNameMap.isEmpty()) {
                systemNames.addAll(systemTestNameMap.keySet());
            }
            allSystemTestsOption.addAll(createOptions(QueryParameterType.IPSLA_SYSTEM_TEST_ID_PARAMETER, systemNames));
            return allSystemTestsOption;
        }
        // Collects distinct VLAN indexes across all configured devices, skipping devices with no
        // router model or no interface configuration.
        if (parameterType == QueryParameterType.VLAN_INDEX_PARAMETER) {
            // Collect the vlan indexes of all monitored devices
            final List<Short> vlanIndexes = new ArrayList<>();
            final List<ParameterValueResource> vlanIndexesOptions = new ArrayList<>();
            for (final DeviceSerial deviceSerial : this.sdfConfigManager.getDeviceSerials()) {
                final RouterMonitorModel routerMonitorModel =
                        this.hierarchyMonitorModel.getRouter(deviceSerial);
                final InterfaceConfiguration ifConfig = (routerMonitorModel != null)
                        ? routerMonitorModel
                        .getInterfaceConfiguration()
                        : null;
                if (ifConfig != null) {
                    Set<Integer> indexes = ifConfig.getAllVlanIndexes();
                    for (Integer index : indexes) {
                        // Duplicates are removed by a linear contains on the list, keeping
                        // first-seen order; shortValue narrows, so an index above 32767 wraps,
                        // e.g. 40000 becomes -25536.
                        if (!vlanIndexes.contains(index.shortValue())) {
                            vlanIndexes.add(index.shortValue());
                        }
                    }
                }
            }

            vlanIndexesOptions.addAll(createOptions(QueryParameterType.VLAN_INDEX_PARAMETER, vlanIndexes));
            return vlanIndexesOptions;
        }
        // QoS class data types come only from the report's own option container.
        if (parameterType == QueryParameterType.QOS_CLASS_DATA_TYPE_PARAMETER) {
            return getOptions(parameterType, reportSpecificOptions);
        }
        // Each filter name is wrapped in a new NFDisplayFilter and validated, keeping the
        // manager's sorted order.
        if (parameterType == QueryParameterType.DISPLAY_FILTER) {
            final List<String> filterNameList = this.remoteServerServices.getNfServerServices().getDisplayFilterManager().getSortedFilterNameList();
            final List<ParameterValueResource> filterValues = new ArrayList<>();
            for (String filterName : filterNameList) {
                QueryParameter<?, NFDisplayFilter> displayFilterQueryParameter = parameterFactory.createQueryParameter(QueryParameterType.DISPLAY_FILTER, NFDisplayFilter.newInstance(filterName));
                ParameterValueResource parameterResource = createParameterResource(displayFilterQueryParameter);
                if (parameterResource != null) {
                    filterValues.add(parameterResource);
                }
            }
            return filterValues;
        }
        // Flow type and total-data-sort-by options also come only from the report-specific
        // container.
        if (parameterType == QueryParameterType.FLOW_TYPE || parameterType == QueryParameterType.TOTAL_DATA_SORT_BY) {
            return getOptions(parameterType, reportSpecificOptions);
        }
        // Matches any type whose parameter class is a BooleanPassThroughParameter subtype; because
        // it follows the explicit type checks, an earlier match for the same type would win.
        if (BooleanPassThroughParameter.class.isAssignableFrom(parameterType.getQueryParameterClass())) {
            // Have to simply generate each option
            final List<ParameterValueResource> booleanValues = new ArrayList<>();
            // Options are offered in the order true, then false.
            final boolean[] options = new boolean[]{true, false};
            for (boolean option : options) {
                QueryParameter<?, Boolean> booleanParameter = parameterFactory.createQueryParameter((QueryParameterType<Boolean>) parameterType, option);
                final ParameterValueResource booleanResource = createParameterResource(booleanParameter);
                // Unlike the other branches, an invalid boolean value is treated as an error
                // rather than skipped, so both options are guaranteed when this returns.
                if (booleanResource == null) {
                    throw new IllegalArgumentException("Problem generating the boolean parameters");
                }
                booleanValues.add(booleanResource);
            }
            return booleanValues;
        }


        // Delay choices are in seconds, from none up to 300 seconds.
        if (parameterType == QueryParameterType.TEST_EXECUTION_DELAY_PARAMETER) {
            final List<ParameterValueResource> timeDurationOptions = new ArrayList<>();

            final List<Integer> validDurationsInSeconds = Arrays.asList(0, 10, 30, 60, 300);
            for (Integer validDurationSeconds : validDurationsInSeconds) {
                QueryParameter<?, Integer> parameter = parameterFactory.createQueryParameter(QueryParameterType.TEST_EXECUTION_DELAY_PARAMETER, validDurationSeconds);
                final ParameterValueResource validResource = createParameterResource(parameter);
                if (validResource != null) {
                    timeDurationOptions.add(validResource);
                }
            }

            return timeDurationOptions;
        }

        // Fixed row-count choices, smallest first; any the factory rejects are dropped.
        if (parameterType == QueryParameterType.TEST_ROW_COUNT_PARAMETER) {
            final List<ParameterValueResource> rowOptions = new ArrayList<>();

            final List<Integer> rowCounts = Arrays.asList(1000, 5000, 10000, 25000, 50000, 100000);
            for (Integer rowCount : rowCounts) {
                QueryParameter<?, Integer> parameter = parameterFactory.createQueryParameter(QueryParameterType.TEST_ROW_COUNT_PARAMETER, rowCount);
                final ParameterValueResource validResource = createParameterResource(parameter);
                if (validResource != null) {
                    rowOptions.add(validResource);
                }
            }

            return rowOptions;
        }

        // Same second values as the execution delay, built for the cancellation delay type.
        if (parameterType == QueryParameterType.TEST_CANCELLATION_DELAY_PARAMETER) {
            final List<ParameterValueResource> timeDurationOptions = new ArrayList<>();

            final List<Integer> validDurationsInSeconds = Arrays.asList(0, 10, 30, 60, 300);
            for (Integer validDurationSeconds : validDurationsInSeconds) {
                QueryParameter<?, Integer> parameter = parameterFactory.createQueryParameter(QueryParameterType.TEST_CANCELLATION_DELAY_PARAMETER, validDurationSeconds);
                final ParameterValueResource validResource = createParameterResource(parameter);
                if (validResource != null) {
                    timeDurationOptions.add(validResource);
                }
            }

            return timeDurationOptions;
        }

        // Any type not matched above has no option list; the map-building overload omits it.
        return null;
    }

    /**
     * Builds one default value per given type from the default value container; when the flag is
     * true the start and end date types are skipped, and a type whose default fails validation is
     * left out of the map.
     */
    public Map<QueryParameterType<?>, ParameterValueResource> createDefaultInputValues(final Collection<QueryParameterType<?>> parameterTypes, final DefaultParameterValueContainer defaultValues, final boolean ignoreValueForDefaultInResponse) {
        final Map<QueryParameterType<?>, ParameterValueResource> defaultInputValues = new HashMap<>();
        for (final QueryParameterType<?> parameterType : parameterTypes) {
            // Start and End date/time should not have default values
            if (ignoreValueForDefaultInResponse && IGNORE_VALUE_FOR_DEFAULT_IN_RESPONSE.contains(parameterType)) {
                continue;
            }
            // The factory reads this type's default from the container, and
            // createParameterResource drops it when it is null or invalid.
            QueryParameter<?, ?> queryParameter = parameterFactory.createQueryParameter(parameterType, defaultValues);
            final ParameterValueResource parameterResource = createParameterResource(queryParameter);
            if (parameterResource != null) {
                defaultInputValues.put(parameterType, parameterResource);
            }
        }
        return defaultInputValues;
    }

    /**
     * Parses each comma-separated value as user input for the type; for "inbound,outbound" it
     * creates two QueryParameters and keeps those that validate, in string order.
     */
    private List<ParameterValueResource> getAvailableValues(final QueryParameterType<?> parameterType, final String swaggerAllValuesString) {
        ValidationUtils.checkNull(parameterType);
        ValidationUtils.checkNull(swaggerAllValuesString);
        final List<ParameterValueResource> availableParameterValues = new ArrayList<>();

        final List<String> availableInputValues = new ArrayList<>();
        // Values are not trimmed, so spaces after commas reach the factory; String.split drops
        // trailing empty strings but keeps inner ones, e.g. "a,,b" gives "a", "", "b".
        String[] split = swaggerAllValuesString.split(",");
        availableInputValues.addAll(Arrays.asList(split));

        for (String inputValue : availableInputValues) {
            QueryParameter<?, ?> queryParameter = parameterFactory.createQueryParameterFromInput(parameterType, inputValue);
            ParameterValueResource parameterResource = createParameterResource(queryParameter);
            if (parameterResource != null) {
                availableParameterValues.add(parameterResource);
            }
        }
        return availableParameterValues;
    }


    /**
     * Overload chosen when a ParameterOptionsContainer is passed; a type with no values in the
     * container gives an empty list, never null.
     */
    private <T> List<ParameterValueResource> getOptions(QueryParameterType<T> queryParameterType, ParameterOptionsContainer parameterOptionsContainer) {
        ValidationUtils.checkNull(queryParameterType);
        ValidationUtils.checkNull(parameterOptionsContainer);
        final List<ParameterValueResource> options = new ArrayList<>();
        final List<T> values = parameterOptionsContainer.getValues(queryParameterType);
        if (values != null) {
            for (T value : values) {
                QueryParameter<?, ?> queryParameter = parameterFactory.createQueryParameter(queryParameterType, value);
                ParameterValueResource parameterResource = createParameterResource(queryParameter);
                if (parameterResource != null) {
                    options.add(parameterResource);
                }
            }
        }
        return options;
    }

    /**
     * Null or invalid parameters map to null, which callers mostly skip; the resource pairs the
     * validated input value, used as the API value, with the display value.
     */
    private ParameterValueResource createParameterResource(QueryParameter<?, ?> queryParameter) {
        if (queryParameter == null || !queryParameter.isValid()) {
            return null;
        }
        return new ParameterValueResource(queryParameter.getValidatedInputParameter(), queryParameter.getDisplayValue());
    }

    /**
     * Wraps plain values in a fresh container so they pass through the same factory and validation
     * path as report-specific options.
     */
    private <T> List<ParameterValueResource> createOptions(final QueryParameterType<T> parameterType, final List<T> values) {
        ValidationUtils.checkNull(parameterType);
        ValidationUtils.checkNull(values);
        final ParameterOptionsContainer parameterOptionsContainer = new ParameterOptionsContainer();
        parameterOptionsContainer.putValues(parameterType, values);
        return getOptions(parameterType, parameterOptionsContainer);
    }
}
