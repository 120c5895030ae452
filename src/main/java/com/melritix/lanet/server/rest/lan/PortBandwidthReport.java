/*
 * Answers a REST request for per-port LAN bandwidth over a time range, for one device or for every
 * device known to the historical device store. execute reads the device serial, dates and
 * direction parameters and sends one request to the LAN report service; parseResults then turns
 * the returned event into aggregation resources for each requested direction. processResult builds
 * a summary recordset with one row per interface and a time-series recordset for at most
 * TOP_N_TO_CHART top-N interfaces, then hands both to a recordset parser. The volatile runId is
 * set only while the query runs, so cancel, which may run on another thread, can stop it.
 */
package com.melritix.lanet.server.rest.lan;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.lan.DeviceLanDto;
import com.melritix.lanet.commons.core.lan.ILanReportEvent;
import com.melritix.lanet.commons.core.lan.LanReportDatum;
import com.melritix.lanet.commons.core.lan.LanReportDto;
import com.melritix.lanet.commons.core.lan.LanReportEvent;
import com.melritix.lanet.commons.core.lan.LanReportGroupNames;
import com.melritix.lanet.commons.core.lan.LanReportRequest;
import com.melritix.lanet.commons.core.lan.LanReportRowBean;
import com.melritix.lanet.commons.core.lan.LanReportService;
import com.melritix.lanet.commons.core.lan.LanUtils;
import com.melritix.lanet.commons.core.lan.SystemLanReportEvent;
import com.melritix.lanet.commons.core.lan.reporting.LanReportType;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.qos.InterfaceInOutSeparatedDirection;
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The typed result is an ILanReportEvent; processResult handles a single-device LanReportEvent and
 * a multi-device SystemLanReportEvent, and returns no resources for any other kind.
 */
public class PortBandwidthReport extends AbstractTypedRestReport<ILanReportEvent<?>> {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Caps how many interfaces get time-series records per direction; interfaces past the cap, or
     * not in the top-N data, appear only in the summary.
     */
    private static final int TOP_N_TO_CHART = 10;
    /**
     * These labels are written into the Direction fields, used as resource names in SEPARATED
     * mode, and compared to choose between in and out data.
     */
    private static final String INBOUND = "Inbound";
    private static final String OUTBOUND = "Outbound";
    private static final String PORT_TYPE = "PortType";
    private static final String DIRECTION = "Direction";
    private static final String BANDWIDTH = "Bandwidth";
    private static final String BIT_RATE = "BitRate";
    private static final String UNIT_BIT_RATE = "Kbps";
    private static final String DEVICE = "Device";
    private static final String INTERFACE_NAME = "Interface";
    private static final String TIMESTAMP = "Timestamp";
    /**
     * Compared with the name() of the direction parameter in parseResults; any other name is
     * logged and yields an empty resource list.
     */
    private static final String INPUT = "INPUT";
    private static final String OUTPUT = "OUTPUT";
    private static final String SEPARATED = "SEPARATED";
    /**
     * Used for both the service request and every row bean this report builds.
     */
    private static final LanReportType REPORT_TYPE = LanReportType.BANDWIDTH;

    private final RemoteServerServices remoteServerServices;
    private final LanReportService lanReportService;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    /**
     * Non-null only between generateId and the return of queryLanData. It is volatile so that a
     * cancel on another thread sees the current id.
     */
    private volatile String runId;

    public PortBandwidthReport(RemoteServerServices remoteServerServices, LanReportService lanReportService,
                               HistoricalDeviceInfoService historicalDeviceInfoService) {
        ValidationUtils.checkAllNull(remoteServerServices, lanReportService, historicalDeviceInfoService);
        this.remoteServerServices = remoteServerServices;
        this.lanReportService = lanReportService;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        return Collections.singletonList(ChartType.TIME_SERIES);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // A LinkedHashSet keeps insertion order, so callers get the parameter types back in the
        // order listed here.
        Set<QueryParameterType<?>> types = new LinkedHashSet<>();
        types.add(QueryParameterType.DEVICE_SERIAL);
        types.add(QueryParameterType.START_DATE);
        types.add(QueryParameterType.END_DATE);
        types.add(QueryParameterType.EXECUTION_TYPE);
        types.add(QueryParameterType.INTERFACE_DIRECTION_IN_OUT_PARAMETER);
        return types;
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        List<ParameterValidator> validators = new ArrayList<>();
        validators.add(new TimeRangeValidator());
        return validators;
    }

