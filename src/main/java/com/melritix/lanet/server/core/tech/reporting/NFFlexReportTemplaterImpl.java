/*
 * Turns a flex NetFlow query result into a report made of a table of formatted rows, chart series
 * with colours and labels, and a printable chart. `buildArtifacts` is the entry point. It picks
 * the sort column, builds the column set in `dynamicConfig` from the report definition, and
 * formats one row per flow-record entry. It also marks the first `TOP_N_COUNT` entries for
 * charting. For a top-aggregation result the points go to the aggregate dataset, keyed by rank.
 * For a time-series result each charted entry's time points go to the time-series dataset, with
 * the colour and label of its row. `getHeaders` reads the same `dynamicConfig`, so it gives the
 * table's header only after `buildArtifacts` has run.
 */
package com.melritix.lanet.server.core.tech.reporting;

import com.google.common.base.Strings;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.lanet.client.ui.netflow.reporting.NFAppPerfChartHelper;
import com.melritix.lanet.client.ui.netflow.reporting.NetFlowReportDataChartProcessor;
import com.melritix.lanet.common.core.netflow.report.NFFlexAbstractReportTemplater;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.chart.ChartDataSet;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flex.FlexUtils;
import com.melritix.lanet.commons.core.flexentry.util.FlexEntryUtil;
import com.melritix.lanet.commons.core.formatter.BitRateDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.BytesDisplayFormatter;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.flex.entry.FlexFlowEntryFlowRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFAvcPerfRate;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFBitRate;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFCapacityUtilization;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultIntegerValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIngressBitRate;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetInterarrivalJitter;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPacketRate;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPeakBitRate;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPeakPacketRate;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPfrv3DelayAvg;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPfrv3JitterAvg;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPfrv3LossAvg;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPfrv3PktLossAvg;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateDerivedFieldManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDataset;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDatasets;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexServerSideDatasetAggregator;
import com.melritix.lanet.commons.core.report.ReportTemplateUtils;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.ip.MappingAddress;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.remote.netflow.dto.report.NFResultHelper;
import com.melritix.lanet.remote.netflow.dto.report.NFTimeSeriesGrabResult;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAggregationGrabResult;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;

import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.DEVICE_SERIAL;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.EXPORTER_ID;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.FRACTION_LOST;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.INTERARRIVAL_JITTER_MAX;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.INTERARRIVAL_JITTER_MEAN;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.INTERARRIVAL_JITTER_MIN;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.IN_BYTES;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_AVG_PERF_RATE;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_BIT_RATE;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_CAPACITY;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_DST_COUNTRY;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_IN_BIT_RATE;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_PACKET_RATE;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_PEAK_BIT_RATE;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_PEAK_PACKET_RATE;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_PORT_APPLICATION;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.LIVEACTION_SRC_COUNTRY;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.ONE_WAY_DELAY;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.OUT_BYTES;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE;

/**
 * This is a report templater for flex netflow nfFlexEntries.
 *
 */
public class NFFlexReportTemplaterImpl extends NFFlexAbstractReportTemplater {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Cap on charted entries: only entries with rank 0 to 9 get a colour, chart points and a place
     * in `chartedEntries`, while every entry still gets a table row.
     */
    private static final int TOP_N_COUNT = 10;
    /**
     * Taken from the grab result when it is not an error and passed to `FlexEntryUtil.getValueAt`
     * for every cell; it stays null when the result is an error.
     */
    private FlexFlowOptionsManager flexFlowOptionsManager;
    /**
     * Column set for the report, created fresh on each `buildArtifacts` call; its field order is
     * both the cell order of each row and the header order returned by `getHeaders`.
     */
    private FlexFlowTemplateConfiguration dynamicConfig;
    private NetFlowReportParameters params;
    private ReportDefinition reportDefinition;
    private final CustomApplicationResolver customApplicationResolver;
    private final PortAssignmentsManager portAssignmentsManager;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final IpAddressProperties ipAddrProperties;
    /**
     * Set only when a non-error result produces a chart, so it stays null after an error, a
     * missing sort column or a result of another type.
     */
    private JFreeChart chart;
    /**
     * Only handed on to the `NetFlowReportDataChartProcessor` built in `buildArtifacts`; nothing
     * in this class branches on it.
     */
    private final boolean isCollation;

    /**
     * The definition and parameters go to the superclass and are also kept here, because
     * `buildArtifacts`, `getHeaders` and `getNetFlowReportParameters` read them directly.
     */
    public NFFlexReportTemplaterImpl(HistoricalDeviceInfoService historicalDeviceService,
                                     ReportScheduleServices reportScheduleServices, CustomApplicationResolver customApplicationResolver,
                                     PortAssignmentsManager portAssignmentsManager, IpAddressProperties ipAddressProperties, ReportDefinition reportDefinition,
                                     NetFlowReportParameters params, boolean isCollation) {
        super(reportScheduleServices, reportDefinition, params);
        this.historicalDeviceInfoService = historicalDeviceService;
        this.customApplicationResolver = customApplicationResolver;
        this.portAssignmentsManager = portAssignmentsManager;
        this.params = params;
        this.reportDefinition = reportDefinition;
        this.ipAddrProperties = ipAddressProperties;
        this.isCollation = isCollation;
    }

