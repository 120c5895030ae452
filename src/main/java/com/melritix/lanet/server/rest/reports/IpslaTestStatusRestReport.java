/*
 * Turns IP SLA test results into a REST table report with one row per test per device. execute()
 * reads the time range, flex search and test type from the query parameters, builds an
 * IpslaTestStatusReport and runs it through the base class. parseResults() then walks the
 * per-device result map. For each test it derives a status from the device's up state, its polling
 * setting, the test's operational status and loss or HTTP failure readings, and writes the shared
 * columns plus the columns for the chosen aggregation. The columns added by createRecordset and
 * the add...Fields helpers must match the names written by parseResults and the populate helpers,
 * because each pair makes the same choice from the same type and aggregation string.
 * parseRecordSet hands the finished recordset to a table parser that sets keys, sort order,
 * display names and units.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.ipsla.teststatus.IpslaTestStatus;
import com.melritix.lanet.common.core.status.EntityStatusIndicator;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.ipsla.report.IpslaTestStatusReport;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaBasicTestDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaDeviceDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaHttpTestDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaIcmpJitterTestDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaJitterTestDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaTestDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaVideoTestDto;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTestStatusResult;
import com.melritix.lanet.commons.remote.service.IpslaReportService;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.FlexSearchEntityExpressionOnlyValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportTableRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * The base class gets IpslaTestStatusResult as a class literal in the constructor; execute()
 * produces that result and parseResults() consumes it.
 */
public class IpslaTestStatusRestReport extends BaseIpslaRestReport<IpslaTestStatusResult> {
    /**
     * The same immutable list is returned by getSupportedChartTypes() and handed to
     * ExecutionTypeValidator, so the advertised charts and the validated execution type cannot
     * drift apart.
     */
    private static final List<ChartType> SUPPORTED_CHARTS = CollectionUtils.toImmutableList(ChartType.AGGREGATION);

    /**
     * Given to every IpslaTestStatusReport built in execute(), together with the flex search
     * string taken from the query.
     */
    private final FlexSearchStringDeviceResolver deviceResolver;
    /**
     * Looked up by device serial in parseResults() for the IP SLA polling flag; a serial with no
     * device settings counts as not polling.
     */
    private final SdfConfigManager configManager;
    /**
     * Looked up by device serial in parseResults() for the router's true status; a serial with no
     * router counts as down.
     */
    private final HierarchyMonitorModel monitorModel;

    /**
     * The report service and user-defined properties go to the base class; the other three
     * collaborators are checked here and kept for use in execute() and parseResults().
     */
    public IpslaTestStatusRestReport(
            IpslaReportService ipslaReportService,
            FlexSearchStringDeviceResolver deviceResolver,
            UserDefinedEntityProperties userDefinedEntityProperties,
            SdfConfigManager configManager,
            HierarchyMonitorModel monitorModel) {
        super(ipslaReportService, IpslaTestStatusResult.class, userDefinedEntityProperties);
        // Each collaborator is passed to checkNull before any field is assigned.
        ValidationUtils.checkNull(deviceResolver);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(monitorModel);
        this.deviceResolver = deviceResolver;
        this.configManager = configManager;
        this.monitorModel = monitorModel;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        // The same shared list instance is returned on every call.
        return SUPPORTED_CHARTS;
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // Both the type parameter and the stat aggregation parameter are read again in
        // parseResults(), so they shape the columns as well as the query. The type parameter
        // object itself is dereferenced, but its getType() may be null, which the helpers below
        // treat as all test types.
        return CollectionUtils.toImmutableSet(
                QueryParameterType.START_DATE,
                QueryParameterType.END_DATE,
                QueryParameterType.EXECUTION_TYPE,
                QueryParameterType.FLEX_SEARCH,
                QueryParameterType.IPSLA_TYPE_PARAMETER,
                QueryParameterType.IPSLA_STAT_AGGREGATION_TYPE_PARAMETER
        );
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        // The time range, the execution type (limited to SUPPORTED_CHARTS) and the flex search
        // expression are validated; the two IP SLA parameters have no validator here.
        return CollectionUtils.toImmutableList(
                new TimeRangeValidator(),
                new ExecutionTypeValidator(SUPPORTED_CHARTS),
                new FlexSearchEntityExpressionOnlyValidator()
        );
    }