    @Override
    protected ILanReportEvent<?> execute() {
        DeviceSerial deviceSerial = getValue(QueryParameterType.DEVICE_SERIAL);
        Date startDate = getValue(QueryParameterType.START_DATE);
        Date endDate = getValue(QueryParameterType.END_DATE);
        InterfaceInOutSeparatedDirection direction = getValue(QueryParameterType.INTERFACE_DIRECTION_IN_OUT_PARAMETER);
        Set<DeviceSerial> deviceSerials = new HashSet<>();
        LanReportGroupNames lanGroupName;
        // The all-devices sentinel widens the request to every historical device serial under the
        // SYSTEM group. The HashSet drops duplicate serials before they are copied into the
        // request's list.
        if (ReportingConstants.ALL_DEVICES_SERIAL.equals(deviceSerial)) {
            deviceSerials.addAll(historicalDeviceInfoService.getAllHistoricalDeviceSerials());
            lanGroupName = LanReportGroupNames.SYSTEM;
        } else {
            deviceSerials.add(deviceSerial);
            lanGroupName = LanReportGroupNames.DEVICE;
        }

        // The id is stored before the query so that a cancel during queryLanData can reach it. It
        // is cleared as soon as the query returns, so a later cancel does nothing.
        runId = lanReportService.generateId();
        LanReportRequest request = new LanReportRequest(runId, lanGroupName, REPORT_TYPE, new ArrayList<>(deviceSerials),
                direction.name(), startDate, endDate);
        ILanReportEvent<?> reportDataQuery = lanReportService.queryLanData(request);
        runId = null;
        // A null event becomes a NOT_FOUND error, with the same text used for both message
        // arguments.
        if (reportDataQuery == null) {
            String errorMessage = "No valid results were created.";
            throw new JsonRestApiException(Response.Status.NOT_FOUND, errorMessage, errorMessage,
                    HttpRestApiBundleActivator.getSwaggerPath());
        }
        return reportDataQuery;

    }

