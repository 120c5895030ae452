/*
 * Runs a top-analysis flow query for one device over a time range as a cancellable service job,
 * then turns the returned flow entries into a single aggregation table. execute builds the request
 * through createRequest, which normalizes the display filter with getUsableDisplayFilter, looks up
 * the caller's device access, then queues and starts the job. It always returns an
 * NFTopAnalysisGrabCommandResult, with an error instance standing in for a null or foreign result.
 * parseResults builds a column template from the fields actually present in the returned entries
 * and hands entries and template to the shared flex parser. The volatile jobDetail field is shared
 * by execute and cancel, so cancel only acts while a job is in flight.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.netflow.util.NFDynamicConfigUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.flexentry.util.BarracudaLogOpMapper;
import com.melritix.lanet.commons.core.flexentry.util.BarracudaTrafficTypeMapper;
import com.melritix.lanet.commons.core.flexentry.util.EpochSecondsMapper;
import com.melritix.lanet.commons.core.flexentry.util.FlexFieldMapper;
import com.melritix.lanet.commons.core.flexentry.util.InsertionTimeMapper;
import com.melritix.lanet.commons.core.flexentry.util.IpAddressToNameMapper;
import com.melritix.lanet.commons.core.flexentry.util.SwitchTimeMapper;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.FilterDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.NFTopAnalysisDisplayType;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateDerivedFieldManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAnalysisGrabCommandResult;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAnalysisTaskReturn;
import com.melritix.lanet.remote.netflow.request.report.NFTopAnalysisGrabRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.reporting.ui.ReportUtils;
import com.melritix.lanet.server.core.node.services.NFServerServices;
import com.melritix.lanet.server.core.reporting.flow.FlowReportInfoUtils;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.tech.netflow.job.device.NFTopAnalysisGrabJob;
import com.melritix.lanet.server.core.timeRangeRestriction.TimeRangeRestrictionManager;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.DisplayFilterValidator;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SpecificDeviceSerialValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.reports.parsers.flex.FlexDataEntryParser;
import com.melritix.lanet.server.rest.reports.parsers.flex.FlexDataEntrySummaryResults;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.ReportResource;
import com.melritix.lanet.server.rest.resources.TopAnalysisReportResource;
import com.melritix.lanet.server.rest.responses.reporting.ReportGenericMetadataResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;

/**
 * The base class's mapper, key, time-series and summary hooks are left empty, because parseResults
 * derives every column from the fields found in each response.
 */
public class TopAnalysisReport extends QosSingleFlexTableReport<NFTopAnalysisGrabCommandResult> {
    private static final Logger LOGGER = LogManager.getLogger();

    private final NFServerServices nfServerServices;
    private final NFService nfService;
    private final NFDisplayFilterServerManager displayFilterManager;
    private final UserAccountManager userAccountManager;
    private final TimeRangeRestrictionManager timeRangeRestrictionManager;
    private final FlexDataEntryParser parser;

    /**
     * Set by execute while the job runs and cleared afterwards; volatile so that a cancel call on
     * another thread sees the job currently in flight.
     */
    private volatile JobDetail jobDetail;
    /**
     * Supplies the parameter set returned by getRequiredParameterTypes.
     */
    private final ReportResource reportResource;

    public TopAnalysisReport(RemoteServerServices remoteServerServices, NFDisplayFilterServerManager displayFilterManager,
                             UserAccountManager userAccountManager, TimeRangeRestrictionManager timeRangeRestrictionManager) {
        super(remoteServerServices);
        ValidationUtils.checkNull(displayFilterManager);
        ValidationUtils.checkNull(userAccountManager);
        ValidationUtils.checkNull(remoteServerServices);
        ValidationUtils.checkNull(timeRangeRestrictionManager);

        this.reportResource = new TopAnalysisReportResource();
        this.nfServerServices = remoteServerServices.getNfServerServices();
        this.nfService = remoteServerServices.getNFService();
        this.displayFilterManager = displayFilterManager;
        this.userAccountManager = userAccountManager;
        this.timeRangeRestrictionManager = timeRangeRestrictionManager;

        // Built once and reused by every parseResults call; it is given the port assignments
        // manager.
        this.parser = new FlexDataEntryParser.Builder().setPortAssignmentsManager(remoteServerServices.getPortAssignmentsManager()).build();
    }