    @Override
    protected IpslaTestStatusResult execute() {
        // Only the query inputs are read here; the stat aggregation parameter is not, because it
        // only changes which columns parseResults() builds and fills.
        Date startTime = getValue(QueryParameterType.START_DATE);
        Date endTime = getValue(QueryParameterType.END_DATE);
        String flexSearch = getValue(QueryParameterType.FLEX_SEARCH);
        // May be null. The helpers in this class treat a null type as all test types together.
        IpSla.Type type = getValue(QueryParameterType.IPSLA_TYPE_PARAMETER).getType();

        IpslaTestStatusReport report = new IpslaTestStatusReport(type, startTime, endTime);
        // Both setters are called before execute(report) because the report runs immediately after
        // this.
        report.setDeviceResolver(deviceResolver);
        report.setFlexSearch(flexSearch);

        // Delegates to the base class overload, which runs the configured report and returns the
        // typed result.
        return execute(report);
    }

    @Override
    protected List<AggregationResultsResource> parseResults(IpslaTestStatusResult results) {
        // The results object must be present; its result map is keyed by device serial.
        ValidationUtils.checkNull(results);
        IpSla.Type type = getValue(QueryParameterType.IPSLA_TYPE_PARAMETER).getType();
        // Compared case-sensitively with "Latest" and "Average". Any other value gives rows with
        // only the eight shared columns and no metric columns.
        String statAggregationType = getValue(QueryParameterType.IPSLA_STAT_AGGREGATION_TYPE_PARAMETER);

        // Create an appender for the report to simply populate the recordset with values
        Recordset recordset = createRecordset(type, statAggregationType);
        RecordWriter writer = recordset.createAppender();

        ImmutableMap<DeviceSerial,IpslaDeviceDto> resultMap = results.getResultMap();
        // Each key is looked up again in the same map to get that device's DTO, so every serial
        // has a matching entry.
        for (DeviceSerial serial : resultMap.keySet()) {
            IpslaDeviceDto ipslaDeviceDto = resultMap.get(serial);
            // The device counts as up unless the monitor model has a router whose true status is
            // exactly DOWN. Any other status counts as up, and an unknown serial counts as down.
            boolean up = false;
            if (monitorModel.getRouter(serial) != null) {
                up = (monitorModel.getRouter(serial).getTrueStatus() != QosNodeStatus.DOWN);
            }
            // Polling stays false unless device settings exist for the serial and enable IP SLA
            // polling.
            boolean polling = false;
            if (configManager.getDeviceSettings(serial) != null) {
                polling = configManager.getDeviceSettings(serial).isEnableIpslaPoll();
            }

            // Gives every test list when the type is null, or only the list for the chosen type. A
            // device with no matching tests adds no rows.
            List<IpslaTestDto> dtos = getTestDtos(type, ipslaDeviceDto);
            for (IpslaTestDto dto : dtos) {

                boolean active;
                // A missing operational status is read as inactive, so the boolean primitive is
                // never unboxed from null.
                if (dto.getOpertationalStatus() != null) {
                    active = dto.getOpertationalStatus();
                } else {
                    active = false;
                }
                // The device-level flags are the same for every test of one device. Only active
                // and the error vary per test before the type-specific checks below.
                IpslaTestStatus testStatus = new IpslaTestStatus(up, polling, active, dto.getError());
                // Reset to in sync and no HTTP failure, so only the type-specific blocks below can
                // turn these off or on. Tests of other types keep these defaults.
                testStatus.setInSync(true);
                testStatus.setHttpFailure(false);
                // Video tests take their sync flag from the DTO. Source-to-destination loss above
                // zero, for example 0.5, clears noLoss; null or 0.0 leaves it as it was.
                if (dto instanceof IpslaVideoTestDto){
                    IpslaVideoTestDto video = (IpslaVideoTestDto)dto;
                    testStatus.setInSync(video.getInSync());
                    if (video.getPacketLossSrcDest() != null){
                        if (video.getPacketLossSrcDest() > 0.0f) {
                            testStatus.setNoLoss(false);
                        }
                    }
                }
                // Any latest-failure value above zero marks an HTTP failure: 1.0 sets it, while
                // 0.0 or null leaves it false.
                if (dto instanceof IpslaHttpTestDto){
                    IpslaHttpTestDto http = (IpslaHttpTestDto)dto;
                    if (http.getLatestFailure() != null){
                        if (http.getLatestFailure() > 0f) {
                            testStatus.setHttpFailure(true);
                        }
                    }
                }
                // For UDP jitter tests, loss in either direction clears noLoss. For example, 0.0
                // from destination to source and 2.0 from source to destination still sets noLoss
                // to false.
                if (dto instanceof IpslaJitterTestDto){
                    IpslaJitterTestDto jitter = (IpslaJitterTestDto)dto;
                    testStatus.setInSync(jitter.getInSync());
                    if (jitter.getPacketLossDestSrc() != null){
                        if (jitter.getPacketLossDestSrc() > 0.0f) {
                            testStatus.setNoLoss(false);
                        }
                    }
                    if (jitter.getPacketLossSrcDest() != null){
                        if (jitter.getPacketLossSrcDest() > 0.0f) {
                            testStatus.setNoLoss(false);
                        }
                    }
                }

                // ICMP jitter has a single loss figure and no sync reading, so inSync keeps the
                // true set above.
                if (dto instanceof IpslaIcmpJitterTestDto){
                    IpslaIcmpJitterTestDto jitter = (IpslaIcmpJitterTestDto)dto;
                    if (jitter.getPacketLoss() != null){
                        if (jitter.getPacketLoss() > 0.0f){
                            testStatus.setNoLoss(false);
                        }
                    }
                }

                // The status column holds the value from testStatus.getStatus(). parseRecordSet
                // later formats it through the "StatusIndicator" converter, which casts it to
                // EntityStatusIndicator. The reason column holds the same object's tooltip text.
                writer.setFieldValue("TestStatus", testStatus.getStatus());
                writer.setFieldValue("TestStatusReason", testStatus.getToolTipText());
                writer.setFieldValue("ID", dto.getId());
                writer.setFieldValue("GroupID", dto.getGroupId());
                writer.setFieldValue("Type", dto.getTestType().getDisplayName());
                writer.setFieldValue("Tag", dto.getTag());
                // The DeviceSerial object itself is stored. The parser's display schema turns it
                // into its serial string under the heading "Device".
                writer.setFieldValue("DeviceSerial", serial);
                writer.setFieldValue("DestinationOrUrl", dto.getDestinationOrUrl());

                // Uses the same aggregation string and type that createRecordset used, so each
                // value lands in a column that exists. Adding a metric means changing both the
                // add...Fields helper and the matching populate helper.
                if("Latest".equals(statAggregationType)){
                    populateLatestRecordsetValues(writer, type, dto);
                }else if("Average".equals(statAggregationType)){
                    populateAverageRecordsetValues(writer, type, dto);
                }

                // Commits one row per test. The writer then takes the next test's values,
                // including for the next device.
                writer.commit();
            }
        }

        // The recordset holds every test of every device in the result map before it is turned
        // into resources.
        return parseRecordSet(recordset);
    }