    /**
     * Runs in three phases: it picks the sort column and chart, then builds rows and aggregate
     * points per entry, then fills time-series points for charted entries. It finishes by calling
     * `toJson`. Entries are ranked by their order across all size groups, and `keyCounter` only
     * advances for `FlexFlowEntryFlowRecordImpl` entries. So row index, colour index and chart
     * rank are the same number for each such entry.
     */
    @Override
    protected void buildArtifacts(CommandResult result) {
        // Groups of top entries keyed by size id. Only the entry order inside and across groups
        // matters below, because it decides each entry's rank.
        Set<Entry<Integer, List<NetFlowEntry>>> flexTotals = null; // <SizeID,NetFlowEntry>
        // Stays null for a successful top-aggregation result; it is only read in the time-series
        // branch at the end, where it has been set.
        Map<Integer, FlexAggregatorDatasets> flexAggregatorDatasets = null;
        TotalDataSortBy sortBy = params.getSortBy();
        // Explicit report parameters win over the definition's default sort column.
        if (sortBy == null) {
            sortBy = reportDefinition.getDefaultTotalDataSortBy();
        }
        // With no sort column from either source the method returns at once: no rows, no chart and
        // no `toJson` call.
        if (sortBy == null) {
            return;
        }

        // The sort column's info element is resolved once here and reused for every
        // `processDataset` call, so every chart point measures the same field.
        InfoElementId sortByInfoElementId = sortBy.getInfoElementId();
        InfoElement<?> sortByInfoElement = FlexUtils.readInfoElement(sortByInfoElementId);

        FlexFlowTemplateConfigurationManager flexFlowTemplateConfigMgr = new FlexFlowTemplateConfigurationManager();

        // ALL is used to set the flex flow template manager
        FlexFlowTemplateConfiguration allFields = flexFlowTemplateConfigMgr.getFlexFlowTemplateConfiguration("ALL");
        // get the dynamic flow template to build dynamic reports
        dynamicConfig = new FlexFlowTemplateConfiguration("DYNAMIC_TOP_ANALYSIS");

        // Collects every template id seen across entries; the later steps of this method never
        // read it.
        HashSet<InfoElementId> infoElementIdsFromTemplate = new HashSet<>();
        // Entries ranked below `TOP_N_COUNT`, in rank order; the time-series phase reads only
        // these.
        ArrayList<NetFlowEntry> chartedEntries = new ArrayList<>();
        // Source ids of derived aggregator values; fields with these ids are kept out of the
        // visible columns.
        Set<InfoElementId> additionalHiddenIds = new HashSet<>();
        // handle report results according to tspec type
        NetFlowReportDataChartProcessor processor = new NetFlowReportDataChartProcessor(this.historicalDeviceInfoService,
                reportDefinition,
                result,
                sortBy,
                params,
                ipAddrProperties,
                this.customApplicationResolver,
                this.portAssignmentsManager,
                this.isCollation);
        // An error result of either type becomes empty collections, so the row loop does nothing
        // and only `toJson` runs; no chart is set in that case.
        if (result instanceof NFTopAggregationGrabResult) {
            NFTopAggregationGrabResult grabResult = (NFTopAggregationGrabResult) result;
            if (grabResult.isError()) {
                flexTotals = new HashSet<>();
                flexAggregatorDatasets = new HashMap<>();
            } else {
                // For aggregations no time datasets are kept, since chart points come from the
                // ranked entries themselves at the end of each row. APP_PERF reports get no chart
                // here.
                flexTotals = NFResultHelper.getTopNNetFlowEntries(grabResult.getTopNFlexDataEntries()).entrySet();
                this.flexFlowOptionsManager = grabResult.getFlexFlowOptionsManager();
                if (reportDefinition.getReportType() != ReportTypeDto.APP_PERF) {
                    processor.handleAggregationChart();
                    this.chart = processor.getChart();
                }
            }
            // loops over the aggregators and gets the info elements that are used as source values for derived info elments
            List<FlexServerSideDatasetAggregator> aggregators = getReportDefinition().getFlexAggregationDefinition().getDatasetAggregators();
            // Hidden ids are gathered from the definition's aggregators even when the result is an
            // error, so the column filter below always sees them.
            for (FlexServerSideDatasetAggregator aggregator : aggregators) {
                additionalHiddenIds.addAll(aggregator.getDerivedInfoElementIds());
            }
        } else if (result instanceof NFTimeSeriesGrabResult) {
            NFTimeSeriesGrabResult grabResult = (NFTimeSeriesGrabResult) result;
            if (grabResult.isError()) {
                flexTotals = new HashSet<>();
                flexAggregatorDatasets = new HashMap<>();
            } else {
                // Time-series results give both the ranked totals for the table and the per-entry
                // datasets that are charted against time below.
                flexTotals = NFResultHelper.getTopNNetFlowEntries(grabResult.getTopNTotalData()).entrySet();
                flexAggregatorDatasets = grabResult.getDataSets();
                this.flexFlowOptionsManager = grabResult.getFlexFlowOptionsManager();
                // APP_PERF time series are charted by `NFAppPerfChartHelper`, and every other
                // report type is charted by the shared processor.
                if (reportDefinition.getReportType() == ReportTypeDto.APP_PERF) {
                    helper = new NFAppPerfChartHelper(reportDefinition, grabResult);
                    helper.handleTimeSeriesEvent();
                    this.chart = helper.getChart();
                } else {
                    processor.handleTimeSeriesChart();
                    this.chart = processor.getChart();
                }
            }
        }

        // only show the top 10 in the chart
        Map<String, Integer> keyToColorIndexMap = new HashMap<>();
        // Global rank across all size groups, starting at 0. Its value when a row is added equals
        // that row's index in `getRows`, which the label lookup in the time-series phase depends
        // on.
        int keyCounter = 0;
        for (Entry<Integer, List<NetFlowEntry>> entry : flexTotals) { //<SizeId,netFlowEntry>
            List<NetFlowEntry> netFlowEntries = entry.getValue();
            for (NetFlowEntry netFlowEntry : netFlowEntries) {
                infoElementIdsFromTemplate.addAll(netFlowEntry.getTemplate());
            }
            // Columns are resolved inside the group loop, so the explicit and derived fields are
            // offered to `dynamicConfig` once per size group.
            List<InfoElementId> displayInfoElementIds = getReportDefinition().getDisplayInfoElementIds();

            // first handles the explicitly requested info elements
            for (InfoElementId displayInfoElementId : displayInfoElementIds) {
                // A requested id is shown only if the ALL configuration knows it and it is not an
                // aggregator source. Requested ids without a template field are dropped.
                FlexFlowTemplateField field = allFields.getFlexFlowTemplateField(displayInfoElementId);
                if (field != null && !additionalHiddenIds.contains(field.getInfoElementId())) {
                    dynamicConfig.addFlexFlowTemplateField(field);
                }
            }

            // next handles the derived field (what fields need to be populated to satisfy the request)
            FlexFlowTemplateDerivedFieldManager derivedFieldManager = new FlexFlowTemplateDerivedFieldManager();
            // Derived fields are the extra fields needed to compute the requested ones. They are
            // shown unless the definition hides them or they are aggregator sources.
            Collection<FlexFlowTemplateField> derivedFields = derivedFieldManager.getDerivedFields(allFields, displayInfoElementIds);
            for (FlexFlowTemplateField derivedField : derivedFields) {
                if (!reportDefinition.isHiddenInfoElement(derivedField.getInfoElementId()) && !additionalHiddenIds.contains(derivedField.getInfoElementId())) {
                    dynamicConfig.addFlexFlowTemplateField(derivedField);
                }
            }
                // Entries that are not `FlexFlowEntryFlowRecordImpl` are skipped entirely: no row,
                // no rank and no chart point.
                for (NetFlowEntry nfe : netFlowEntries) {
                    if (nfe instanceof FlexFlowEntryFlowRecordImpl) {
                        FlexFlowEntryFlowRecordImpl flexEntry = (FlexFlowEntryFlowRecordImpl) nfe;
                        // Row to be returned.
                        List<String> values = new ArrayList<>();
                        // some of the info elements will be multiplied by 1,000 when drawing the chart in terms of
                        // milliseconds. the Flex data seems to return values per second.
                        boolean isKeyField = true;
                        // Produces exactly one cell per template field, in field order, so every
                        // row has as many cells as `getHeaders` returns.
                        for (FlexFlowTemplateField fftf : dynamicConfig.getFlexFlowTemplateFields()) {
                            // The typed field value may be null; the rate branches below show "-"
                            // in that case, and other branches fall back to the formatter's text.
                            FlexFlowFieldValue<?, ?> flexFlowValue = FlexEntryUtil.getValueAt(fftf, nfe, flexFlowOptionsManager, portAssignmentsManager);
                            // The formatter's text is the default cell value; numeric branches
                            // below re-parse this text, so it must be a plain number for those
                            // fields.
                            String rawValue = fftf.getViewComponents().getDisplayFormatter().getDisplayString(flexFlowValue, Locale.getDefault());
                            // Set to true only for peak bit-rate and peak packet-rate values, and
                            // only when that value reports itself invalid.
                            boolean isInvalidValue = false;
                            // IP address fields return a legacy ip address field to try and resolve the common name
                            if (flexFlowValue instanceof FFIpAddress) {
                                // An address resolves to a common name when one is configured. A
                                // non-empty mapped value then replaces either the name or the
                                // formatted address.
                                FFIpAddress address = (FFIpAddress) flexFlowValue;
                                if (ipAddrProperties != null) {
                                    String commonName = ipAddrProperties.getCommonName(new MappingAddress(address.getObjectValue()));
                                    if (commonName != null) {
                                        rawValue = commonName;
                                    }
                                }
                                String mappedObjectValue = address.getMappedObjectValue();
                                if (!Strings.isNullOrEmpty(mappedObjectValue)) {
                                    rawValue = mappedObjectValue;
                                }
                            } else if (flexFlowValue instanceof FFPeakBitRate) {
                                FFPeakBitRate peakBitRate = (FFPeakBitRate) flexFlowValue;
                                isInvalidValue = peakBitRate.isInvalid();
                            } else if (flexFlowValue instanceof FFPeakPacketRate) {
                                FFPeakPacketRate peakPacketRate = (FFPeakPacketRate) flexFlowValue;
                                isInvalidValue = peakPacketRate.isInvalid();
                            }
                            // The special cases below are chosen by the column's info element id,
                            // not by the type of the value that was read.
                            InfoElementId fieldInfoElementId = fftf.getInfoElementId();
                            // The device column shows the system name of the exporting device
                            // rather than the raw serial value.
                            if (DEVICE_SERIAL.getId().equals(fieldInfoElementId)) {
                                DeviceSerial srl = null;
                                // The serial is derived from the record's EXPORTER_ID when the
                                // record carries one and it can be read. Otherwise the entry's own
                                // device serial is used.
                                if (flexEntry.getDataRecord().hasInfoElementId(EXPORTER_ID.getId())) {
                                    try {
                                        srl = new ExporterId(flexEntry.getDataRecord().readFieldValue(EXPORTER_ID)).toDeviceSerial();
                                    } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                                        srl = flexEntry.getDeviceSerial();
                                    }
                                } else {
                                    srl = flexEntry.getDeviceSerial();
                                }
                                // The system name comes from the historical device info for that
                                // serial; no fallback text is produced here.
                                HistoricalDeviceInfo2 di2 = this.historicalDeviceInfoService.getHistoricalDeviceInfo(srl);
                                values.add(di2.getDeviceSystemName());
                            } else if (OUT_BYTES.getId().equals(fieldInfoElementId) || IN_BYTES.getId().equals(fieldInfoElementId)) {
                                // Byte counts are re-parsed from the display text and shown with
                                // zero decimal places; `Float.valueOf` throws
                                // `NumberFormatException` if that text is not numeric.
                                BytesDisplayFormatter bdf = new BytesDisplayFormatter(0);
                                values.add(bdf.getDisplayString(Float.valueOf(rawValue), Locale.getDefault()));
                            } else if (LIVEACTION_IN_BIT_RATE.getId().equals(fieldInfoElementId)) {
                                // For this and the following rate columns, a null or invalid value
                                // becomes "-" instead of a number.
                                if (isInvalidValue || flexFlowValue == null) {
                                    values.add("-");
                                } else {
                                    BitRateDisplayFormatter labrdf = new BitRateDisplayFormatter(2);
                                    values.add(labrdf.getDisplayString(Float.valueOf(rawValue), Locale.getDefault()));
                                }
                            } else if (LIVEACTION_BIT_RATE.getId().equals(fieldInfoElementId)) {
                                if (isInvalidValue || flexFlowValue == null) {
                                    values.add("-");
                                } else {
                                    // Bit rate is formatted with `NFResources.formatBPS`, while
                                    // peak bit rate below uses the chart variant `formatBPSChart`.
                                    values.add(NFResources.formatBPS(Float.valueOf(rawValue).floatValue()));
                                }
                            } else if (LIVEACTION_PEAK_BIT_RATE.getId().equals(fieldInfoElementId)) {
                                if (isInvalidValue || flexFlowValue == null) {
                                    values.add("-");
                                } else {
                                    values.add(NFResources.formatBPSChart(Float.valueOf(rawValue).floatValue()));
                                }
                            } else if (LIVEACTION_PEAK_PACKET_RATE.getId().equals(fieldInfoElementId)) {
                                if (isInvalidValue || flexFlowValue == null) {
                                    values.add("-");
                                } else {
                                    // Peak packet rate keeps the formatter's text as is and only
                                    // appends the unit.
                                    values.add(rawValue + " pps");
                                }
                            } else if (LIVEACTION_PACKET_RATE.getId().equals(fieldInfoElementId)) {
                                if (isInvalidValue || flexFlowValue == null) {
                                    values.add("-");
                                } else {
                                    // Two decimals are always shown, so a rate of 3.14159 becomes
                                    // "3.14 pps" and 7 becomes "7.00 pps".
                                    values.add(new DecimalFormat("##0.00").format(Float.valueOf(rawValue)) + " pps");
                                }
                            } else if (LIVEACTION_AVG_PERF_RATE.getId().equals(fieldInfoElementId)) {
                                // This column ignores the value read above: a fresh
                                // `FFAvcPerfRate` bound to the whole entry supplies the number
                                // instead.
                                FFAvcPerfRate avcPerfRate = new FFAvcPerfRate(new byte[]{0});
                                avcPerfRate.setFlexDataEntry(nfe);
                                values.add(NFResources.formatBPS(avcPerfRate.getObjectValue().floatValue()));
                            } else if (LIVEACTION_PORT_APPLICATION.getId().equals(fieldInfoElementId)) {
                                // The application name is worked out from the entry itself by
                                // `NFEntryUtil`, not from this column's value.
                                String val = NFEntryUtil.getApplication(nfe);
                                values.add(val);
                            } else if (LIVEACTION_SRC_COUNTRY.getId().equals(fieldInfoElementId) || LIVEACTION_DST_COUNTRY.getId().equals(fieldInfoElementId)) {
                                values.add(rawValue);
                            } else if (INTERARRIVAL_JITTER_MIN.getId().equals(fieldInfoElementId)) {
                                // Each jitter column re-reads its own element, with a one-byte
                                // default value, and formats it through `formatJitterValue` as ms
                                // or s.
                                FFMedianetInterarrivalJitter mappedField = (FFMedianetInterarrivalJitter) flexEntry.getFieldValue(INTERARRIVAL_JITTER_MIN,
                                        new FFMedianetInterarrivalJitter(new byte[]{0}));
                                values.add(formatJitterValue(mappedField));
                            } else if (INTERARRIVAL_JITTER_MEAN.getId().equals(fieldInfoElementId)) {
                                FFMedianetInterarrivalJitter mappedField = (FFMedianetInterarrivalJitter) flexEntry.getFieldValue(INTERARRIVAL_JITTER_MEAN,
                                        new FFMedianetInterarrivalJitter(new byte[]{0}));
                                values.add(formatJitterValue(mappedField));
                            } else if (INTERARRIVAL_JITTER_MAX.getId().equals(fieldInfoElementId)) {
                                FFMedianetInterarrivalJitter mappedField = (FFMedianetInterarrivalJitter) flexEntry.getFieldValue(INTERARRIVAL_JITTER_MAX,
                                        new FFMedianetInterarrivalJitter(new byte[]{0}));
                                values.add(formatJitterValue(mappedField));
                            } else {
                                values.add(rawValue);
                            }
                            // Only the first field of each entry ranked 0 to 9 records that
                            // entry's id against its rank. The flag stops later fields from
                            // writing the same key again.
                            if (keyCounter < TOP_N_COUNT) {
                                if (isKeyField) {
                                    keyToColorIndexMap.put(nfe.getId().toString(), keyCounter);
                                    isKeyField = false;
                                }
                            }
                        }
                        // don't show more than 10
                        if (keyCounter < TOP_N_COUNT) {
                            // Ranks 0 to 9 are added in order, so `chartedEntries` holds at most
                            // ten entries.
                            chartedEntries.add(nfe);
                        }
                        // Every entry gets a row regardless of rank, so the table can be longer
                        // than the chart.
                        getRows().add(values);
                        // For aggregations the x value of each point is the rank (0 to 9), and
                        // each series colour comes from `getColor` for that rank.
                        if (result instanceof NFTopAggregationGrabResult) {
                            // processes the dataset for the charted entries
                            if (keyCounter < TOP_N_COUNT) {
                                processDataset(keyCounter, sortBy, sortByInfoElement, nfe.getId(), nfe, getAggregateDataset());
                                getAggregateDataset().addColor(nfe.getId().toString(), getColor(keyCounter));
                            }
                        }
                        // Incremented only after the row and its point are added, so the next
                        // entry takes the next index.
                        keyCounter++;
                    }
                }
        }
        // Time-series points are added only for charted entries, after all rows exist, because
        // each series label is read from an already built row.
        if (result instanceof NFTimeSeriesGrabResult) {
            // grab the series information from each datapoint in the flexAggregatorDataset
            for (FlexAggregatorDatasets fads : flexAggregatorDatasets.values()) {
                // Each charted entry is matched against every dataset in each group; with no
                // charted entries no series are added.
                for (NetFlowEntry chartedNFEntry : chartedEntries) {
                    for (FlexAggregatorDataset ds : fads.getDatasets()) {
                        // A dataset matches when its key id equals the charted entry's id and the
                        // entry rebuilt from its key is found in `chartedEntries` by that type's
                        // equality.
                        NetFlowEntry nf = FlexFlowEntryFlowRecordImpl.makeNetFlowEntry(ds.getKey());
                        if (ds.getKey().getId().equals(chartedNFEntry.getId()) && chartedEntries.contains(nf)) {
                            Collection<FlexDataEntry> results = ds.getResults();
                            for (FlexDataEntry netFlowEntry : results) {
                                // The x value for time series is the sample time converted by
                                // `ReportTemplateUtils.getLocalTime`, while the y value comes from
                                // the sort column as in the aggregation case.
                                long time = netFlowEntry.getTime();
                                long localTime = ReportTemplateUtils.getLocalTime(time);
                                processDataset(localTime, sortBy, sortByInfoElement, chartedNFEntry.getId(), netFlowEntry,
                                        getTimeSeriesDataset());
                            }
                            // Charted entries had their rank recorded during row building, so the
                            // index found here is between 0 and 9 and matches their colour in the
                            // table.
                            int lookedUpIndex = keyToColorIndexMap.get(chartedNFEntry.getId().toString()).intValue();
                            getTimeSeriesDataset().addColor(chartedNFEntry.getId().toString(), getColor(lookedUpIndex));
                            // The label is the first column of the row at the entry's rank, which
                            // is the same index as the entry's colour.
                            String value = getRows().get(lookedUpIndex).get(0);
                            getTimeSeriesDataset().addLabel(chartedNFEntry.getId().toString(), value);
                            // Only the first matching dataset per charted entry is used within a
                            // group, so a duplicate key in the same group adds no second series.
                            break;
                        }
                    }
                }
            }
        }
        // Runs after rows and datasets are complete, including for error results with no rows.
        toJson();
    }

    /**
     * Formats a jitter value that is read as milliseconds. Values of 1000 ms or more are shown in
     * seconds rounded to one decimal, and smaller values keep their millisecond figure.
     */
    private static String formatJitterValue(Object value) {
        // A missing value gives an empty cell, and a value of any other type gives its `toString`
        // text.
        if (value == null) {
            return "";
        }
        if (!(value instanceof FFMedianetInterarrivalJitter)) {
            return value.toString();
        }
        FFMedianetInterarrivalJitter jitterValue = (FFMedianetInterarrivalJitter) value;
        // An invalid reading is shown as "N/A" rather than a number.
        if (jitterValue.isInvalid()) {
            return "N/A";
        }
        Object rawValue = jitterValue.getObjectValue();
        if (!(rawValue instanceof Number)) {
            return rawValue.toString();
        }
        // Worked examples: 1234 gives 1.234 s, which is times ten 12.34, rounds to 12, and divided
        // by ten becomes 1.2, shown as "1.20 s". 850 stays below one second and gives "850.00 ms".
        DecimalFormat format = new DecimalFormat("0.00");
        double millis = ((Number) rawValue).doubleValue();
        double seconds = millis / 1000.0;
        // The multiply, round and divide steps keep one decimal place, and the "0.00" pattern then
        // pads it with a trailing zero.
        if (seconds >= 1.0) {
            seconds = seconds * 10.0;
            seconds = Math.round(seconds);
            seconds = seconds / 10.0;
            return format.format(seconds) + " s";
        } else {
            return format.format(millis) + " ms";
        }
    }

    /**
     * Builds one header per column of `dynamicConfig`, in the same order as the row cells. It
     * needs `buildArtifacts` to have run first, because `dynamicConfig` is only set there.
     */
    public List<String> getHeaders() {
        List<String> headersList = new ArrayList<>();
        for (FlexFlowTemplateField fftf : dynamicConfig.getFlexFlowTemplateFields()) {
            // A display name from the report definition overrides the field's own view name. When
            // the definition has no name for the id, the view name is used.
            String columnName = reportDefinition.getDisplayNames().get(fftf.getInfoElementId());
            if (columnName == null) {
                headersList.add(fftf.getViewName());
            } else {
                headersList.add(columnName);
            }
        }
        return headersList;
    }

    /**
     * Returns the parameters given at construction; `buildArtifacts` takes the sort column from
     * them first.
     */
    public NetFlowReportParameters getNetFlowReportParameters() {
        return this.params;
    }

    /**
     * Null until `buildArtifacts` has set a chart.
     */
    public JFreeChart getPrintableChart() {
        return this.chart;
    }

    /**
     * Processes The FlexDataEntry object based on the info elements the data set is collection (this could be OUT_BYTES, IN_BYTES, etc.)
     */
    private static void processDataset(long keyCounter,
                                       TotalDataSortBy sortBy,
                                       InfoElement<?> sortByInfoElement,
                                       UUID dataPointId,
                                       FlexDataEntry flexDataEntry,
                                       ChartDataSet chartDataSet) {
        // `keyCounter` is the x value: the rank for aggregate charts, or the local sample time for
        // time-series charts. The y value is read from the entry according to `sortBy`, and only
        // `dataPointId`'s series receives the point.
        NetFlowEntry nfe = FlexFlowEntryFlowRecordImpl.makeNetFlowEntry(flexDataEntry);
        // The flow version is used only by IN_BYTE, to resolve the version-specific IN_BYTES
        // element.
        FlowVersion flowVersion = nfe.getDataRecord().getTemplate().getFlowVersion();
        // Sort columns with no case here end in `IllegalArgumentException`, so adding a
        // `TotalDataSortBy` value needs a matching case before it can be charted.
        switch (sortBy) {
            case DISSEMINATION:
            case FLOW:
            case TOTAL_ALERTS:
            case AVC_NEW_CONNECTIONS:
            case AVC_NETWORK_DELAY_MAX:
            case AVC_NETWORK_DELAY:
            case AVC_SERVER_DELAY_MAX:
            case AVC_SERVER_DELAY:
            case AVC_CLIENT_DELAY_MAX:
            case AVC_CLIENT_DELAY:
            case AVC_APP_DELAY_MAX:
            case AVC_APP_DELAY:
            case AVC_RETRANS:
            case AVC_TOTAL_ART:
            case PFR_TCA_BYTES_LOSS_COUNT:
            case PFR_TCA_DELAY_COUNT:
            case PFR_TCA_JITTER_COUNT:
            case PFR_TCA_UNREACH_COUNT:
            case ANYCONNECT_L4BYTESIN:
            case ANYCONNECT_L4BYTESOUT:
                // Plain long counters are charted as they are; a null value still adds a point
                // with y 0, so the series keeps an entry for this x.
                FFDefaultLongValue defaultLongValueOrNull = (FFDefaultLongValue) nfe.getFieldValue(sortByInfoElement, new FFDefaultLongValue(new byte[]{0}));
                if (defaultLongValueOrNull != null) {
                    Pair<Object, Object> defaultLongValueOrNullPair = new ImmutablePair<>(Long.valueOf(keyCounter), defaultLongValueOrNull.getObjectValue());
                    chartDataSet.addPoint(dataPointId.toString(), defaultLongValueOrNullPair);
                } else {
                    Pair<Object, Object> defaultLongValueOrNullPair = new ImmutablePair<>(Long.valueOf(keyCounter), Integer.valueOf(0));
                    chartDataSet.addPoint(dataPointId.toString(), defaultLongValueOrNullPair);
                }
                break;
            case PIVOT:
                // PIVOT is read as an integer value, with the same zero point when nothing is
                // returned.
                FFDefaultIntegerValue defaultIntegerValue = (FFDefaultIntegerValue) nfe.getFieldValue(sortByInfoElement, new FFDefaultIntegerValue(new byte[]{0}));
                if (defaultIntegerValue != null) {
                    Pair<Object, Object> defaultIntValueOrNullPair = new ImmutablePair<>(Long.valueOf(keyCounter), defaultIntegerValue.getObjectValue());
                    chartDataSet.addPoint(dataPointId.toString(), defaultIntValueOrNullPair);
                } else {
                    Pair<Object, Object> defaultIntValueOrNullPair = new ImmutablePair<>(Long.valueOf(keyCounter), Integer.valueOf(0));
                    chartDataSet.addPoint(dataPointId.toString(), defaultIntValueOrNullPair);
                }
                break;
            case PACKET:
                // Packet and byte counts use the entry's own accessors and raw values instead of
                // the sort info element.
                FFDefaultLongValue packets = nfe.getPackets();
                Pair<Object, Object> packetPair = new ImmutablePair<>(Long.valueOf(keyCounter), packets.getRawValue());
                chartDataSet.addPoint(dataPointId.toString(), packetPair);
                break;
            case BYTE:
                FFDefaultLongValue outBytes = nfe.getOutBytes();
                Pair<Object, Object> pair = new ImmutablePair<>(Long.valueOf(keyCounter), outBytes.getRawValue());
                chartDataSet.addPoint(dataPointId.toString(), pair);
                break;
            case IN_BYTE:
                // Get the value in bytes, add it to the dataPointId with the timestamp
                UnsignedLong inByteValue = new UnsignedLong(0L);
                try {
                    // Reads the element defined for this flow version; the cast assumes the record
                    // stores it as `UnsignedLong`.
                    inByteValue = (UnsignedLong) nfe.getDataRecord().readFieldValue(SnmpInfoElements.getInfoElement(flowVersion, IN_BYTES));
                    Pair<Object, Object> pair2 = new ImmutablePair<>(Long.valueOf(keyCounter), inByteValue.longValue());
                    chartDataSet.addPoint(dataPointId.toString(), pair2);
                } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                    // no point is added when the field cannot be read
                }
                break;
            case BIT_RATE:
                // multiply by 1000 to be milliseconds
                FFBitRate bitRate = (FFBitRate) nfe.getFieldValue(sortByInfoElement, new FFBitRate(new byte[]{0}));
                // The rate value is bound to the whole entry before reading, and the result is
                // scaled by 1000, so 2.5 becomes 2500.0.
                bitRate.setFlexDataEntry(nfe);
                Pair<Object, Object> bitPair = new ImmutablePair<>(Long.valueOf(keyCounter), bitRate.getObjectValue() * 1000.0D);
                chartDataSet.addPoint(dataPointId.toString(), bitPair);
                break;
            case IN_BIT_RATE:
                // multiply by 1000 to be milliseconds
                FFIngressBitRate inbitRate = (FFIngressBitRate) nfe.getFieldValue(sortByInfoElement, new FFIngressBitRate(new byte[]{0}));
                inbitRate.setFlexDataEntry(nfe);
                Pair<Object, Object> inbitPair = new ImmutablePair<>(Long.valueOf(keyCounter), inbitRate.getObjectValue() * 1000.0D);
                chartDataSet.addPoint(dataPointId.toString(), inbitPair);
                break;
            case CAPACITY_UTILIZATION:
                // Use the accessor methods to get the values out of the nfFlexEntries. The sort values need to change to support Flex;
                // for now this one ties to CAPACITY.
                sortByInfoElement = LIVEACTION_CAPACITY;
                // Reassigning the parameter only changes this call: capacity is always read from
                // LIVEACTION_CAPACITY, whatever element the sort column named.
                FFCapacityUtilization capUtilization = (FFCapacityUtilization) nfe.getFieldValue(sortByInfoElement,
                        new FFCapacityUtilization(new byte[]{0}));
                capUtilization.setFlexDataEntry(nfe);
                Double objectValue = capUtilization.getObjectValue();
                Pair<Object, Object> capacityPair = new ImmutablePair<>(Long.valueOf(keyCounter), objectValue);
                chartDataSet.addPoint(dataPointId.toString(), capacityPair);
                break;
            case AVC_PERFORMANCE_RATE:
                FFDefaultLongValue avcPerfRate = (FFDefaultLongValue) nfe.getFieldValue(sortByInfoElement, new FFDefaultLongValue(new byte[]{0}));
                if (avcPerfRate != null) {
                    // The stored value is divided by 100, so 12345 is charted as 123.45; a null
                    // value gives a zero point.
                    Pair<Object, Object> avcPerfRatePair = new ImmutablePair<>(Long.valueOf(keyCounter), avcPerfRate.getObjectValue().longValue() / 100D);
                    chartDataSet.addPoint(dataPointId.toString(), avcPerfRatePair);
                } else {
                    Pair<Object, Object> avcPerfRatePair = new ImmutablePair<>(Long.valueOf(keyCounter), Integer.valueOf(0));
                    chartDataSet.addPoint(dataPointId.toString(), avcPerfRatePair);
                }
                break;
            case PACKET_RATE:
                FFPacketRate packetRate = (FFPacketRate) nfe.getFieldValue(sortByInfoElement, new FFPacketRate(new byte[]{0}));
                packetRate.setFlexDataEntry(nfe);
                Pair<Object, Object> packetRatePair = new ImmutablePair<>(Long.valueOf(keyCounter), packetRate.getObjectValue());
                chartDataSet.addPoint(dataPointId.toString(), packetRatePair);
                break;
            case JITTER_MEAN:
                FFMedianetInterarrivalJitter jitterMaxMean = nfe.getInterarrivalJitterMean();
                Pair<Object, Object> jitterMaxMeanPair = new ImmutablePair<>(Long.valueOf(keyCounter), jitterMaxMean.getRawValue());
                chartDataSet.addPoint(dataPointId.toString(), jitterMaxMeanPair);
                break;
            case JITTER_MAX:
                FFMedianetInterarrivalJitter jitterMax = nfe.getInterarrivalJitterMax();
                Pair<Object, Object> jitterMaxPair = new ImmutablePair<>(Long.valueOf(keyCounter), jitterMax.getRawValue());
                chartDataSet.addPoint(dataPointId.toString(), jitterMaxPair);
                break;
            case AVC_TOTAL_VOLUME:  // same as BYTE
                FFDefaultLongValue ob = nfe.getOutBytes();
                Pair<Object, Object> obPair = new ImmutablePair<>(Long.valueOf(keyCounter), ob.getRawValue());
                chartDataSet.addPoint(dataPointId.toString(), obPair);
                break;
            case ROUND_TRIP_TIME:
                FFMedianetLongValue rtt = nfe.getRoundTripTime();
                Pair<Object, Object> rttPair = new ImmutablePair<>(Long.valueOf(keyCounter), rtt.getObjectValue());
                chartDataSet.addPoint(dataPointId.toString(), rttPair);
                break;
            case LOSS_EVENT_COUNT:
                FFMedianetLongValue lossEventCount = nfe.getLossEventCount();
                Pair<Object, Object> lossEventPair = new ImmutablePair<>(Long.valueOf(keyCounter), lossEventCount.getObjectValue());
                chartDataSet.addPoint(dataPointId.toString(), lossEventPair);
                break;
            case PFR_DELAY_PEAK:
                // info element read by the PFR average cases below
                InfoElement readInfoElement;
                try {
                    // Peak cases read the raw record with a null-returning read; a null field adds
                    // no point, and read or cast errors are only logged.
                    UnsignedInteger field = (UnsignedInteger) nfe.getDataRecord().readFieldValueOrNull(sortByInfoElement);
                    if (field != null) {
                        Pair<Object, Object> pfrPair = new ImmutablePair<>(Long.valueOf(keyCounter), field.intValue());
                        chartDataSet.addPoint(dataPointId.toString(), pfrPair);
                    }
                } catch (Exception e) {
                    LOGGER.error("Unable to read info element");
                }
                break;
            case PFR_DELAY_AVG:
                // The average PFR cases read fixed elements rather than the sort element, and add
                // no point when the value is null.
                readInfoElement = ONE_WAY_DELAY;

                // For each type of field value, we grab it and put it in the chart.
                // If it does not exist, no point is added.
                FFPfrv3DelayAvg delayAvg = (FFPfrv3DelayAvg) nfe.getFieldValue(readInfoElement,
                        new FFPfrv3DelayAvg(new byte[]{0}));
                if (delayAvg != null) {
                    delayAvg.setFlexDataEntry(nfe);
                    Pair<Object, Object> pfrPair = new ImmutablePair<>(Long.valueOf(keyCounter), delayAvg.getObjectValue());
                    chartDataSet.addPoint(dataPointId.toString(), pfrPair);
                }
                break;
            case PFR_LOSS_AVG:
                readInfoElement = TRNS_CNT_BYTES_LOST_RATE;

                // For each type of field value, we grab it and put it in the chart.
                // If it does not exist, no point is added.
                FFPfrv3LossAvg lossAvg = (FFPfrv3LossAvg) nfe.getFieldValue(readInfoElement,
                        new FFPfrv3LossAvg(new byte[]{0}));
                if (lossAvg != null) {
                    lossAvg.setFlexDataEntry(nfe);
                    Pair<Object, Object> pfrPair = new ImmutablePair<>(Long.valueOf(keyCounter), lossAvg.getObjectValue());
                    chartDataSet.addPoint(dataPointId.toString(), pfrPair);
                }
                break;
            case PFR_JITTER_PEAK:
                try {
                    UnsignedInteger field = (UnsignedInteger) nfe.getDataRecord().readFieldValueOrNull(sortByInfoElement);
                    // This case converts the value by 1000, so 2500 is charted as 2.5; the y value
                    // becomes a `Float`.
                    int intValue = field.intValue();
                    Integer millis = Integer.valueOf(intValue);
                    // convert from microseconds to milliseconds
                    float seconds = millis.intValue() / 1000.0F;
                    Pair<Object, Object> pfrPair = new ImmutablePair<>(Long.valueOf(keyCounter), Float.valueOf(seconds));
                    chartDataSet.addPoint(dataPointId.toString(), pfrPair);
                } catch (Exception e) {
                    LOGGER.error("Unable to read info element");
                }
                break;
            case PFR_LOSS_PEAK:
                try {
                    UnsignedInteger field = (UnsignedInteger) nfe.getDataRecord().readFieldValueOrNull(sortByInfoElement);
                    if (field != null) {
                        // Peak loss values are divided by 100, so 250 is charted as 2.5.
                        Pair<Object, Object> pfrPair = new ImmutablePair<>(Long.valueOf(keyCounter), field.intValue() / 100.0D);
                        chartDataSet.addPoint(dataPointId.toString(), pfrPair);
                    }
                } catch (Exception e) {
                    LOGGER.error("Unable to read info element");
                }
                break;
            case PFR_PKT_LOSS_PEAK:
                try {
                    UnsignedInteger field = (UnsignedInteger) nfe.getDataRecord().readFieldValueOrNull(sortByInfoElement);
                    if (field != null) {
                        Pair<Object, Object> pfrPair = new ImmutablePair<>(Long.valueOf(keyCounter), field.intValue() / 100.0D);
                        chartDataSet.addPoint(dataPointId.toString(), pfrPair);
                    }
                } catch (Exception e) {
                    LOGGER.error("Unable to read info element");
                }
                break;
            case IN_PACKET_LOST:
                try {
                    UnsignedInteger field = (UnsignedInteger) nfe.getDataRecord().readFieldValueOrNull(sortByInfoElement);
                    if (field != null) {
                        Pair<Object, Object> pfrPair = new ImmutablePair<>(Long.valueOf(keyCounter), field.intValue());
                        chartDataSet.addPoint(dataPointId.toString(), pfrPair);
                    }
                } catch (Exception e) {
                    LOGGER.error("Unable to read info element");
                }
                break;
            case PACKET_LOST:
                try {
                    UnsignedInteger field = (UnsignedInteger) nfe.getDataRecord().readFieldValueOrNull(sortByInfoElement);
                    if (field != null) {
                        Pair<Object, Object> pfrPair = new ImmutablePair<>(Long.valueOf(keyCounter), field.intValue());
                        chartDataSet.addPoint(dataPointId.toString(), pfrPair);
                    }
                } catch (Exception e) {
                    LOGGER.error("Unable to read info element");
                }
                break;
            case PFR_PKT_LOSS_AVG:
                readInfoElement = FRACTION_LOST;

                // For each type of field value, we grab it and put it in the chart.
                // If it does not exist, no point is added.
                FFPfrv3PktLossAvg lossPktAvg = (FFPfrv3PktLossAvg) nfe.getFieldValue(readInfoElement,
                        new FFPfrv3PktLossAvg(new byte[]{0}));
                if (lossPktAvg != null) {
                    lossPktAvg.setFlexDataEntry(nfe);
                    Pair<Object, Object> pfrPair = new ImmutablePair<>(Long.valueOf(keyCounter), lossPktAvg.getObjectValue());
                    chartDataSet.addPoint(dataPointId.toString(), pfrPair);
                }
                break;
            case PFR_JITTER_AVG:
                readInfoElement = RTP_INTER_ARRIVAL_JITTER_MEAN;

                // For each type of field value, we grab it and put it in the chart.
                // If it does not exist, no point is added.
                FFPfrv3JitterAvg jitterAvg = (FFPfrv3JitterAvg) nfe.getFieldValue(readInfoElement,
                        new FFPfrv3JitterAvg(new byte[]{0}));
                if (jitterAvg != null) {
                    jitterAvg.setFlexDataEntry(nfe);
                    // The average jitter is cut to an int before the float division, so 1234.9
                    // becomes 1234 and is charted as 1.234.
                    Integer millis = jitterAvg.getObjectValue().intValue();
                    float seconds = millis.intValue();
                    // convert from microseconds to milliseconds
                    seconds /= 1000;
                    Pair<Object, Object> pfrPair = new ImmutablePair<>(Long.valueOf(keyCounter), Float.valueOf(seconds));
                    chartDataSet.addPoint(dataPointId.toString(), pfrPair);
                }
                break;
            default:
                // The message includes the sort value, so the unsupported column can be identified
                // from the exception.
                throw new IllegalArgumentException("Invalid data type: " + sortBy);
        }
    }
}