    /**
     * Empty, since parseResults passes its own mapper list straight to the parser.
     */
    @Override
    protected List<FlexFieldMapper> getMappers() {
        return new ArrayList<>();
    }

    @Override
    protected List<InfoElementId> getKeyInfoElementIds() {
        return new ArrayList<>();
    }

    /**
     * No time-series element: this report defines no time-series column of its own.
     */
    @Override
    protected InfoElementId getTimeSeriesInfoElementId() {
        return null;
    }

    @Override
    protected Collection<InfoElementId> getSummaryInfoElementIds() {
        return new ArrayList<InfoElementId>();
    }

    @Override
    protected void cancel() {
        // Reads the volatile field once so that the null check and the cancel act on the same job
        // even if execute clears the field at the same moment.
        JobDetail detail = this.jobDetail;
        if (detail != null) {
            this.nfService.cancel(detail);
            this.jobDetail = null;
        }
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        return Arrays.asList(new ChartType[] {ChartType.AGGREGATION, ChartType.TIME_SERIES});
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        return reportResource.getRequiredParameters();
    }

    /**
     * Checks the time range, the chart type against AGGREGATION and TIME_SERIES, a specific device
     * serial and the display filter against the filter manager. A time range restriction for the
     * ANALYSIS group is added only when the manager supplies one.
     */
    @Override
    public List<ParameterValidator> getRequiredValidators() {
        List<ParameterValidator> validators = new ArrayList<>();
        validators.add(new TimeRangeValidator());
        validators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
        validators.add(new SpecificDeviceSerialValidator());
        validators.add(new DisplayFilterValidator(this.displayFilterManager));

        ParameterValidator timeRangeRestrictionValidator = timeRangeRestrictionManager.getRequiredTimeRangeRestrictionValidator(ReportGroup.ANALYSIS);
        if (timeRangeRestrictionValidator != null) {
            validators.add(timeRangeRestrictionValidator);
        }
        return validators;
    }

    @Override
    protected NFTopAnalysisGrabCommandResult execute() {
        NFTopAnalysisGrabRequest request = createRequest();
        String username = getUsername();

        UserDeviceAccess userDeviceAccess = null;
        // An unknown user ends the call here with an error result instead of an exception, before
        // anything is queued.
        try {
            userDeviceAccess = this.userAccountManager.getUserDeviceAccess(username);
        } catch (NoSuchUserException e) {
            LOGGER.warn("Unable to get user device access", e);
            return NFTopAnalysisGrabCommandResult.newErrorInstance(e);
        }

        JobDataMap dataMap = new JobDataMap();
        dataMap.put(NFJobParams.SERVER_SERVICES.getName(), this.nfServerServices);
        dataMap.put(NFJobParams.REQUEST.getName(), request);
        dataMap.put(NFJobParams.USER_DEVICE_ACCESS.getName(), userDeviceAccess);

        NFTopAnalysisGrabJob job = new NFTopAnalysisGrabJob();
        job.setJobParameters(dataMap);

        // The queued job is kept in the field so that cancel can reach it while the start call
        // below is running.
        this.jobDetail = this.nfService.queue(request);

        CommandResult result = null;
        try {
            // Runs the queued job as the requesting user; the finally block clears jobDetail
            // whether this returns or throws, so a later cancel never targets a finished job.
            result = this.nfService.startCancellableImmediately(new LiveActionUser(username), this.jobDetail, null);
        } finally {
            this.jobDetail = null;
        }

        //ensure we get the correct result type
        if (result == null || !(result instanceof  NFTopAnalysisGrabCommandResult)) {
            // A null or differently typed result is replaced by an error instance, so the cast
            // below cannot fail and parseResults always receives this result type.
            result = NFTopAnalysisGrabCommandResult.newErrorInstance(new Exception("Unable to query top analysis report"));
        }

        NFTopAnalysisGrabCommandResult topAnalysisGrabCommandResult = (NFTopAnalysisGrabCommandResult) result;
        return topAnalysisGrabCommandResult;
    }