    /**
     * Always returns a new list, so adding to it never changes the lists held by the device DTO.
     */
    private List<IpslaTestDto> getTestDtos(IpSla.Type type, IpslaDeviceDto ipslaDeviceDto) {
        ValidationUtils.checkNull(ipslaDeviceDto);
        List<IpslaTestDto> dtos = new ArrayList<>();
        // A null type joins all eleven test lists in a fixed order, DHCP first and video last.
        if (type == null) {
            dtos.addAll(ipslaDeviceDto.getDhcpTests());
            dtos.addAll(ipslaDeviceDto.getDnsTests());
            dtos.addAll(ipslaDeviceDto.getFtpTests());
            dtos.addAll(ipslaDeviceDto.getHttpTests());
            dtos.addAll(ipslaDeviceDto.getIcmpEchoTests());
            dtos.addAll(ipslaDeviceDto.getIcmpJitterTests());
            dtos.addAll(ipslaDeviceDto.getJitterTests());
            dtos.addAll(ipslaDeviceDto.getPathEchoTests());
            dtos.addAll(ipslaDeviceDto.getPathJitterTests());
            dtos.addAll(ipslaDeviceDto.getUdpEchoTests());
            dtos.addAll(ipslaDeviceDto.getVideoTests());
        } else {
            // Each case copies one list, chosen from the same type that decides the columns and
            // the casts in the populate helpers.
            switch (type) {
                case DHCP:
                    dtos.addAll(ipslaDeviceDto.getDhcpTests());
                    break;
                case DNS:
                    dtos.addAll(ipslaDeviceDto.getDnsTests());
                    break;
                case FTP:
                    dtos.addAll(ipslaDeviceDto.getFtpTests());
                    break;
                case HTTP:
                    dtos.addAll(ipslaDeviceDto.getHttpTests());
                    break;
                case ECHO:
                    dtos.addAll(ipslaDeviceDto.getIcmpEchoTests());
                    break;
                case ICMP_JITTER:
                    dtos.addAll(ipslaDeviceDto.getIcmpJitterTests());
                    break;
                case JITTER:
                    dtos.addAll(ipslaDeviceDto.getJitterTests());
                    break;
                case PATH_ECHO:
                    dtos.addAll(ipslaDeviceDto.getPathEchoTests());
                    break;
                case PATH_JITTER:
                    dtos.addAll(ipslaDeviceDto.getPathJitterTests());
                    break;
                case UDP_ECHO:
                    dtos.addAll(ipslaDeviceDto.getUdpEchoTests());
                    break;
                case VIDEO:
                    dtos.addAll(ipslaDeviceDto.getVideoTests());
                    break;
                // Any other type constant gives an empty list, so that device adds no rows.
                default:
                    break;
            }
        }
        return dtos;
    }

