/*
 * Provides shared plumbing for reports that compare usage across two time ranges. The constructor
 * stores the services and builds a TopPercentChangedTimeRangeResolver. From
 * comparisonTimeRangesType it derives the required time parameters, the two ComparisonTimeRanges
 * (index 0 is earlier, index 1 is later) and their display labels. resolveTimeRangesAndFilters
 * picks the device set, either all viewable devices narrowed by a flex search or one serial, and
 * delegates to the resolver. The capacity helpers report whether any interface has a defined
 * capacity.
 */
package com.melritix.lanet.server.rest.qos.comparison;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.server.core.businesshours.ServerBusinessHoursManager;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.qos.QosSingleFlexTableReport;
import com.melritix.lanet.server.rest.reports.MetaDataGenerator;
import com.melritix.lanet.server.rest.reports.TimeZoneMetaDataGenerator;

import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class for reports that report resources sorted based on the percent change in their utilization between selected time ranges.
 */
public abstract class TopPercentChangedReport extends QosSingleFlexTableReport<List<FlexDataEntry>> {

    private static final Logger LOGGER = LogManager.getLogger();

    protected final RemoteServerServices remoteServerServices;
    protected final SdfConfigManager configManager;
    protected final UserDefinedEntityProperties userDefinedEntityProperties;
    private final CapacityService capacityService;
    protected final ComparisonTimeRangeType comparisonTimeRangesType;
    protected final FlexSearchStringDeviceResolver flexSearchStringDeviceResolver;

    /**
     * The resolver is built once per report instance. getMetaDataGenerator reads its device
     * time-zone map, and resolveTimeRangesAndFilters calls its resolve method.
     */
    protected final TopPercentChangedTimeRangeResolver resolver;

    public TopPercentChangedReport(RemoteServerServices remoteServerServices,
                                   SdfConfigManager configManager,
                                   UserDefinedEntityProperties userDefinedEntityProperties,
                                   ServerBusinessHoursManager serverBusinessHoursManager,
                                   GroupService groupService,
                                   ComparisonTimeRangeType comparisonTimeRangesType,
                                   FlexSearchStringDeviceResolver flexSearchStringDeviceResolver,
                                   CapacityService capacityService
                                   ) {
        super(remoteServerServices);
        ValidationUtils.checkAllNull(remoteServerServices, configManager, userDefinedEntityProperties,
                serverBusinessHoursManager, groupService, comparisonTimeRangesType, capacityService);

        this.remoteServerServices = remoteServerServices;
        this.configManager = configManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.comparisonTimeRangesType = comparisonTimeRangesType;
        this.flexSearchStringDeviceResolver = flexSearchStringDeviceResolver;
        resolver = new TopPercentChangedTimeRangeResolver(remoteServerServices, configManager,
                userDefinedEntityProperties, serverBusinessHoursManager, comparisonTimeRangesType);
        this.capacityService = capacityService;
    }

    protected final Set<QueryParameterType<?>> getRequiredTimeRangeParameterTypes() {
        Set<QueryParameterType<?>> types = new LinkedHashSet<>();
        // Any comparison type other than YEAR_MONTH and EXPLICIT is logged and rejected with
        // IllegalArgumentException.
        switch (comparisonTimeRangesType) {
            case YEAR_MONTH:
                types.add(QueryParameterType.MONTHLY_COMPARISON);
                break;
            case EXPLICIT:
                types.add(QueryParameterType.START_DATE);
                types.add(QueryParameterType.END_DATE);
                break;
            default:
                LOGGER.error("Unsupported comparison time range type: " + comparisonTimeRangesType);
                throw new IllegalArgumentException(comparisonTimeRangesType.toString());
        }
        return types;
    }

    protected ComparisonTimeRanges getComparisonTimeRanges() {
        switch (comparisonTimeRangesType) {
            case YEAR_MONTH:
                YearMonth comparisonYearMonth = getValue(QueryParameterType.MONTHLY_COMPARISON);
                // Month ranges are built in the server's default time zone.
                return new YearMonthComparisonTimeRanges(comparisonYearMonth, ZoneId.systemDefault());
            case EXPLICIT:
                Date startDate = getValue(QueryParameterType.START_DATE);
                Date endDate = getValue(QueryParameterType.END_DATE);
                //The comparison time range will have the same duration as the requested time range but
                //it will end when the requested time range starts.
                Date endDateComp = new Date(startDate.getTime());
                // The earlier range has the same length as the requested range and ends where it
                // starts. For example, start=5000 and end=8000 give an earlier range of 2000–5000
                // and a later range of 5000–8000.
                Date startDateComp = new Date(endDateComp.getTime() - (endDate.getTime() - startDate.getTime()));
                TimeRange firstTimeRange = new TimeRange(startDateComp.getTime(), endDateComp.getTime());
                TimeRange secondTimeRange = new TimeRange(startDate.getTime(), endDate.getTime());
                return new FixedComparisonTimeRanges(firstTimeRange, secondTimeRange);
            default:
                LOGGER.error("Unsupported comparison time range: " + comparisonTimeRangesType);
                // Unlike the other switches in this class, an unsupported type only logs here and
                // returns null.
                return null;
        }
    }

