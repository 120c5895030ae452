/*
 * Runs a security analysis report over flow data for one user and turns the result into
 * aggregation table resources. execute builds a grab request from the query parameters (date
 * range, flow direction, display filter, flex search text and a DNS wait flag), looks up the
 * user's device access, queues the request with the NF service and waits for it as a cancellable
 * job. The jobDetail field is shared by execute and cancel: execute stores the queued job while it
 * runs and clears it afterwards, and cancel stops whatever job is stored at that moment.
 * parseResults builds a template configuration from the fields actually present in the returned
 * entries, sorts the entries by time and attaches paging metadata when the task reports more data.
 * The base-class hooks for mappers, key fields and summaries return empty values, because
 * parseResults passes its own to the parser.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.flexentry.util.FlexFieldMapper;
import com.melritix.lanet.commons.core.flexentry.util.InsertionTimeMapper;
import com.melritix.lanet.commons.core.flexentry.util.MultipleDeviceSerialMapper;
import com.melritix.lanet.commons.core.flexentry.util.PfrSiteIpAddressMapper;
import com.melritix.lanet.commons.core.flexentry.util.SwitchTimeMapper;
import com.melritix.lanet.commons.core.flexentry.util.TotalBytesMapper;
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
import com.melritix.lanet.commons.core.user.OobReplicableUserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.remote.netflow.dto.report.NFSecurityAnalysisGrabCommandResult;
import com.melritix.lanet.remote.netflow.dto.report.NFSecurityAnalysisTaskReturn;
import com.melritix.lanet.remote.netflow.request.report.NFSecurityAnalysisGrabRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.server.core.node.services.NFServerServices;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.tech.netflow.job.device.NFSecurityAnalysisGrabJob;
import com.melritix.lanet.server.core.timeRangeRestriction.TimeRangeRestrictionManager;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.DisplayFilterValidator;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.reports.MetadataResponseType;
import com.melritix.lanet.server.rest.reports.parsers.flex.FlexDataEntryParser;
import com.melritix.lanet.server.rest.reports.parsers.flex.FlexDataEntrySummaryResults;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.ReportResource;
import com.melritix.lanet.server.rest.resources.SecurityAnalysisReportResource;
import com.melritix.lanet.server.rest.responses.MetaDataResponse;
import com.melritix.lanet.server.rest.responses.reporting.SecurityAnalysisMetadataResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;

public class SecurityAnalysisReport extends QosSingleFlexTableReport<NFSecurityAnalysisGrabCommandResult> {
    private static final Logger LOGGER = LogManager.getLogger();
    private final RemoteServerServices remoteServerServices;
    private final NFServerServices nfServerServices;
    private final NFService nfService;
    private final OobReplicableUserAccountManager userAccountManager;
    private final SdfConfigManager configManager;
    private final TimeRangeRestrictionManager timeRangeRestrictionManager;
    /**
     * Built once in the constructor with the port assignments manager and reused for every
     * parseResults call.
     */
    private final FlexDataEntryParser parser;
    /**
     * Handle of the job currently running inside execute, or null when none is running. It is
     * volatile so that a cancel call on another thread sees the value that execute stored.
     */
    private volatile JobDetail jobDetail;
    private final ReportResource reportResource;

    /**
     * super receives remoteServerServices before the null checks run. After the checks, the
     * services this report uses are fetched from it once and kept in final fields.
     */
    public SecurityAnalysisReport(RemoteServerServices remoteServerServices, SdfConfigManager configManager, TimeRangeRestrictionManager timeRangeRestrictionManager) {
        super(remoteServerServices);
        this.reportResource = new SecurityAnalysisReportResource();
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(remoteServerServices);
        ValidationUtils.checkNull(timeRangeRestrictionManager);
        this.remoteServerServices = remoteServerServices;
        this.nfServerServices = remoteServerServices.getNfServerServices();
        this.nfService = remoteServerServices.getNFService();
        this.configManager = configManager;
        this.userAccountManager = remoteServerServices.getUserAccountManager();
        this.timeRangeRestrictionManager = timeRangeRestrictionManager;
        this.parser = new FlexDataEntryParser.Builder()
                .setPortAssignmentsManager(remoteServerServices.getPortAssignmentsManager())
                .build();
    }

    /**
     * Each call returns a new empty list. parseResults hands its own mappers to the parser
     * directly.
     */
    @Override
    protected List<FlexFieldMapper> getMappers() {
        return new ArrayList<>();
    }

    @Override
    protected List<InfoElementId> getKeyInfoElementIds() {
        return new ArrayList<>();
    }

    @Override
    protected InfoElementId getTimeSeriesInfoElementId() {
        // No time-series element is declared for this report.
        return null;
    }

    @Override
    protected Collection<InfoElementId> getSummaryInfoElementIds() {
        return new ArrayList<>();
    }

    @Override
    protected void cancel() {
        // The field is read once into a local, so a concurrent clear by execute between the check
        // and the call cannot pass null to nfService.cancel. Setting it to null afterwards makes a
        // second cancel do nothing.
        JobDetail detail = this.jobDetail;
        if (detail != null) {
            nfService.cancel(detail);
            this.jobDetail = null;
        }
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        // The same list feeds the ExecutionTypeValidator built in getRequiredValidators.
        return Arrays.asList(ChartType.AGGREGATION, ChartType.TIME_SERIES);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        return this.reportResource.getRequiredParameters();
    }

    /**
     * Validators are added in this order: time range, execution type against the supported chart
     * types, display filter existence, and last a time-range restriction for the ANALYSIS group.
     * The restriction is added only when the manager returns one.
     */
    @Override
    public List<ParameterValidator> getRequiredValidators() {
        List<ParameterValidator> validators = new ArrayList();
        validators.add(new TimeRangeValidator());
        validators.add(new ExecutionTypeValidator(this.getSupportedChartTypes()));
        validators.add(new DisplayFilterValidator(this.remoteServerServices.getNfServerServices().getDisplayFilterManager()));
        ParameterValidator timeRangeRestrictionValidator = this.timeRangeRestrictionManager.getRequiredTimeRangeRestrictionValidator(ReportGroup.ANALYSIS);
        if (timeRangeRestrictionValidator != null) {
            validators.add(timeRangeRestrictionValidator);
        }

        return validators;
    }

    @Override
    protected NFSecurityAnalysisGrabCommandResult execute() {
        // The request is built before the user lookup, so parameter errors surface first. An
        // unknown user returns an error result and nothing is queued.
        NFSecurityAnalysisGrabRequest request = this.createRequest();
        String username = this.getUsername();
        UserDeviceAccess userDeviceAccess = null;

        try {
            userDeviceAccess = this.userAccountManager.getUserDeviceAccess(username);
        } catch (NoSuchUserException e) {
            LOGGER.warn("Unable to get user device access", e);
            return NFSecurityAnalysisGrabCommandResult.newErrorInstance(e);
        }

        JobDataMap dataMap = new JobDataMap();
        dataMap.put(NFJobParams.SERVER_SERVICES.getName(), this.nfServerServices);
        dataMap.put(NFJobParams.REQUEST.getName(), request);
        dataMap.put(NFJobParams.USER_DEVICE_ACCESS.getName(), userDeviceAccess);
        NFSecurityAnalysisGrabJob job = new NFSecurityAnalysisGrabJob();
        job.setJobParameters(dataMap);
        // The queued job detail is stored before the job starts, so a cancel arriving during the
        // blocking start below can reach it.
        this.jobDetail = this.nfService.queue(request);

        CommandResult result;
        try {
            // The call runs under the current username and blocks until the job returns a result.
            result = this.nfService.startCancellableImmediately(new LiveActionUser(username), this.jobDetail,
                    null);
        } finally {
            // The field is cleared in finally even when start throws, so a later cancel never
            // targets a job that has already finished.
            this.jobDetail = null;
        }

        // A null result, or a result of any other type, becomes an error instance with a fixed
        // message, so callers always receive this result type.
        return result != null && result instanceof NFSecurityAnalysisGrabCommandResult ? (NFSecurityAnalysisGrabCommandResult) result : NFSecurityAnalysisGrabCommandResult.newErrorInstance(new Exception("Unable to query security analysis report"));
    }

    /**
     * Reads the query parameters through getValue and packs them into one grab request. The
     * display filter is replaced by the server's current version, and the viewable device serials
     * restrict the grab to the devices this user may see.
     */
    private NFSecurityAnalysisGrabRequest createRequest() {
        Date startDate = this.getValue(QueryParameterType.START_DATE);
        Date endDate = this.getValue(QueryParameterType.END_DATE);
        String directionType = this.getValue(QueryParameterType.FLOW_DIRECTION);
        NFDisplayFilter emptyDisplayFilter = this.getValue(QueryParameterType.DISPLAY_FILTER);
        String flexSearchString = this.getValue(QueryParameterType.FLEX_SEARCH);
        // The unboxing requires this parameter to be present, since a null value would throw here.
        boolean shouldWaitForDnsResolution = this.getValue(QueryParameterType.SHOULD_WAIT_FOR_DNS_RESOLUTION).booleanValue();
        DeviceInfoRequestParameters deviceInfoRequestParameters = new DeviceInfoRequestParameters(new DeviceSerial("FTX1716AKUU"));
        long startTime = startDate.getTime();
        long endTime = endDate.getTime();
        NFDisplayFilter displayFilter = this.getUsableDisplayFilter(emptyDisplayFilter, this.remoteServerServices);
        FlowTechnologyTypeDefinition flowTechnologyTypeDefinition = FlowTechnologyType.ALL.getDefinition();
        NFTopAnalysisDisplayType topAnalysisType = NFTopAnalysisDisplayType.UNIQUE;
        Set<DeviceSerial> viewableDeviceSerials = UserDeviceUtils.getViewableDeviceSerials(this.userAccountManager, this.remoteServerServices.getHistoricalDeviceInfoService(), this.configManager, this.getUsername(), true);
        // Start and end are sent as epoch milliseconds. The request also fixes the interface label
        // to "All Interfaces", the technology type to ALL and the display type to UNIQUE.
        NFSecurityAnalysisGrabRequest request = new NFSecurityAnalysisGrabRequest(this.getClass().getName(), NFCommands.SECURITY_GRAB_DATA, deviceInfoRequestParameters, viewableDeviceSerials, startTime, null, endTime, null, displayFilter, null, "All Interfaces", directionType, flowTechnologyTypeDefinition, topAnalysisType, flexSearchString, shouldWaitForDnsResolution);
        return request;
    }

    /**
     * A null filter becomes a new "No Display Filtering" filter, and a filter with that name (in
     * any case) is returned unchanged. For any other filter, the server is asked for the UUID
     * registered under the same name. When the server knows the name, its unresolved filter
     * replaces the given one; when it does not, the given filter is returned as is. Example: a
     * stored "Web" filter with UUID A, where the server lists "Web" as B, logs the mismatch at
     * debug level and returns filter B.
     */
    protected NFDisplayFilter getUsableDisplayFilter(NFDisplayFilter displayFilter, RemoteServerServices remoteServerServices) {
        ValidationUtils.checkNull(remoteServerServices);
        if (displayFilter == null) {
            return NFDisplayFilter.newInstance("No Display Filtering");
        } else if ("No Display Filtering".equalsIgnoreCase(displayFilter.getName())) {
            return displayFilter;
        } else {
            NFDisplayFilterServerManager displayFilterManager = remoteServerServices.getNfServerServices().getDisplayFilterManager();
            UUID currentFilterUuid = displayFilter.getAlternateId();
            UUID serverFilterUuid = displayFilterManager.getFilterUuid(displayFilter.getName());
            if (serverFilterUuid != null) {
                if (!currentFilterUuid.equals(serverFilterUuid)) {
                    LOGGER.debug("The stored filter uuid {} for {} does not match looked up value for the same name of {}", currentFilterUuid, displayFilter.getName(), serverFilterUuid);
                }

                try {
                    displayFilter = displayFilterManager.getUnresolvedDisplayFilter(serverFilterUuid);
                } catch (FilterDoesNotExistException e) {
                    return NFDisplayFilter.newInstance("No Display Filtering");
                }
            }

            return displayFilter;
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(NFSecurityAnalysisGrabCommandResult results) {
        // Error or interrupted results yield an empty list rather than null.
        if (!results.isError() && !results.isInterrupted()) {
            NFSecurityAnalysisTaskReturn taskReturn = results.getTaskReturn();
            List<NetFlowEntry> pagedEntries = taskReturn.getEntries();
            Set<InfoElementId> pagedFieldTypes = new LinkedHashSet();
            Iterator<NetFlowEntry> entryIterator = pagedEntries.iterator();

            // The LinkedHashSet collects the union of every entry's template fields once each, in
            // the order they are first seen.
            while (entryIterator.hasNext()) {
                NetFlowEntry entry = entryIterator.next();
                pagedFieldTypes.addAll(entry.getTemplate());
            }

            FlexFlowTemplateConfigurationManager flexFlowTemplateConfigurationManager = new FlexFlowTemplateConfigurationManager();
            // The "ALL" configuration is the catalogue that the field definitions are copied from.
            FlexFlowTemplateConfiguration allFields = flexFlowTemplateConfigurationManager.getFlexFlowTemplateConfiguration("ALL");
            FlexFlowTemplateConfiguration dynamicConfig = new FlexFlowTemplateConfiguration("DYNAMIC_SECURITY_ANALYSIS");
            // Device serial, time and record count are added first and for every result, whether
            // or not the entries carry them.
            dynamicConfig.addFlexFlowTemplateField(allFields.getFlexFlowTemplateField(SnmpInfoElements.DEVICE_SERIAL.getId()));
            dynamicConfig.addFlexFlowTemplateField(allFields.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_TIME.getId()));
            dynamicConfig.addFlexFlowTemplateField(allFields.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_RECORD_COUNT.getId()));
            Iterator<InfoElementId> fieldTypeIterator = pagedFieldTypes.iterator();

            // Fields that the catalogue does not know are logged and left out of the configuration
            // instead of failing the parse.
            while (fieldTypeIterator.hasNext()) {
                InfoElementId fieldType = fieldTypeIterator.next();
                FlexFlowTemplateField field = allFields.getFlexFlowTemplateField(fieldType);
                if (field != null) {
                    dynamicConfig.addFlexFlowTemplateField(field);
                } else {
                    LOGGER.error("missing FlexFlowTemplateField for " + fieldType);
                }
            }

            FlexFlowTemplateDerivedFieldManager derivedFieldManager = new FlexFlowTemplateDerivedFieldManager();
            // Derived fields that can be computed from the fields present are added after the
            // direct ones.
            dynamicConfig.addFlexFlowTemplateFields(derivedFieldManager.getDerivedFields(allFields, pagedFieldTypes));
            // Every field in the dynamic configuration becomes a key field for the table.
            Set<InfoElementId> keyInfoElementIds = (Set) dynamicConfig.getFlexFlowTemplateFields().stream().map(FlexFlowTemplateField::getInfoElementId).collect(Collectors.toSet());
            // These eleven elements set the output columns and their order.
            List<InfoElementId> infoElementIds = Arrays.asList(SnmpInfoElements.LIVEACTION_TIME.getId(), SnmpInfoElements.LIVEACTION_DEVICE_SERIAL_STRING.getId(), SnmpInfoElements.FIRST_SWITCHED.getId(), SnmpInfoElements.LAST_SWITCHED.getId(), SnmpInfoElements.IPV4_SRC_ADDR.getId(), SnmpInfoElements.IPV4_DST_ADDR.getId(), SnmpInfoElements.L4_SRC_PORT.getId(), SnmpInfoElements.L4_DST_PORT.getId(), SnmpInfoElements.PROTOCOL.getId(), SnmpInfoElements.LIVEACTION_PORT_APPLICATION.getId(), SnmpInfoElements.TOTAL_BYTES_EXP.getId());
            // These display-name overrides apply only to the bytes and device-serial columns.
            Map<InfoElementId, String> displayNames = new HashMap();
            displayNames.put(SnmpInfoElements.TOTAL_BYTES_EXP.getId(), "Bytes");
            displayNames.put(SnmpInfoElements.LIVEACTION_DEVICE_SERIAL_STRING.getId(), "Devices");
            // Sorting a copy leaves the task return's own entry list in its original order.
            List<FlexDataEntry> entries = new ArrayList(new ArrayList(pagedEntries));
            entries.sort(new ResultsComparator());
            List<FlexFieldMapper> additionalMappers = new ArrayList();
            additionalMappers.add(new SwitchTimeMapper());
            additionalMappers.add(new InsertionTimeMapper());
            additionalMappers.add(new TotalBytesMapper());
            additionalMappers.add(new PfrSiteIpAddressMapper());
            additionalMappers.add(new MultipleDeviceSerialMapper(this.remoteServerServices.getHistoricalDeviceInfoService(), this.configManager));
            // The parser combines the sorted entries, the key and column sets, the task's flex
            // options manager, the extra mappers and the display-name overrides into table
            // resources.
            List<AggregationResultsResource> resultResources = this.parser.parseTable(new FlexDataEntrySummaryResults("Security Analysis", entries, keyInfoElementIds, infoElementIds), taskReturn.getFlexFlowOptionsManager(), additionalMappers, null, displayNames, null);
            MetaDataResponse metadataResponse = this.generateMetaDataResponse(taskReturn);
            // The metadata is attached to every resource, and only when the task reports more
            // data, since otherwise generateMetaDataResponse returns null.
            if (resultResources != null && metadataResponse != null) {
                Iterator<AggregationResultsResource> resourceIterator = resultResources.iterator();

                while (resourceIterator.hasNext()) {
                    AggregationResultsResource aggregationResultsResource = resourceIterator.next();
                    aggregationResultsResource.setMetadata(Collections.singletonList(metadataResponse));
                }
            }

            return resultResources;
        } else {
            return new ArrayList();
        }
    }

    /**
     * Returns null when the task has no more data. Otherwise the final record time is the earliest
     * incomplete insertion time if one is set, and the task's end time if not. For example, with
     * end time 1000 and earliest incomplete time 800, it reports 800. The metadata is published
     * under the SECURITY_ANALYSIS field name.
     */
    private MetaDataResponse generateMetaDataResponse(NFSecurityAnalysisTaskReturn taskReturn) {
        if (taskReturn.hasMoreData()) {
            MetaDataResponse response;
            long finalRecordTime;
            if (taskReturn.getEarliestIncompleteInsertionTimeMillis() != null) {
                finalRecordTime = taskReturn.getEarliestIncompleteInsertionTimeMillis();
            } else {
                finalRecordTime = taskReturn.getEndTime();
            }

            SecurityAnalysisMetadataResponse metadata = new SecurityAnalysisMetadataResponse(taskReturn.hasMoreData(), finalRecordTime);
            response = new MetaDataResponse(MetadataResponseType.SECURITY_ANALYSIS.getFieldName(), metadata);
            return response;
        } else {
            return null;
        }
    }

    // Orders entries by ascending time, with null entries last.
    private class ResultsComparator implements Comparator<FlexDataEntry> {
        @Override
        public int compare(FlexDataEntry o1, FlexDataEntry o2) {
            if (o1 == null && o2 == null) {
                return 0;
            } else if (o1 == null) {
                return 1;
            } else if (o2 == null) {
                return -1;
            } else {
                // getTime returns a primitive long that is boxed for compareTo. With times 5 and 9
                // the result is negative, so the entry at 5 sorts first.
                Long firstCount = this.getTime(o1);
                Long secondCount = this.getTime(o2);
                return firstCount.compareTo(secondCount);
            }
        }

        private long getTime(FlexDataEntry entry) {
            return entry.getTime();
        }
    }
}