    /**
     * Adds the eight shared columns that parseResults always writes, then the columns for the
     * aggregation. An unmatched aggregation string adds nothing more.
     */
    private static Recordset createRecordset(IpSla.Type type, String statAggregationType) {
        // The aggregation string is checked here; the type may be null.
        ValidationUtils.checkNull(statAggregationType);
        Recordset recordset =  RecordsetProvider.getDefaultProvider().createRecordset();
        // The "StatusIndicator" data type name must match the converter registered in
        // parseRecordSet, or the status will not be shown by its display name.
        recordset.addField(new FieldDef("TestStatus", "StatusIndicator"));
        recordset.addField(new FieldDef("TestStatusReason", "string"));
        recordset.addField(new FieldDef("ID", "string"));
        recordset.addField(new FieldDef("GroupID", "string", true));
        recordset.addField(new FieldDef("Type", "string"));
        recordset.addField(new FieldDef("Tag", "string", true));
        // Uses the "DeviceSerial" data type, matching the DeviceSerial object written for each
        // row.
        recordset.addField(new FieldDef("DeviceSerial", "DeviceSerial"));
        recordset.addField(new FieldDef("DestinationOrUrl", "string"));
        if("Latest".equals(statAggregationType)){
            addLatestRecordsetFields(recordset, type);
        }else if("Average".equals(statAggregationType)){
            addAverageRecordsetFields(recordset, type);
        }
        return recordset;
    }

    /**
     * Must match populateLatestRecordsetValues case by case. The seven basic types share one
     * latency column, while HTTP, ICMP jitter, UDP jitter and video each get their own set.
     */
    private static void addLatestRecordsetFields(Recordset recordset, IpSla.Type type){
        ValidationUtils.checkNull(recordset);
        // With all types mixed, only Attempts, read from the base IpslaTestDto, is added, since
        // the other metrics belong to specific subtypes.
        if(type == null){
            recordset.addField(new FieldDef("Attempts", "float"));
        }else {
            switch (type) {
                case DHCP:
                case DNS:
                case FTP:
                case ECHO:
                case PATH_ECHO:
                case PATH_JITTER:
                case UDP_ECHO:
                    recordset.addField(new FieldDef("RoundTripLatency", "float", true));
                    break;
                case HTTP:
                    recordset.addField(new FieldDef("RttDns", "float", true));
                    recordset.addField(new FieldDef("RttTcpConnect", "float", true));
                    recordset.addField(new FieldDef("RttTransaction", "float"));
                    break;
                case ICMP_JITTER:
                    recordset.addField(new FieldDef("LatencySrcToDst", "float", true));
                    recordset.addField(new FieldDef("LatencyDstToSrc", "float", true));
                    recordset.addField(new FieldDef("JitterSrcToDst", "float", true));
                    recordset.addField(new FieldDef("JitterDstToSrc", "float", true));
                    recordset.addField(new FieldDef("Loss", "float", true));
                    break;
                case JITTER:
                    recordset.addField(new FieldDef("LatencySrcToDst", "float", true));
                    recordset.addField(new FieldDef("LatencyDstToSrc", "float", true));
                    recordset.addField(new FieldDef("JitterSrcToDst", "float", true));
                    recordset.addField(new FieldDef("JitterDstToSrc", "float", true));
                    recordset.addField(new FieldDef("LossSrcToDst", "float", true));
                    recordset.addField(new FieldDef("LossDstToSrc", "float", true));
                    recordset.addField(new FieldDef("Mos", "float", true));
                    break;
                case VIDEO:
                    recordset.addField(new FieldDef("OnewayLatency", "float", true));
                    recordset.addField(new FieldDef("InterarrivalJitter", "float", true));
                    recordset.addField(new FieldDef("IpdvJitter", "float", true));
                    recordset.addField(new FieldDef("ArrivedAfterTimeout", "float", true));
                    recordset.addField(new FieldDef("LossSrcToDst", "float", true));
                    recordset.addField(new FieldDef("OutOfSequence", "float", true));
                    break;
                default:
                    break;
            }
        }

        // Added after every branch, including the null type and the default case. It is filled
        // only for tests that carry an error.
        recordset.addField(new FieldDef("Error", "string", true));
    }