    /**
     * Reads the validated query parameters. START_DATE, END_DATE and FLOW_TYPE are dereferenced
     * and SHOULD_WAIT_FOR_DNS_RESOLUTION is unboxed, so any of them being null throws
     * NullPointerException here.
     */
    private NFTopAnalysisGrabRequest createRequest() {
        DeviceSerial deviceSerial = getValue(QueryParameterType.DEVICE_SERIAL);

        String interfaceName = getValue(QueryParameterType.DEVICE_INTERFACE);
        Date startDate = getValue(QueryParameterType.START_DATE);
        Date endDate = getValue(QueryParameterType.END_DATE);

        String directionType = getValue(QueryParameterType.FLOW_DIRECTION);
        NFDisplayFilter emptyDisplayFilter = getValue(QueryParameterType.DISPLAY_FILTER);
        String flexSearchString = getValue(QueryParameterType.FLEX_SEARCH);

        NFTopAnalysisDisplayType topAnalysisType = getValue(QueryParameterType.TOP_ANALYSIS_DISPLAY_TYPE);
        FlowTechnologyType flowType = getValue(QueryParameterType.FLOW_TYPE);
        boolean shouldWaitForDnsResolution = getValue(QueryParameterType.SHOULD_WAIT_FOR_DNS_RESOLUTION);
        Integer topAnalysisLimit = getValue(QueryParameterType.TOP_ANALYSIS_LIMIT);

        DeviceInfoRequestParameters deviceInfoRequestParameters = new DeviceInfoRequestParameters(deviceSerial);

        // Date.getTime gives milliseconds since the epoch, which is the form the request takes for
        // both ends of the range.
        long startTime = startDate.getTime();
        long endTime = endDate.getTime();

        NFDisplayFilter displayFilter = getUsableDisplayFilter(emptyDisplayFilter);

        FlowTechnologyTypeDefinition flowTechnologyTypeDefinition = flowType.getDefinition();
        // The request is tagged with this class's name as its source and the HISTORICAL_GRAB_DATA
        // command. It carries the device, range, filter, interface, direction, flow technology
        // definition, display type, search string, DNS wait flag and row limit.
        NFTopAnalysisGrabRequest request = new NFTopAnalysisGrabRequest(
                getClass().getName(),
                NFCommands.HISTORICAL_GRAB_DATA,
                deviceInfoRequestParameters,
                startTime,
                null,
                endTime,
                null,
                displayFilter,
                null,
                interfaceName,
                directionType,
                flowTechnologyTypeDefinition,
                topAnalysisType,
                flexSearchString,
                shouldWaitForDnsResolution,
                topAnalysisLimit);
        return request;
    }

    /**
     * Null becomes a fresh "No Display Filtering" filter, and a filter already named that (in any
     * case) is returned as is. Otherwise the name is looked up on the server. If found, the
     * server's unresolved filter for that uuid replaces the caller's, even when the stored uuid
     * differs, which is only logged at debug level. For example, "Web" stored with uuid A while
     * the server maps "Web" to B returns the server filter B. A name the server does not know
     * keeps the caller's filter unchanged.
     */
    protected NFDisplayFilter getUsableDisplayFilter(NFDisplayFilter displayFilter) {
        if (displayFilter == null) {
            return NFDisplayFilter.newInstance("No Display Filtering");
        } else if ("No Display Filtering".equalsIgnoreCase(displayFilter.getName())) {
            return displayFilter;
        }
        UUID currentFilterUuid = displayFilter.getAlternateId();
        UUID serverFilterUuid = this.displayFilterManager.getFilterUuid(displayFilter.getName());
        if (serverFilterUuid != null) {
            if (!currentFilterUuid.equals(serverFilterUuid)) {
                LOGGER.debug("The stored filter uuid {} for {} does not match looked up value for the same name of {}", currentFilterUuid, displayFilter.getName(), serverFilterUuid);
            }
            try {
                displayFilter = this.displayFilterManager.getUnresolvedDisplayFilter(serverFilterUuid);
            } catch (FilterDoesNotExistException e) {
                return NFDisplayFilter.newInstance("No Display Filtering");
            }
        }
        return displayFilter;
    }