    @Override
    public void cancel() {
        // Reading the volatile field once into a local means a concurrent clear after the null
        // check cannot pass null to cancelRequest.
        String runId = this.runId;
        if (runId != null) {
            // Cancellation goes through the QoS query engine by run id. Clearing the field makes a
            // repeated cancel a no-op.
            remoteServerServices.getQosQueryEngine().cancelRequest(runId);
            this.runId = null;
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(ILanReportEvent<?> result) {
        ValidationUtils.checkNull(result);
        List<AggregationResultsResource> aggregationResultsResources = new ArrayList<>();
        InterfaceInOutSeparatedDirection direction = getValue(QueryParameterType.INTERFACE_DIRECTION_IN_OUT_PARAMETER);

        // SEPARATED runs processResult twice over the same event and renames every resource
        // Inbound or Outbound so the two sets can be told apart. INPUT and OUTPUT keep whatever
        // names the parser gave.
        if (INPUT.equals(direction.name())){
            aggregationResultsResources.addAll(processResult(result, INBOUND));
        } else if (OUTPUT.equals(direction.name())) {
            aggregationResultsResources.addAll(processResult(result, OUTBOUND));
        } else if (SEPARATED.equals(direction.name())) {
            List<AggregationResultsResource> inboundResources = processResult(result, INBOUND);
            List<AggregationResultsResource> outboundResources = processResult(result, OUTBOUND);
            inboundResources.forEach(resource -> resource.setName(INBOUND));
            outboundResources.forEach(resource -> resource.setName(OUTBOUND));

            aggregationResultsResources.addAll(inboundResources);
            aggregationResultsResources.addAll(outboundResources);
        }else{
            LOGGER.info("Unsupported direction for result : " + direction);
        }
        return aggregationResultsResources;
    }

    private List<AggregationResultsResource> processResult(ILanReportEvent<?> result, String direction){
        // These schemas give the parser display names, and Kbps units for the two rate fields;
        // deviceSchema, which renders a serial as its string, is only added in the system branch.
        RecordsetFieldDisplaySchema<String> ifAddressSchema = new RecordsetFieldDisplaySchema.Builder<String>(INTERFACE_NAME)
                .displayName("Interface").build();
        RecordsetFieldDisplaySchema<DeviceSerial> deviceSchema = new RecordsetFieldDisplaySchema.Builder<DeviceSerial>(DEVICE)
                .displayName("Device").stringConverter(DeviceSerial::getSerialString).build();
        RecordsetFieldDisplaySchema<Double> bandwidthNameSchema = new RecordsetFieldDisplaySchema.Builder<Double>(BANDWIDTH)
                .displayName(BANDWIDTH).units(UNIT_BIT_RATE).build();
        RecordsetFieldDisplaySchema<String> directionNameSchema = new RecordsetFieldDisplaySchema.Builder<String>(DIRECTION)
                .displayName(DIRECTION).build();
        RecordsetFieldDisplaySchema<Double> bitRateNameSchema = new RecordsetFieldDisplaySchema.Builder<Double>(BIT_RATE)
                .displayName("Bit Rate").units(UNIT_BIT_RATE).build();


        // Each row bean goes into exactly one of these lists: charted top-N beans, or summary-only
        // beans.
        List<LanReportRowBean> lanReportRowBeans = new ArrayList<>();
        List<LanReportRowBean> lanReportRowTopNBeans = new ArrayList<>();

        if (result instanceof LanReportEvent) {
            LanReportEvent lanReportEvent = (LanReportEvent) result;
            Recordset summaryRecordset = createSummaryRecordset(false);
            Recordset seriesRecordset = createTimeSeriesRecordset(false);
            RecordWriter summaryWriter = summaryRecordset.createAppender();
            RecordWriter seriesWriter = seriesRecordset.createAppender();

            // The top-N list is chosen by the direction of this pass, so in SEPARATED mode the two
            // passes chart different data from the same event.
            ImmutableList<LanReportDto> topNDatas = direction.equals(INBOUND) ? lanReportEvent.getTopNInDatas() :
                    lanReportEvent.getTopNOutDatas();

            for (String ifIndex : lanReportEvent.getInterfaceIndices()) {
                boolean existsLanReportRowTopNBeans = false;
                // A LanReportEvent covers one device, so every row here uses the event's own
                // device serial.
                String ifName = lanReportEvent.getInterfaceName(lanReportEvent.getDeviceSerial(), ifIndex);
                String deviceName = LanUtils.getDeviceName(historicalDeviceInfoService, lanReportEvent.getDeviceSerial());
                // If the top-N list for this direction is null or empty, no row bean is built for
                // any interface, and both recordsets stay empty.
                if (CollectionUtils.isNotEmpty(topNDatas)) {
                    // Both averages are stored on the bean whatever the direction;
                    // createSummaryRecord later picks the one matching the pass.
                    float averageIn = LanUtils.getInterfaceValue(ifIndex, lanReportEvent.getAveragesIn());
                    float averageOut = LanUtils.getInterfaceValue(ifIndex, lanReportEvent.getAveragesOut());
                    // Integer.valueOf throws NumberFormatException if an interface index string is
                    // not numeric.
                    LanReportRowBean lanReportRowBean = new LanReportRowBean(REPORT_TYPE, direction,
                            lanReportEvent.getDeviceSerial(), deviceName, ifName,
                            Integer.valueOf(ifIndex), averageIn, averageOut, 0.0f, 0.0f);

                    // Only interfaces in the top N data get charted, up to TOP_N_TO_CHART of them
                    if (lanReportRowTopNBeans.size() < TOP_N_TO_CHART) {
                        // A match needs the index, serial and name all equal. Once ten beans are
                        // charted, later interfaces skip this search. For example, if twelve
                        // interfaces all match, the first ten in iteration order are charted and
                        // the last two become summary-only.
                        for (LanReportDto lanReportDto : topNDatas) {
                            if (lanReportDto.getInterfaceIndex().equals(ifIndex) &&
                                    lanReportDto.getDeviceSerial().equals(lanReportEvent.getDeviceSerial()) && lanReportDto.getInterfaceName().equals(ifName)) {
                                lanReportRowTopNBeans.add(lanReportRowBean);
                                existsLanReportRowTopNBeans = true;
                                break;
                            }
                        }
                    }
                    if(!existsLanReportRowTopNBeans){
                        lanReportRowBeans.add(lanReportRowBean);
                    }
                }
            }
            // Both lists are sorted by LanReportRowBean's natural ordering, so records are written
            // in that order rather than in interface iteration order.
            Collections.sort(lanReportRowTopNBeans);
            Collections.sort(lanReportRowBeans);

            for (LanReportRowBean lanReportRowBean : lanReportRowTopNBeans) {
                List<LanReportDatum> timeSeriesData = new ArrayList<>();
                for (LanReportDto lanReportDto : topNDatas) {
                    // This second lookup matches only index and serial, not name, and takes the
                    // first match. If nothing matches, the list stays empty: the summary record is
                    // still written, but no series record is.
                    if (String.valueOf(lanReportRowBean.getInterfaceIndex()).equals(lanReportDto.getInterfaceIndex()) &&
                            lanReportEvent.getDeviceSerial().equals(lanReportDto.getDeviceSerial())) {
                        timeSeriesData = direction.equals(INBOUND) ? lanReportDto.getDataIn() : lanReportDto.getDataOut();
                        break;
                    }
                }
                // Charted beans get both a summary record and series records; the loop below gives
                // the remaining beans a summary record only.
                createSummaryRecord(summaryWriter, lanReportRowBean, direction, false);
                createSeriesRecord(seriesWriter, lanReportRowBean, timeSeriesData, false);
            }
            for (LanReportRowBean lanReportRowBean : lanReportRowBeans) {
                createSummaryRecord(summaryWriter, lanReportRowBean, direction, false);
            }
            // The field names given to the parser match the recordsets built with false, which
            // have no Device field, so Device is left out here.
            RestReportRecordsetParser.Builder restReportRecordsetParser = new RestReportRecordsetParser.Builder(TIMESTAMP, BIT_RATE, INTERFACE_NAME, DIRECTION).addFieldDisplaySchema(bitRateNameSchema)
                    .addFieldDisplaySchema(ifAddressSchema)
                    .addFieldDisplaySchema(bandwidthNameSchema)
                    .addFieldDisplaySchema(directionNameSchema);
            return restReportRecordsetParser.build().parse(seriesRecordset, summaryRecordset);
        } else if (result instanceof SystemLanReportEvent) {
            SystemLanReportEvent systemLanReportEvent = (SystemLanReportEvent) result;
            Recordset summaryRecordset = createSummaryRecordset(true);
            Recordset seriesRecordset = createTimeSeriesRecordset(true);
            RecordWriter summaryWriter = summaryRecordset.createAppender();
            RecordWriter seriesWriter = seriesRecordset.createAppender();
            // The averages to iterate are chosen by the event's own direction string, not by this
            // pass's direction, so both SEPARATED passes walk the same list of interfaces.
            ImmutableList<DeviceLanDto> averages = systemLanReportEvent.getDirection().equals("INPUT") ? systemLanReportEvent.getAveragesIn() : systemLanReportEvent.getAveragesOut();

            if (CollectionUtils.isNotEmpty(averages)) {
                for (DeviceLanDto dto : averages) {
                    boolean existsLanReportRowTopNBeans = false;
                    float averageIn = 0.0f;
                    float averageOut = 0.0f;
                    // Each interface's in and out averages are found by a linear scan for equal
                    // interface info. An average stays 0.0 when the other list has no entry for
                    // that interface.
                    for (DeviceLanDto dtoIn : systemLanReportEvent.getAveragesIn()) {
                        if (dtoIn.getInterfaceInfo().equals(dto.getInterfaceInfo())) {
                            averageIn = dtoIn.getValue();
                            break;
                        }
                    }
                    for (DeviceLanDto dtoOut : systemLanReportEvent.getAveragesOut()) {
                        if (dtoOut.getInterfaceInfo().equals(dto.getInterfaceInfo())) {
                            averageOut = dtoOut.getValue();
                            break;
                        }
                    }
                    String deviceName = LanUtils.getDeviceName(historicalDeviceInfoService, dto.getDeviceSerial());
                    String ifName = dto.getInterfaceName();
                    // An empty interface name falls back to the index string for display. The
                    // top-N match below still compares the dto's original, empty name.
                    if (ifName.isEmpty()) {
                        ifName = dto.getInterfaceIndex();
                    }
                    LanReportRowBean lanReportRowBean = new LanReportRowBean(REPORT_TYPE, direction,
                            dto.getDeviceSerial(), deviceName, ifName,
                            Integer.valueOf(dto.getInterfaceIndex()), averageIn, averageOut, 0.0f, 0.0f);

                    // Only interfaces in the top N data get charted, up to TOP_N_TO_CHART of them
                    if (lanReportRowTopNBeans.size() < TOP_N_TO_CHART) {
                        // As in the single-device branch, the top-N list follows this pass's
                        // direction.
                        ImmutableList<LanReportDto> topNDatas = direction.equals(INBOUND) ? systemLanReportEvent.getTopNInDatas() : systemLanReportEvent.getTopNOutDatas();

                        for (LanReportDto lanReportDto : topNDatas) {
                            if (lanReportDto.getInterfaceIndex().equals(dto.getInterfaceIndex()) &&
                                    lanReportDto.getDeviceSerial().equals(dto.getDeviceSerial()) && lanReportDto.getInterfaceName().equals(dto.getInterfaceName())) {
                                lanReportRowTopNBeans.add(lanReportRowBean);
                                existsLanReportRowTopNBeans = true;
                                break;
                            }
                        }
                    }
                    if(!existsLanReportRowTopNBeans){
                        lanReportRowBeans.add(lanReportRowBean);
                    }
                }
            }

            Collections.sort(lanReportRowTopNBeans);
            Collections.sort(lanReportRowBeans);

            for (LanReportRowBean lanReportRowBean : lanReportRowTopNBeans) {
                List<LanReportDatum> timeSeriesData = new ArrayList<>();
                // The bean's direction is the one it was built with in this pass, so this picks
                // the same list as the loop above.
                ImmutableList<LanReportDto> topNDatas = lanReportRowBean.getDirection().equals(INBOUND) ? systemLanReportEvent.getTopNInDatas() : systemLanReportEvent.getTopNOutDatas();
                for (LanReportDto lanReportDto : topNDatas) {
                    if (String.valueOf(lanReportRowBean.getInterfaceIndex()).equals(lanReportDto.getInterfaceIndex()) &&
                            lanReportRowBean.getDeviceSerial().equals(lanReportDto.getDeviceSerial())) {
                        timeSeriesData = lanReportRowBean.getDirection().equals(INBOUND) ? lanReportDto.getDataIn() : lanReportDto.getDataOut();
                        break;
                    }
                }
                // The true flag adds the device serial, matching the Device field in the system
                // recordsets.
                createSummaryRecord(summaryWriter, lanReportRowBean, lanReportRowBean.getDirection(), true);
                createSeriesRecord(seriesWriter, lanReportRowBean, timeSeriesData, true);
            }
            for (LanReportRowBean lanReportRowBean : lanReportRowBeans) {
                createSummaryRecord(summaryWriter, lanReportRowBean, lanReportRowBean.getDirection(), true);
            }
            // The system form adds Device to the parser fields and schemas, because rows from many
            // devices share one recordset.
            RestReportRecordsetParser.Builder restReportRecordsetParser = new RestReportRecordsetParser.Builder(TIMESTAMP, BIT_RATE, INTERFACE_NAME, DEVICE, DIRECTION).addFieldDisplaySchema(bitRateNameSchema)
                    .addFieldDisplaySchema(ifAddressSchema)
                    .addFieldDisplaySchema(deviceSchema)
                    .addFieldDisplaySchema(bandwidthNameSchema)
                    .addFieldDisplaySchema(directionNameSchema);
            return restReportRecordsetParser.build().parse(seriesRecordset, summaryRecordset);
        }
        // Reached for any event type other than the two above; parseResults then returns no
        // resources for this direction.
        return Collections.emptyList();
    }

    /**
     * Writes one record per datum, with values in the field order of createTimeSeriesRecordset:
     * interface, timestamp, bit rate, the device serial only for all devices, then direction. An
     * empty or null series writes nothing.
     */
    private void createSeriesRecord(RecordWriter seriesWriter, LanReportRowBean lanReportRowBean, List<LanReportDatum> timeSeriesData, boolean isAllDevices) {
        ValidationUtils.checkAllNull(seriesWriter, lanReportRowBean);
        if (CollectionUtils.isNotEmpty(timeSeriesData)) {
            for (LanReportDatum point : timeSeriesData) {
                if (isAllDevices) {
                    seriesWriter.setFieldValues(lanReportRowBean.getInterfaceName(), point.getDate(), point.getValue(), lanReportRowBean.getDeviceSerial(),
                            lanReportRowBean.getDirection());
                } else {
                    seriesWriter.setFieldValues(lanReportRowBean.getInterfaceName(), point.getDate(), point.getValue(), lanReportRowBean.getDirection());
                }

                seriesWriter.commit();
            }
        }

    }

    /**
     * Writes one record with values in the field order of createSummaryRecordset. The bandwidth is
     * the average that matches the direction: for Inbound with averageIn 12.5 and averageOut 3.0,
     * it writes 12.5.
     */
    private void createSummaryRecord(RecordWriter summaryWriter, LanReportRowBean lanReportRowBean, String direction, boolean isAllDevices) {
        ValidationUtils.checkAllNull(summaryWriter, lanReportRowBean, historicalDeviceInfoService, direction);
        float dropBandwidthValue = direction.equals(INBOUND) ? lanReportRowBean.getAverageIn() : lanReportRowBean.getAverageOut();
        // The port type is looked up from the historical device info for this device serial and
        // interface index.
        String portType = LanUtils.getPortType(lanReportRowBean.getDeviceSerial(), lanReportRowBean.getInterfaceIndex(), historicalDeviceInfoService);
        if (isAllDevices) {
            summaryWriter.setFieldValues(lanReportRowBean.getInterfaceName(), direction, lanReportRowBean.getDeviceSerial(), portType, dropBandwidthValue);
        } else {
            summaryWriter.setFieldValues(lanReportRowBean.getInterfaceName(), direction, portType, dropBandwidthValue);
        }
        summaryWriter.commit();
    }

    /**
     * The order of the fields added here must match the order of values in createSummaryRecord.
     * Device is added only when the flag is true.
     */
    private static Recordset createSummaryRecordset(boolean isSystemLanReportEvent) {
        final Recordset summaryRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
        summaryRecordset.addField(new FieldDef(INTERFACE_NAME, "string"));
        summaryRecordset.addField(new FieldDef(DIRECTION, "string"));
        if (isSystemLanReportEvent) {
            summaryRecordset.addField(new FieldDef(DEVICE, "DeviceSerial"));
        }
        summaryRecordset.addField(new FieldDef(PORT_TYPE, "string"));
        summaryRecordset.addField(new FieldDef(BANDWIDTH, "float"));

        return summaryRecordset;
    }

    /**
     * The order of the fields added here must match the order of values in createSeriesRecord.
     * Device is inserted before Direction only when the flag is true.
     */
    private static Recordset createTimeSeriesRecordset(boolean isSystemLanReportEvent) {
        final Recordset seriesRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
        seriesRecordset.addField(new FieldDef(INTERFACE_NAME, "string"));
        seriesRecordset.addField(new FieldDef(TIMESTAMP, "long"));
        seriesRecordset.addField(new FieldDef(BIT_RATE, "float"));
        if (isSystemLanReportEvent) {
            seriesRecordset.addField(new FieldDef(DEVICE, "DeviceSerial"));
        }
        seriesRecordset.addField(new FieldDef(DIRECTION, "string"));


        return seriesRecordset;
    }
}