    /**
     * Must match populateAverageRecordsetValues case by case. A null type, video and any unlisted
     * type get no type-specific columns, only the seven counters. Average mode has no Error
     * column.
     */
    private static void addAverageRecordsetFields(Recordset recordset, IpSla.Type type){
        ValidationUtils.checkNull(recordset);
        if(type != null){
            switch (type) {
                case DHCP:
                case DNS:
                case FTP:
                case ECHO:
                case PATH_ECHO:
                case PATH_JITTER:
                case UDP_ECHO:
                    // The basic types have min, average and max round-trip latency columns.
                    recordset.addField(new FieldDef("RoundTripLatencyMin", "float", true));
                    recordset.addField(new FieldDef("RoundTripLatencyAvg", "float", true));
                    recordset.addField(new FieldDef("RoundTripLatencyMax", "float", true));
                    break;
                // HTTP adds min, average and max latency, the three phase latencies, the three
                // phase timeouts and two error counts.
                case HTTP:
                    recordset.addField(new FieldDef("RoundTripLatencyMin", "float", true));
                    recordset.addField(new FieldDef("RoundTripLatencyAvg", "float", true));
                    recordset.addField(new FieldDef("RoundTripLatencyMax", "float", true));
                    recordset.addField(new FieldDef("RttDns", "float", true));
                    recordset.addField(new FieldDef("RttTcpConnect", "float", true));
                    recordset.addField(new FieldDef("RttTransaction", "float"));
                    recordset.addField(new FieldDef("TimeoutDns", "float", true));
                    recordset.addField(new FieldDef("TimeoutTcpConnect", "float", true));
                    recordset.addField(new FieldDef("TimeoutTransaction", "float"));
                    recordset.addField(new FieldDef("ErrorsDns", "float", true));
                    recordset.addField(new FieldDef("ErrorsHttp", "float", true));
                    break;
                case ICMP_JITTER:
                    recordset.addField(new FieldDef("LatencySrcToDstMin", "float", true));
                    recordset.addField(new FieldDef("LatencySrcToDstAvg", "float", true));
                    recordset.addField(new FieldDef("LatencySrcToDstMax", "float", true));
                    recordset.addField(new FieldDef("LatencyDstToSrcMin", "float", true));
                    recordset.addField(new FieldDef("LatencyDstToSrcAvg", "float", true));
                    recordset.addField(new FieldDef("LatencyDstToSrcMax", "float", true));
                    // Jitter has no min or max column here; the populate helper fills these two
                    // columns with average values.
                    recordset.addField(new FieldDef("JitterSrcToDst", "float", true));
                    recordset.addField(new FieldDef("JitterDstToSrc", "float", true));
                    recordset.addField(new FieldDef("Loss", "float", true));
                    break;
                case JITTER:
                    recordset.addField(new FieldDef("LatencySrcToDstMin", "float", true));
                    recordset.addField(new FieldDef("LatencySrcToDstAvg", "float", true));
                    recordset.addField(new FieldDef("LatencySrcToDstMax", "float", true));
                    recordset.addField(new FieldDef("LatencyDstToSrcMin", "float", true));
                    recordset.addField(new FieldDef("LatencyDstToSrcAvg", "float", true));
                    recordset.addField(new FieldDef("LatencyDstToSrcMax", "float", true));
                    recordset.addField(new FieldDef("JitterSrcToDst", "float", true));
                    recordset.addField(new FieldDef("JitterDstToSrc", "float", true));
                    recordset.addField(new FieldDef("LossSrcToDst", "float", true));
                    recordset.addField(new FieldDef("LossDstToSrc", "float", true));
                    recordset.addField(new FieldDef("MosMin", "float", true));
                    recordset.addField(new FieldDef("MosMax", "float", true));
                    break;
                default:
                    break;
            }
        }

        // These counters are added for every type, and for a null type, to match the block
        // populateAverageRecordsetValues writes for every test.
        recordset.addField(new FieldDef("Successes", "float", true));
        recordset.addField(new FieldDef("Busies", "float", true));
        recordset.addField(new FieldDef("NoConnections", "float", true));
        recordset.addField(new FieldDef("Disconnects", "float", true));
        recordset.addField(new FieldDef("SequenceErrors", "float", true));
        recordset.addField(new FieldDef("TimeOuts", "float", true));
        recordset.addField(new FieldDef("VerifyErrors", "float", true));
    }

