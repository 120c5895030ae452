/*
 * Runs a QoS "top" report for one device, or for all devices, and returns the query engine's
 * result directly. It reads the request parameters, turns them into arguments for the QoS query
 * engine, and asks the engine for the data immediately. The constructor fixes the required
 * parameter types and validators once, as the defaults plus any extras from the caller. execute
 * later checks that same set to decide whether it reads the direction and exclude-default-class
 * values at all. execute stores the engine's run id in a field so cancel can stop that request,
 * and subclasses pick the query type and may use getSite and filterQosClass to shape rows.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.text.StringSearchUtils;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.qos.QosClassData;
import com.melritix.lanet.commons.core.qos.QosQueryData;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.site.IndexedDeviceToSiteResolver;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.businesshours.TimeFilterResolver;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SnmpBusinessHoursFilterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.qos.comparison.ReportExceptionUtils;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.melritix.lanet.server.rest.parameters.QueryParameterType.BUSINESS_HOURS;
import static com.melritix.lanet.server.rest.parameters.QueryParameterType.DEVICE_SERIAL;
import static com.melritix.lanet.server.rest.parameters.QueryParameterType.END_DATE;
import static com.melritix.lanet.server.rest.parameters.QueryParameterType.EXCLUDE_CLASS_DEFAULT;
import static com.melritix.lanet.server.rest.parameters.QueryParameterType.EXECUTION_TYPE;
import static com.melritix.lanet.server.rest.parameters.QueryParameterType.FLEX_SEARCH;
import static com.melritix.lanet.server.rest.parameters.QueryParameterType.INTERFACE_DIRECTION_IN_OUT_PARAMETER;
import static com.melritix.lanet.server.rest.parameters.QueryParameterType.START_DATE;

public abstract class QosTopReport extends QosSingleResourceReport<QosQueryEvent> {

    private final RemoteServerServices remoteServerServices;
    private final QosQueryType queryType;
    private final boolean includeDefaultClass;
    private final ImmutableSet<QueryParameterType<?>> requiredParameterTypes;
    private final ImmutableList<ParameterValidator> requiredValidators;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final TimeFilterResolver timeFilterResolver;
    /**
     * Assigned by execute and read by cancel. It is null until the first execute and then holds
     * the most recent run's id.
     */
    private String runId;

    public QosTopReport(RemoteServerServices remoteServerServices,
                        TimeFilterResolver timeFilterResolver,
                        QosQueryType queryType,
                        boolean requireDirection,
                        boolean requireExcludeClassDefault,
                        boolean includeDefaultClass,
                        Set<QueryParameterType<?>> additionalRequiredParameterTypes,
                        List<ParameterValidator> additionalRequiredValidators) {
        ValidationUtils.checkAllNull(remoteServerServices,
                timeFilterResolver,
                queryType,
                additionalRequiredParameterTypes,
                additionalRequiredValidators);
        this.remoteServerServices = remoteServerServices;
        this.queryType = queryType;
        this.includeDefaultClass = includeDefaultClass;
        this.timeFilterResolver = timeFilterResolver;
        // Defaults are built first and the caller's extra parameter types are added to them. The
        // builder is then frozen, so the set cannot change after construction.
        ImmutableSetBuilder<QueryParameterType<?>> requiredParameterTypesBuilder =
                getDefaultRequiredParameterTypesBuilder(requireDirection, requireExcludeClassDefault);
        requiredParameterTypesBuilder.addAll(additionalRequiredParameterTypes);
        requiredParameterTypes = requiredParameterTypesBuilder.freeze();
        // getSupportedChartTypes is evaluated here, during construction, so the validator list
        // reflects whatever that method returns at that moment.
        ImmutableListBuilder<ParameterValidator> parameterValidatorsBuilder = getDefaultParameterValidatorsBuilder();
        parameterValidatorsBuilder.addAll(additionalRequiredValidators);
        requiredValidators = parameterValidatorsBuilder.freeze();
        // Fetched once at construction and reused by every getSite call.
        this.userDefinedEntityProperties = remoteServerServices.getNfServerServices().getUserDefinedEntityProperties();
    }

    public QosTopReport(RemoteServerServices remoteServerServices,
                        TimeFilterResolver timeFilterResolver,
                        QosQueryType queryType,
                        boolean requireDirection,
                        boolean requireExcludeClassDefault,
                        boolean includeDefaultClass) {
        // Convenience form with no extra parameter types or validators, so only the defaults and
        // the two optional flags apply.
        this(remoteServerServices, timeFilterResolver, queryType, requireDirection, requireExcludeClassDefault, includeDefaultClass, Collections.emptySet(), Collections.emptyList());
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        return Collections.singletonList(ChartType.AGGREGATION);
    }


    @Override
    public final Set<QueryParameterType<?>> getRequiredParameterTypes() {
        return requiredParameterTypes;
    }


    @Override
    public final List<ParameterValidator> getRequiredValidators() {
        return requiredValidators;
    }


    /**
     * Final and null, so no subclass can supply a time-series element for this report.
     */
    @Override
    protected final InfoElementId getTimeSeriesInfoElementId() {
        return null;
    }


    protected QosQueryType getQueryType() {
        return queryType;
    }


    @Override
    protected final QosQueryEvent execute() {
        DeviceSerial deviceSerial = getValue(DEVICE_SERIAL);
        Date startDate = getValue(START_DATE);
        Date endDate = getValue(END_DATE);
        String flexSearchString = getValue(FLEX_SEARCH);
        BusinessHoursRange businessHoursRange = getValue(BUSINESS_HOURS);
        InterfaceDirection direction = null;
        // The direction value is only read when the constructor was asked to require it. Otherwise
        // direction stays null.
        if (getRequiredParameterTypes().contains(INTERFACE_DIRECTION_IN_OUT_PARAMETER)) {
            InterfaceInOutSeparatedDirection inOutDirection = getValue(INTERFACE_DIRECTION_IN_OUT_PARAMETER);
            switch (inOutDirection) {
                case INPUT:
                    direction = InterfaceDirection.INPUT;
                    break;
                case OUTPUT:
                    direction = InterfaceDirection.OUTPUT;
                    break;
                // SEPARATED leaves direction null, the same value passed when no direction
                // parameter is required. INPUT and OUTPUT map one-to-one onto InterfaceDirection.
                case SEPARATED:
                    break;
                default:
                    // Reached only by an enum constant with no case above, and it fails the whole
                    // report.
                    throw new IllegalArgumentException(String.format("Invalid direction found for %s: %s", getQueryType(), inOutDirection));
            }
        }
        // Starts from the constructor default, and a present request value overrides it by
        // negation. Example: includeDefaultClass true and excludeClassDefault true gives false,
        // while a null value keeps true.
        boolean includeClassDefault = includeDefaultClass;
        if (getRequiredParameterTypes().contains(EXCLUDE_CLASS_DEFAULT)) {
            final Boolean excludeClassDefault = getValue(EXCLUDE_CLASS_DEFAULT);
            if (excludeClassDefault != null) {
                includeClassDefault = !excludeClassDefault;
            }
        }
        // Fixed row cap passed to the engine as numResults.
        int numResults = 2000;  // maximum number of results returned
        // The all-devices sentinel is replaced by a serial with an empty string. Both the
        // time-filter resolver and the engine receive that instead.
        if (ReportingConstants.ALL_DEVICES_SERIAL.equals(deviceSerial)) {
            deviceSerial = new DeviceSerial("");
        }
        String userName = getUsername();

        Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap = null;
        // Per-device time filters are resolved only when a business-hours range is selected, and
        // INVERT is passed as a true flag. With NONE the map stays null. Start and end dates go in
        // as epoch milliseconds.
        if (businessHoursRange != BusinessHoursRange.NONE) {
            deviceSerialTimeFilterMap = timeFilterResolver.resolveDevicesToTimeFilters(
                    deviceSerial, flexSearchString, userName, businessHoursRange == BusinessHoursRange.INVERT, startDate.getTime(), endDate.getTime());
        }

        // Stored in a field before the query call, so that cancel can name this request while the
        // query is running.
        runId = remoteServerServices.getQosQueryEngine().generateId();
        LiveActionUser liveActionUser = new LiveActionUser(userName);
        try {
            // The two null arguments and the cap are fixed for every top report. Only the device,
            // search, direction, query type, time range, default-class flag and time filters vary.
            return remoteServerServices.getQosQueryEngine().getReportDataQueryImmediately(liveActionUser, runId, deviceSerial.getSerialString(), flexSearchString, null, direction, getQueryType(), startDate.getTime(), endDate.getTime(),
                    numResults, includeClassDefault, deviceSerialTimeFilterMap, null);
        } catch (NoSuchUserException e) {
            // A missing user becomes a user-facing report exception carrying the same message,
            // rather than propagating the checked exception.
            throw ReportExceptionUtils.createUserFacingException(e.getMessage());
        }
    }


    @Override
    public void cancel() {
        // Does nothing before any execute. After a run finishes, it still sends that run's id.
        if (runId != null) {
            remoteServerServices.getQosQueryEngine().cancelRequest(runId);
        }
    }


    /**
     * Builds a new resolver from the stored properties on every call. It returns the site's
     * display name, or an empty string when the device has no site.
     */
    protected String getSite(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        IndexedDeviceToSiteResolver deviceToSiteCache = new IndexedDeviceToSiteResolver(userDefinedEntityProperties);
        EntityTag site = deviceToSiteCache.getSite(deviceSerial);
        return site == null ? "" : site.getDisplayName();
    }

    /**
     * The time-range and execution-type validators are always added. With the AGGREGATION-only
     * list returned here, the business-hours validator is skipped unless a subclass's chart types
     * include TIME_SERIES.
     */
    private ImmutableListBuilder<ParameterValidator> getDefaultParameterValidatorsBuilder() {
        ImmutableListBuilder<ParameterValidator> validatorsBuilder = new ImmutableListBuilder<>();
        validatorsBuilder.add(new TimeRangeValidator());
        validatorsBuilder.add(new ExecutionTypeValidator(getSupportedChartTypes()));
        if (getSupportedChartTypes().contains(ChartType.TIME_SERIES)) {
            validatorsBuilder.add(new SnmpBusinessHoursFilterValidator(false));
        }
        return validatorsBuilder;
    }

    /**
     * Six parameter types are always required. Direction and exclude-class-default are added only
     * when their flags are true, and execute relies on their presence in this set.
     */
    private ImmutableSetBuilder<QueryParameterType<?>> getDefaultRequiredParameterTypesBuilder(boolean requireDirection, boolean requireExcludeClassDefault) {
        ImmutableSetBuilder<QueryParameterType<?>> requiredParameterTypesBuilder = new ImmutableSetBuilder<>();
        requiredParameterTypesBuilder.add(DEVICE_SERIAL);
        requiredParameterTypesBuilder.add(START_DATE);
        requiredParameterTypesBuilder.add(END_DATE);
        requiredParameterTypesBuilder.add(FLEX_SEARCH);
        requiredParameterTypesBuilder.add(EXECUTION_TYPE);
        requiredParameterTypesBuilder.add(BUSINESS_HOURS);
        if (requireDirection) {
            requiredParameterTypesBuilder.add(INTERFACE_DIRECTION_IN_OUT_PARAMETER);
        }
        if (requireExcludeClassDefault) {
            requiredParameterTypesBuilder.add(EXCLUDE_CLASS_DEFAULT);
        }

        return requiredParameterTypesBuilder;
    }

    /**
     * A null or empty qosClass returns the same list object unchanged. Otherwise rows are searched
     * by class name, and rows that are not QosClassData supply a null name to the search.
     */
    protected List<QosQueryData> filterQosClass(List<QosQueryData> data, String qosClass) {
        ValidationUtils.checkNull(data);
        if (!StringUtils.isNullOrEmptyString(qosClass)) {
            return StringSearchUtils.search(data,
                    qosQueryData -> qosQueryData instanceof QosClassData ? ((QosClassData) qosQueryData).getClassName() : null,
                    qosClass);
        }
        return data;
    }
}