    @Override
    protected List<AggregationResultsResource> parseResults(NFTopAnalysisGrabCommandResult results) {
        // Error and interrupted results yield an empty table list rather than an exception.
        if (results.isError() || results.isInterrupted()) {
            return new ArrayList<>();
        } else {
            NFTopAnalysisTaskReturn taskReturn = results.getTaskReturn();
            List<NetFlowEntry> pagedEntries = taskReturn.getEntries();

            // LinkedHashSet drops repeated field types and keeps first-seen order, and that order
            // becomes the column order in infoElementIds below.
            Set<InfoElementId> pagedFieldTypes = new LinkedHashSet<>();

            boolean isHttpHostFound = false;
            boolean isSslCommonNameFound = false;
            boolean isOverlaySessionIdFound = false;
            // Each entry adds the field types it carries to pagedFieldTypes, so the columns
            // reflect only fields present in this response.
            for (NetFlowEntry netFlowEntry : pagedEntries) {
                NFDynamicConfigUtil.processFieldTypes(pagedFieldTypes, netFlowEntry, isHttpHostFound, isSslCommonNameFound, isOverlaySessionIdFound);
            }

            FlexFlowTemplateConfigurationManager flexFlowTemplateConfigurationManager = new FlexFlowTemplateConfigurationManager();
            // The configuration named "ALL" is used only as the source of field definitions; the
            // actual columns go into the new dynamic configuration.
            FlexFlowTemplateConfiguration allFields = flexFlowTemplateConfigurationManager.getFlexFlowTemplateConfiguration("ALL");
            FlexFlowTemplateConfiguration dynamicConfig = new FlexFlowTemplateConfiguration("DYNAMIC_TOP_ANALYSIS");

            // The time and record-count fields are added first, so they lead the column list
            // whatever the entries contain.
            dynamicConfig.addFlexFlowTemplateField(allFields.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_TIME.getId()));
            dynamicConfig.addFlexFlowTemplateField(allFields.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_RECORD_COUNT.getId()));
            for (InfoElementId fieldType : pagedFieldTypes) {
                FlexFlowTemplateField field = allFields.getFlexFlowTemplateField(fieldType);
                // A field type unknown to the "ALL" configuration gets an undefined placeholder
                // field instead of being dropped, so its values still appear.
                if (field == null) {
                    field = FlexFlowTemplateConfigurationManager.getUndefinedTemplateField(fieldType);
                }
                dynamicConfig.addFlexFlowTemplateField(field);
            }

            FlexFlowTemplateDerivedFieldManager derivedFieldManager = new FlexFlowTemplateDerivedFieldManager();
            // Derived fields computed from the present field types are appended after the raw
            // fields.
            dynamicConfig.addFlexFlowTemplateFields(derivedFieldManager.getDerivedFields(allFields, pagedFieldTypes));

            // Both the key set and the ordered column list come from the same template fields, so
            // every column is also part of the row key.
            Set<InfoElementId> keyInfoElementIds = dynamicConfig.getFlexFlowTemplateFields().stream().
                    map(FlexFlowTemplateField::getInfoElementId).
                    collect(Collectors.toSet());

            List<InfoElementId> infoElementIds = dynamicConfig.getFlexFlowTemplateFields().stream().
                    map(FlexFlowTemplateField::getInfoElementId).
                    collect(Collectors.toList());

            // Value mappers handed to the parser: switch time, insertion time, two vendor log-op
            // and traffic-type mappers, epoch seconds, IP address to name, and the standard
            // valid-field mapper.
            List<FlexFieldMapper> additionalMappers = new ArrayList<>();
            additionalMappers.add(new SwitchTimeMapper());
            additionalMappers.add(new InsertionTimeMapper());
            additionalMappers.add(new BarracudaLogOpMapper());
            additionalMappers.add(new BarracudaTrafficTypeMapper());
            additionalMappers.add(new EpochSecondsMapper());
            additionalMappers.add(new IpAddressToNameMapper());
            additionalMappers.add(FlowReportInfoUtils.STANDARD_VALID_FIELD_MAPPER);

            // The entries are copied into a new list before parsing, and the last three optional
            // parser arguments are passed as null.
            List<AggregationResultsResource> resultResources = parser.parseTable(
                    new FlexDataEntrySummaryResults("Top Analysis", new ArrayList<>(pagedEntries), keyInfoElementIds, infoElementIds),
                    taskReturn.getFlexFlowOptionsManager(),
                    additionalMappers,
                    null,
                    null,
                    null);
            // hasMoreData means the server stopped at the limit, so a "Truncated Results" notice
            // is attached to the returned resources; nothing is attached when the parser returned
            // null.
            if (resultResources != null && taskReturn.hasMoreData()) {
                ReportUtils.injectGenericMetaDataResponse(resultResources, new ReportGenericMetadataResponse("Truncated Results", "Too many flows were found so the results are limited. Please adjust the filters to retrieve all results for the desired time range."));
            }
            return resultResources;

        }
    }
}