    /**
     * The casts below rely on the DTOs having come from getTestDtos with the same type. For
     * example, ECHO selects the ICMP echo list, whose entries are cast to IpslaBasicTestDto.
     */
    private static void populateLatestRecordsetValues(RecordWriter writer, IpSla.Type type, IpslaTestDto dto){
        ValidationUtils.checkNull(writer);
        ValidationUtils.checkNull(dto);
        // Matches the Attempts column that addLatestRecordsetFields adds only when the type is
        // null.
        if(type == null){
            writer.setFieldValue("Attempts", dto.getAttempts());
        }else {
            switch (type) {
                case DHCP:
                case DNS:
                case FTP:
                case ECHO:
                case PATH_ECHO:
                case PATH_JITTER:
                case UDP_ECHO:
                    // One round-trip value serves all seven basic types, so they share the
                    // RoundTripLatency column.
                    writer.setFieldValue("RoundTripLatency", ((IpslaBasicTestDto)dto).getRtt());
                    break;
                case HTTP:
                    IpslaHttpTestDto http = (IpslaHttpTestDto)dto;
                    writer.setFieldValue("RttDns", http.getDnsRtt());
                    writer.setFieldValue("RttTcpConnect", http.getTcpConnectRtt());
                    writer.setFieldValue("RttTransaction", http.getTransactionRtt());
                    break;
                case ICMP_JITTER:
                    IpslaIcmpJitterTestDto icmpJitter = (IpslaIcmpJitterTestDto)dto;
                    writer.setFieldValue("LatencySrcToDst", icmpJitter.getLatencySrcDest());
                    writer.setFieldValue("LatencyDstToSrc", icmpJitter.getLatencyDestSrc());
                    writer.setFieldValue("JitterSrcToDst", icmpJitter.getJitterSrcDest());
                    writer.setFieldValue("JitterDstToSrc", icmpJitter.getJitterDestSrc());
                    // This is the single loss figure that also decides noLoss for ICMP jitter
                    // tests in parseResults.
                    writer.setFieldValue("Loss", icmpJitter.getPacketLoss());
                    break;
                case JITTER:
                    IpslaJitterTestDto jitter = (IpslaJitterTestDto)dto;
                    writer.setFieldValue("LatencySrcToDst", jitter.getLatencySrcDest());
                    writer.setFieldValue("LatencyDstToSrc", jitter.getLatencyDestSrc());
                    writer.setFieldValue("JitterSrcToDst", jitter.getJitterSrcDest());
                    writer.setFieldValue("JitterDstToSrc", jitter.getJitterDestSrc());
                    writer.setFieldValue("LossSrcToDst", jitter.getPacketLossSrcDest());
                    writer.setFieldValue("LossDstToSrc", jitter.getPacketLossDestSrc());
                    writer.setFieldValue("Mos", jitter.getMos());
                    break;
                case VIDEO:
                    IpslaVideoTestDto video = (IpslaVideoTestDto)dto;
                    writer.setFieldValue("OnewayLatency", video.getOnewayLatency());
                    writer.setFieldValue("InterarrivalJitter", video.getInterArrivalJitter());
                    writer.setFieldValue("IpdvJitter", video.getIpdvJitter());
                    // The packet counts for late and out-of-sequence arrivals go into columns that
                    // the parser labels in packets.
                    writer.setFieldValue("ArrivedAfterTimeout", video.getPacketArrivedAfterTo());
                    writer.setFieldValue("LossSrcToDst", video.getPacketLossSrcDest());
                    writer.setFieldValue("OutOfSequence", video.getPacketOutOfSequence());
                    break;
                default:
                    break;
            }
        }
        // Without an error the Error cell is not set for this row. With an error, its description
        // is written instead of the error object.
        if(dto.getError() != null){
            writer.setFieldValue("Error", dto.getError().getDescription());
        }
    }