    protected Pair<String, String> getTimeRangesStrings() {
        String firstTimeRangeString;
        String secondTimeRangeString;
        switch (comparisonTimeRangesType) {
            case YEAR_MONTH:
                YearMonth comparisonYearMonth = getValue(QueryParameterType.MONTHLY_COMPARISON);
                // The selected month labels the later range and the month before it labels the
                // earlier range, both formatted as "MMM yyyy", which matches index 0 being
                // earlier.
                YearMonth previousYearMonth = comparisonYearMonth.minusMonths(1);
                secondTimeRangeString = comparisonYearMonth.format(DateTimeFormatter.ofPattern("MMM yyyy"));
                firstTimeRangeString = previousYearMonth.format(DateTimeFormatter.ofPattern("MMM yyyy"));
                break;
            case EXPLICIT:
                // The ranges are recomputed from the request parameters, so the labels match the
                // ranges used by execute().
                ComparisonTimeRanges comparisonTimeRanges = getComparisonTimeRanges();
                TimeRange firstTimeRange = comparisonTimeRanges.getTimeRangeByIndex(0);
                TimeRange secondTimeRange = comparisonTimeRanges.getTimeRangeByIndex(1);
                firstTimeRangeString = createTimeRangeString(firstTimeRange);
                secondTimeRangeString = createTimeRangeString(secondTimeRange);
                break;
            default:
                String error = "Unable to determine time range strings, unsupported ComparisonTimeRangesType: "
                        + comparisonTimeRangesType.toString();
                LOGGER.error(error);
                throw new IllegalArgumentException(error);
        }
        return new ImmutablePair<>(firstTimeRangeString, secondTimeRangeString);
    }

    private String createTimeRangeString(TimeRange timeRange) {
        ValidationUtils.checkNull(timeRange);
        // Instant.toString gives ISO-8601 text in UTC, so the labels do not reflect any device
        // time zone.
        return Instant.ofEpochMilli(timeRange.getStartMillis()).toString() + " to "
                + Instant.ofEpochMilli(timeRange.getEndMillis()).toString();
    }

    protected MetaDataGenerator getMetaDataGenerator() {
        return new TimeZoneMetaDataGenerator(resolver.getDeviceSerialToTimeZoneMap());
    }

    protected TimeRangesAndFiltersDto resolveTimeRangesAndFilters(DeviceSerial deviceSerial, String flexSearchString,
                                                                  ComparisonTimeRanges comparisonTimeRanges, BusinessHoursRange businessHoursRange) {
        // Resolve the set of devices that the query should return results for.
        Set<DeviceSerial> deviceSerials = new HashSet<>();
        // An empty serial string is treated like the all-devices marker. The memory report relies
        // on this after it replaces the marker with an empty serial.
        if (ReportingConstants.ALL_DEVICES_SERIAL.equals(deviceSerial) || deviceSerial.getSerialString().equals("")) {
            // The request is for all devices or a group of devices. Get the set of all viewable devices.
            UserAccountManager userAccountManager = remoteServerServices.getUserAccountManager();
            HistoricalDeviceInfoService historicalDeviceInfoService = remoteServerServices.getHistoricalDeviceInfoService();
            Set<DeviceSerial> viewableDevices = UserDeviceUtils.getViewableDeviceSerials(userAccountManager, historicalDeviceInfoService,
                    configManager, getUsername(), true);

            // If a search string was provided, check it against the available devices.
            boolean emptyFlexString = (flexSearchString == null || flexSearchString.isEmpty());
            // A null or empty search leaves every viewable device selected. A non-empty search
            // narrows the set, and if nothing matches the request fails with 400: the log message
            // includes the search string and the user message does not.
            if (!emptyFlexString) {
                viewableDevices = flexSearchStringDeviceResolver.resolveDevices(flexSearchString, viewableDevices);
                if (viewableDevices.isEmpty()) {
                    String errorMessage = String.format("No devices were found that matched the search criteria: %s", flexSearchString);
                    String userMessage = "No devices were found that matched the search criteria.";
                    throw new JsonRestApiException(Response.Status.BAD_REQUEST, errorMessage, userMessage,
                            HttpRestApiBundleActivator.getSwaggerPath());
                }
            }

            // For the single-device branch below, the serial is used without checking it against
            // the viewable devices.
            deviceSerials.addAll(viewableDevices);
        } else {
            // The query was for a single device
            deviceSerials.add(deviceSerial);
        }

        return resolver.resolve(comparisonTimeRanges, deviceSerials, getUsername(), businessHoursRange);
    }

    protected boolean hasUtilizationInterfaces(Set<InterfaceEntityId> interfaces) {
        // Returns false for an empty set. Otherwise it stops at the first interface that has a
        // capacity.
        return interfaces.stream().anyMatch(this::hasInterfaceCapacityDefined);
    }

    private boolean hasInterfaceCapacityDefined(InterfaceEntityId interfaceEntityId) {
        Long inputCapacity = capacityService.getInputCapacityInKbps(interfaceEntityId);
        Long outputCapacity = capacityService.getOutputCapacityInKbps(interfaceEntityId);

        // One defined direction is enough. An interface with only an output capacity still counts.
        return inputCapacity != null || outputCapacity != null;
    }
}