    /**
     * Mirrors addAverageRecordsetFields. A null type, video and any unlisted type write only the
     * shared counters.
     */
    private static void populateAverageRecordsetValues(RecordWriter writer, IpSla.Type type, IpslaTestDto dto){
        ValidationUtils.checkNull(writer);
        ValidationUtils.checkNull(dto);
        if(type != null) {
            IpslaBasicTestDto basic;
            switch (type) {
                case DHCP:
                case DNS:
                case FTP:
                case ECHO:
                case PATH_ECHO:
                case PATH_JITTER:
                case UDP_ECHO:
                    // The same IpslaBasicTestDto cast as in latest mode, but it reads the min,
                    // average and max round-trip values instead of the single latest one.
                    basic = (IpslaBasicTestDto) dto;
                    writer.setFieldValue("RoundTripLatencyMin", basic.getMinRtt());
                    writer.setFieldValue("RoundTripLatencyAvg", basic.getAvgRtt());
                    writer.setFieldValue("RoundTripLatencyMax", basic.getMaxRtt());
                    break;
                case HTTP:
                    IpslaHttpTestDto http = (IpslaHttpTestDto) dto;
                    writer.setFieldValue("RoundTripLatencyMin", http.getMinLatency());
                    writer.setFieldValue("RoundTripLatencyAvg", http.getAvgLatency());
                    writer.setFieldValue("RoundTripLatencyMax", http.getMaxLatency());
                    // In average mode the Rtt... columns take the phase latency getters, not the
                    // phase RTT getters used in latest mode.
                    writer.setFieldValue("RttDns", http.getDnsLatency());
                    writer.setFieldValue("RttTcpConnect", http.getTcpConnectLatency());
                    writer.setFieldValue("RttTransaction", http.getTransactionLatency());
                    writer.setFieldValue("TimeoutDns", http.getDnsTimeout());
                    writer.setFieldValue("TimeoutTcpConnect", http.getTcpConnectTimeout());
                    writer.setFieldValue("TimeoutTransaction", http.getTransactionTimeout());
                    writer.setFieldValue("ErrorsDns", http.getDnsErrors());
                    writer.setFieldValue("ErrorsHttp", http.getHttpErrors());
                    break;
                case ICMP_JITTER:
                    IpslaIcmpJitterTestDto icmpJitter = (IpslaIcmpJitterTestDto) dto;
                    writer.setFieldValue("LatencySrcToDstMin", icmpJitter.getLatencySrcDestMin());
                    writer.setFieldValue("LatencySrcToDstAvg", icmpJitter.getLatencySrcDestAvg());
                    writer.setFieldValue("LatencySrcToDstMax", icmpJitter.getLatencySrcDestMax());
                    writer.setFieldValue("LatencyDstToSrcMin", icmpJitter.getLatencyDestSrcMin());
                    writer.setFieldValue("LatencyDstToSrcAvg", icmpJitter.getLatencyDestSrcAvg());
                    writer.setFieldValue("LatencyDstToSrcMax", icmpJitter.getLatencyDestSrcMax());
                    // The unsuffixed jitter columns take average values here, unlike latest mode,
                    // where they hold the latest reading.
                    writer.setFieldValue("JitterSrcToDst", icmpJitter.getJitterSrcDestAvg());
                    writer.setFieldValue("JitterDstToSrc", icmpJitter.getJitterDestSrcAvg());
                    // Average packet loss; the parser labels the Loss column as "%".
                    writer.setFieldValue("Loss", icmpJitter.getPacketLossAvg());
                    break;
                case JITTER:
                    IpslaJitterTestDto jitter = (IpslaJitterTestDto) dto;
                    writer.setFieldValue("LatencySrcToDstMin", jitter.getLatencySrcDestMin());
                    writer.setFieldValue("LatencySrcToDstAvg", jitter.getLatencySrcDestAvg());
                    writer.setFieldValue("LatencySrcToDstMax", jitter.getLatencySrcDestMax());
                    writer.setFieldValue("LatencyDstToSrcMin", jitter.getLatencyDestSrcMin());
                    writer.setFieldValue("LatencyDstToSrcAvg", jitter.getLatencyDestSrcAvg());
                    writer.setFieldValue("LatencyDstToSrcMax", jitter.getLatencyDestSrcMax());
                    writer.setFieldValue("JitterSrcToDst", jitter.getJitterSrcDestAvg());
                    writer.setFieldValue("JitterDstToSrc", jitter.getJitterDestSrcAvg());
                    writer.setFieldValue("LossSrcToDst", jitter.getPacketLossSrcDestAvg());
                    writer.setFieldValue("LossDstToSrc", jitter.getPacketLossDestSrcAvg());
                    // Only the min and max MOS are written here; there is no average MOS column in
                    // this mode.
                    writer.setFieldValue("MosMin", jitter.getMosMin());
                    writer.setFieldValue("MosMax", jitter.getMosMax());
                    break;
                default:
                    break;
            }
        }

        // data common to all tests here
        writer.setFieldValue("Successes", dto.getSuccesses());
        // Each counter comes from the base IpslaTestDto, so the casts above are not needed for
        // them.
        writer.setFieldValue("Busies", dto.getBusies());
        writer.setFieldValue("NoConnections", dto.getNoConnections());
        writer.setFieldValue("Disconnects", dto.getDisconnects());
        writer.setFieldValue("SequenceErrors", dto.getSequenceErrors());
        writer.setFieldValue("TimeOuts", dto.getTimeOuts());
        writer.setFieldValue("VerifyErrors", dto.getVerifyErrors());
    }

    /**
     * One parser setup serves every recordset this class builds. Its unit list covers columns from
     * both modes and all types, so a given recordset contains only some of the named columns.
     */
    private List<AggregationResultsResource> parseRecordSet(Recordset recordset){
        // Convert the recordset results in a list of output values
        // Using the "parsers" package to do so
        RestReportTableRecordsetParser parser = new RestReportTableRecordsetParser.Builder()
                .keyFields("DeviceSerial","ID","Type")
                .descending("TestStatus")
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder("DeviceSerial")
                        .displayName("Device")
                        .stringConverter(deviceSerial -> ((DeviceSerial)deviceSerial).getSerialString())
                        .build())
                .addDataTypeStringConverter("StatusIndicator", s -> ((EntityStatusIndicator)s).getDisplayName())
                .addFieldDisplaySchema("RoundTripLatency", "ms")
                .addFieldDisplaySchema("RoundTripLatencyMin", "ms")
                .addFieldDisplaySchema("RoundTripLatencyAvg", "ms")
                .addFieldDisplaySchema("RoundTripLatencyMax", "ms")
                .addFieldDisplaySchema("LatencySrcToDst", "ms")
                .addFieldDisplaySchema("LatencyDstToSrc", "ms")
                .addFieldDisplaySchema("LatencySrcToDstMin", "ms")
                .addFieldDisplaySchema("LatencySrcToDstAvg", "ms")
                .addFieldDisplaySchema("LatencySrcToDstMax", "ms")
                .addFieldDisplaySchema("LatencyDstToSrcMin", "ms")
                .addFieldDisplaySchema("LatencyDstToSrcAvg", "ms")
                .addFieldDisplaySchema("LatencyDstToSrcMax", "ms")
                .addFieldDisplaySchema("JitterSrcToDst", "ms")
                .addFieldDisplaySchema("JitterDstToSrc", "ms")
                .addFieldDisplaySchema("Loss", "%")
                .addFieldDisplaySchema("LossSrcToDst", "packets")
                .addFieldDisplaySchema("LossDstToSrc", "packets")
                .addFieldDisplaySchema("RttDns", "ms")
                .addFieldDisplaySchema("RttTcpConnect","ms")
                .addFieldDisplaySchema("RttTransaction", "ms")
                .addFieldDisplaySchema("TimeoutDns", "ms")
                .addFieldDisplaySchema("TimeoutTcpConnect", "ms")
                .addFieldDisplaySchema("TimeoutTransaction", "ms")
                .addFieldDisplaySchema("ErrorsDns", "packets")
                .addFieldDisplaySchema("ErrorsHttp", "packets")
                .addFieldDisplaySchema("OnewayLatency", "ms")
                .addFieldDisplaySchema("InterarrivalJitter", "ms")
                .addFieldDisplaySchema("IpdvJitter", "ms")
                .addFieldDisplaySchema("ArrivedAfterTimeout", "packets")
                .addFieldDisplaySchema("OutOfSequence", "packets")
                .build();
        // Rows are keyed by device, test ID and type and sorted by status in descending order.
        // MOS, Attempts, the counters and Error get no unit.
        return parser.parse(recordset);
    }
}
