/*
 * Turns a flow-report query result into table rows, chart datasets and printable charts for each
 * report key. buildArtifacts first picks the sort metric. It then handles the result either as a
 * top-N aggregation or as a time series: it pulls each key's entries and lets a chart processor
 * build the JFreeChart objects. It builds one shared column set from the report's display and
 * derived fields, formats every entry into a row of strings in that column order, and sends the
 * first ten entries of each key to chart datasets through processDataset, which picks the plotted
 * number by sort metric. getHeaders, getPrintableChart and getDatasetNameMap read state that
 * buildArtifacts leaves behind, so they are meant to be called after it.
 */
package com.melritix.lanet.server.core.tech.reporting;

import com.google.common.base.Strings;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.lanet.client.ui.netflow.reporting.NetFlowReportDataMultiChartProcessor;
import com.melritix.lanet.common.core.netflow.report.NFFlexAbstractReportMultiTemplater;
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
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIngressBitRate;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFLiveActionMappedField;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetInterarrivalJitter;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPacketRate;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPeakBitRate;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPeakPacketRate;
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
import java.util.Set;
import java.util.UUID;

import org.jfree.chart.JFreeChart;

/**
 * Keeps the state that buildArtifacts fills and the getters read back: the column set, the charts
 * and dataset names per report key, and the parameters the report was built with.
 */
public class NFFlexMultiReportTemplaterImpl extends NFFlexAbstractReportMultiTemplater {

    /**
     * Set from the grab result in buildArtifacts and passed to FlexEntryUtil.getValueAt for every
     * cell; it is null until then.
     */
    private FlexFlowOptionsManager flexFlowOptionsManager;
    /**
     * Column set of the table, assembled in buildArtifacts; both rows and headers come from
     * iterating its fields, and each field yields exactly one cell and one header.
     */
    private FlexFlowTemplateConfiguration dynamicConfig;

    private NetFlowReportParameters params;
    private ReportDefinition reportDefinition;
    private final CustomApplicationResolver customApplicationResolver;
    private final PortAssignmentsManager portAssignmentsManager;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final IpAddressProperties ipAddrProperties;
    /**
     * Charts built by the chart processor, keyed by report key; filled for time-series results and
     * for aggregation results whose report type is not APP_PERF.
     */
    private Map<Integer, JFreeChart> charts = new HashMap<Integer, JFreeChart>();
    /**
     * Dataset names copied from the grab result under the same keys as charts, read back by
     * getDatasetNameMap.
     */
    private Map<Integer, String> datasetNameMap = new HashMap<Integer, String>();

    /**
     * Used in this class only as an argument to the chart processor.
     */
    private final boolean isCollation;

    /**
     * Keeps its own references to params and reportDefinition, which buildArtifacts and getHeaders
     * read directly, as well as handing them to the base class.
     */
    public NFFlexMultiReportTemplaterImpl(final HistoricalDeviceInfoService historicalDeviceService, final ReportScheduleServices services, final CustomApplicationResolver customApplicationResolver, final PortAssignmentsManager portAssignmentsManager, final ReportDefinition reportDefinition, final NetFlowReportParameters params, final IpAddressProperties ipAddrProperties, final boolean isCollation) {
        super(services, reportDefinition, params);
        this.historicalDeviceInfoService = historicalDeviceService;
        this.customApplicationResolver = customApplicationResolver;
        this.portAssignmentsManager = portAssignmentsManager;
        this.params = params;
        this.reportDefinition = reportDefinition;
        this.ipAddrProperties = ipAddrProperties;
        this.isCollation = isCollation;
    }

    /**
     * Runs in two passes over the per-key entries: the first builds the columns and empty
     * containers, the second formats rows and adds aggregate points. Time-series points, colours
     * and labels follow once every row exists, and toJson runs last.
     */
    @Override
    protected void buildArtifacts(final CommandResult result) {
        // Set by whichever result-type branch below matches; it maps each report key to that
        // report's entries, and both passes iterate it.
        Set<Map.Entry<Integer, List<FlexDataEntry>>> flexTotals = null;
        // Only filled for time-series results, where it holds each entry's per-interval data by
        // report key.
        Map<Integer, FlexAggregatorDatasets> flexAggregatorDatasets = null;
        // An explicit sort choice in the parameters wins over the report definition's default;
        // this metric decides which value processDataset plots.
        final TotalDataSortBy sortBy = (this.params.getSortBy() != null) ? this.params.getSortBy() : this.reportDefinition.getDefaultTotalDataSortBy();
        final InfoElementId sortByInfoElementId = sortBy.getInfoElementId();
        // Resolved once here and passed to every processDataset call, which reads most rate and
        // count metrics through it.
        final InfoElement<?> sortByInfoElement = FlexUtils.readInfoElement(sortByInfoElementId);

        final FlexFlowTemplateConfigurationManager flexFlowTemplateConfigMgr = new FlexFlowTemplateConfigurationManager();

        // Catalogue of all known fields, used to look up the field for each display id and to
        // derive extra fields.
        final FlexFlowTemplateConfiguration allFields = flexFlowTemplateConfigMgr.getFlexFlowTemplateConfiguration("ALL");
        // A new, empty column set on each call; the first pass adds the columns that rows and
        // headers will share.
        this.dynamicConfig = new FlexFlowTemplateConfiguration("DYNAMIC_TOP_ANALYSIS");

        final Set<InfoElementId> infoElementIdsFromTemplate = new HashSet<InfoElementId>();

        // Entries charted in the row pass (positions 0 to 9 of each key), later matched by id
        // against the time-series datasets.
        final ArrayList<NetFlowEntry> chartedEntries = new ArrayList<NetFlowEntry>();

        // Field ids produced by the server-side dataset aggregators; they are kept out of the
        // columns even when the report asks to display them.
        final Set<InfoElementId> additionalHiddenIds = new HashSet<InfoElementId>();

        // The processor receives the whole result and builds the printable charts; its charts are
        // copied here only in the branch that matches the result type.
        final NetFlowReportDataMultiChartProcessor processor = new NetFlowReportDataMultiChartProcessor(this.historicalDeviceInfoService, this.reportDefinition, result, sortBy, this.params, this.isCollation, this.ipAddrProperties, this.customApplicationResolver, this.portAssignmentsManager);
        if (result instanceof NFTopAggregationGrabResult) {
            final NFTopAggregationGrabResult grabResult = (NFTopAggregationGrabResult) result;
            flexTotals = grabResult.getTopNFlexDataEntries().entrySet();
            this.flexFlowOptionsManager = grabResult.getFlexFlowOptionsManager();
            // APP_PERF aggregation reports get no printable chart and no dataset names from this
            // branch.
            if (this.reportDefinition.getReportType() != ReportTypeDto.APP_PERF) {
                processor.handleAggregationChart();
                this.charts.putAll(processor.getCharts());
                this.datasetNameMap.putAll(grabResult.getDatasetNameMap());
            }
            // Derived ids are collected only for aggregation results, so time-series reports never
            // hide fields this way.
            final List<FlexServerSideDatasetAggregator> aggregators = this.getReportDefinition().getFlexAggregationDefinition().getDatasetAggregators();
            for (final FlexServerSideDatasetAggregator aggregator : aggregators) {
                additionalHiddenIds.addAll(aggregator.getDerivedInfoElementIds());
            }
        } else if (result instanceof NFTimeSeriesGrabResult) {
            final NFTimeSeriesGrabResult grabResult = (NFTimeSeriesGrabResult) result;
            flexTotals = grabResult.getTopNTotalData().entrySet();
            flexAggregatorDatasets = grabResult.getDataSets();
            this.flexFlowOptionsManager = grabResult.getFlexFlowOptionsManager();
            processor.handleTimeSeriesChart();
            this.charts.putAll(processor.getCharts());
            this.datasetNameMap.putAll(grabResult.getDatasetNameMap());
        }

        // First pass: for each report key, offer the display and derived fields to the shared
        // column set and create empty rows and datasets, so the second pass can fetch them by key.
        for (final Map.Entry<Integer, List<FlexDataEntry>> entry : flexTotals) {

            final Integer reportKey = entry.getKey();
            final List<FlexDataEntry> netFlowEntries = entry.getValue();

            for (final FlexDataEntry netFlowEntry : netFlowEntries) {
                infoElementIdsFromTemplate.addAll(netFlowEntry.getTemplate());
            }

            // Display fields are offered in display order; an id the catalogue does not know is
            // skipped without error.
            final List<InfoElementId> displayInfoElementIds = this.getReportDefinition().getDisplayInfoElementIds();
            for (final InfoElementId displayInfoElementId : displayInfoElementIds) {
                final FlexFlowTemplateField field = allFields.getFlexFlowTemplateField(displayInfoElementId);
                if (field != null && !additionalHiddenIds.contains(field.getInfoElementId())) {
                    this.dynamicConfig.addFlexFlowTemplateField(field);
                }
            }

            final FlexFlowTemplateDerivedFieldManager derivedFieldManager = new FlexFlowTemplateDerivedFieldManager();
            // Derived fields come after the display fields and are also checked against the report
            // definition's own hidden list, which the display fields are not.
            final Collection<FlexFlowTemplateField> derivedFields = derivedFieldManager.getDerivedFields(allFields, displayInfoElementIds);
            for (final FlexFlowTemplateField derivedField : derivedFields) {
                if (!this.reportDefinition.isHiddenInfoElement(derivedField.getInfoElementId()) && !additionalHiddenIds.contains(derivedField.getInfoElementId())) {
                    this.dynamicConfig.addFlexFlowTemplateField(derivedField);
                }
            }
            // New, empty containers for each key, filled by the second pass and the time-series
            // step.
            this.putRows(reportKey, new ArrayList<List<String>>());
            this.putAggregateDataset(reportKey, new ChartDataSet());
            this.putTimeSeriesDataset(reportKey, new ChartDataSet());
        }

        // Maps an entry id to its position (0 to 9) within its report key; it is shared by all
        // keys, so the same id under a later key takes that key's position.
        final Map<String, Integer> keyToColorIndexMap = new HashMap<String, Integer>();

        for (final Map.Entry<Integer, List<FlexDataEntry>> dataEntry : flexTotals) {

            final Integer reportKey = dataEntry.getKey();

            // Position of the entry within its report's list; positions 0 to 9 are charted and
            // also serve as the colour index.
            int keyCounter = 0;
            for (FlexDataEntry flexDataEntry : dataEntry.getValue()) {

                //Apply this method so that the information in object is harmonized regardless of the source (flow entry)
                if (!(flexDataEntry instanceof FlexFlowEntryFlowRecordImpl)) {
                    flexDataEntry = new FlexFlowEntryFlowRecordImpl(flexDataEntry);
                }

                // After the wrap above this check always passes; the cast exposes the record-based
                // accessors used for the cells.
                if (flexDataEntry instanceof FlexFlowEntryFlowRecordImpl) {
                    final FlexFlowEntryFlowRecordImpl flexEntry = (FlexFlowEntryFlowRecordImpl) flexDataEntry;

                    final List<String> values = new ArrayList<String>();
                    // True until the entry's id has been recorded in keyToColorIndexMap, so each
                    // entry is recorded once, on its first column.
                    boolean isKeyField = true;

                    for (final FlexFlowTemplateField fftf : this.dynamicConfig.getFlexFlowTemplateFields()) {
                        // Value of this column for the entry, resolved with the options manager
                        // and port assignments; rawValue is its default display string, which most
                        // branches below either use or refine.
                        final FlexFlowFieldValue<?, ?> flexFlowValue = FlexEntryUtil.getValueAt(fftf, flexEntry, this.flexFlowOptionsManager, this.portAssignmentsManager);
                        String rawValue = fftf.getViewComponents().getDisplayFormatter().getDisplayString(flexFlowValue, Locale.getDefault());
                        // transform the addr to the mapped addr if it exists
                        boolean isInvalidValue = false;
                        // For IP values the mapped object value wins over the configured common
                        // name, which in turn wins over the formatted address, because the mapped
                        // value is applied last.
                        if (flexFlowValue instanceof FFIpAddress) {
                            final FFIpAddress address = (FFIpAddress) flexFlowValue;
                            if (this.ipAddrProperties != null) {
                                final String commonName = this.ipAddrProperties.getCommonName(new MappingAddress(address.getObjectValue()));
                                if (commonName != null) {
                                    rawValue = commonName;
                                }
                            }
                            final String mappedObjectValue = address.getMappedObjectValue();
                            if (!Strings.isNullOrEmpty(mappedObjectValue)) {
                                rawValue = mappedObjectValue;
                            }
                        } else if (flexFlowValue instanceof FFPeakBitRate) {
                            final FFPeakBitRate peakBitRate = (FFPeakBitRate) flexFlowValue;
                            // isInvalidValue is set only for peak bit-rate and peak packet-rate
                            // values; every other field leaves it false, so the rate branches
                            // below print "-" only for those peaks.
                            isInvalidValue = peakBitRate.isInvalid();
                        } else if (flexFlowValue instanceof FFPeakPacketRate) {
                            final FFPeakPacketRate peakPacketRate = (FFPeakPacketRate) flexFlowValue;
                            isInvalidValue = peakPacketRate.isInvalid();
                        }

                        final InfoElementId fieldInfoElementId = fftf.getInfoElementId();

                        // The device is taken from the exporter id in the data record when that
                        // field exists and can be read, otherwise from the entry's own serial; the
                        // cell shows that device's historical system name, not the serial.
                        if (SnmpInfoElements.DEVICE_SERIAL.getId().equals(fieldInfoElementId)) {
                            DeviceSerial srl = null;
                            if (flexEntry.getDataRecord().hasInfoElementId(SnmpInfoElements.EXPORTER_ID.getId())) {
                                try {
                                    final ExporterId exporterId = new ExporterId(flexEntry.getDataRecord().readFieldValue(SnmpInfoElements.EXPORTER_ID));
                                    srl = exporterId.toDeviceSerial();
                                } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                                    srl = flexEntry.getDeviceSerial();
                                }
                            } else {
                                srl = flexEntry.getDeviceSerial();
                            }
                            final HistoricalDeviceInfo2 di2 = this.historicalDeviceInfoService.getHistoricalDeviceInfo(srl);
                            values.add(di2.getDeviceSystemName());
                        } else if (SnmpInfoElements.OUT_BYTES.getId().equals(fieldInfoElementId) || SnmpInfoElements.IN_BYTES.getId().equals(fieldInfoElementId)) {
                            final BytesDisplayFormatter bdf = new BytesDisplayFormatter(0);
                            // The display string is parsed back into a number and reformatted as
                            // bytes with zero decimals, so it must be a plain number;
                            // Float.valueOf throws NumberFormatException otherwise.
                            values.add(bdf.getDisplayString(Float.valueOf(rawValue), Locale.getDefault()));
                        } else if (SnmpInfoElements.LIVEACTION_BIT_RATE.getId().equals(fieldInfoElementId) || SnmpInfoElements.LIVEACTION_IN_BIT_RATE.getId().equals(fieldInfoElementId) || SnmpInfoElements.LIVEACTION_PEAK_BIT_RATE.getId().equals(fieldInfoElementId)) {
                            // Invalid peak values become "-"; valid ones are reparsed and shown as
                            // a bit rate with two decimals.
                            if (!isInvalidValue) {
                                final BitRateDisplayFormatter labrdf = new BitRateDisplayFormatter(2);
                                values.add(labrdf.getDisplayString(Float.valueOf(rawValue), Locale.getDefault()));
                            } else {
                                values.add("-");
                            }
                        } else if (SnmpInfoElements.LIVEACTION_PACKET_RATE.getId().equals(fieldInfoElementId) || SnmpInfoElements.LIVEACTION_PEAK_PACKET_RATE.getId().equals(fieldInfoElementId)) {
                            if (!isInvalidValue) {
                                // Packet rates keep the default display string and only gain a
                                // suffix, so "42" becomes "42 pps".
                                values.add(rawValue + " pps");
                            } else {
                                values.add("-");
                            }
                        } else if (SnmpInfoElements.LIVEACTION_AVG_PERF_RATE.getId().equals(fieldInfoElementId)) {
                            // The perf-rate object is built with a one-byte zero buffer and bound
                            // to the entry before its value is read and shown through
                            // NFResources.formatBPS.
                            final FFAvcPerfRate avcPerfRate = new FFAvcPerfRate(new byte[] {0x0});
                            avcPerfRate.setFlexDataEntry(flexEntry);
                            values.add(NFResources.formatBPS(avcPerfRate.getObjectValue().floatValue()));
                        } else if (SnmpInfoElements.LIVEACTION_PORT_APPLICATION.getId().equals(fieldInfoElementId)) {
                            // The application cell is computed from the whole entry rather than
                            // from this column's own value.
                            final String val = NFEntryUtil.getApplication(flexEntry);
                            values.add(val);
                        } else if (SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId().equals(fieldInfoElementId)) {
                            String country = fftf.getViewComponents().getDisplayFormatter().getDisplayString(flexFlowValue, Locale.getDefault());
                            // A "-" from the formatter means no country name; the mapped
                            // source-country field is then read, with a one-byte zero default, and
                            // resolved directly.
                            if ("-".equals(country)) {
                                final FFLiveActionMappedField mappedField = (FFLiveActionMappedField) flexEntry.getFieldValue(SnmpInfoElements.LIVEACTION_SRC_COUNTRY, new FFLiveActionMappedField(new byte[] {
                                        0x0
                                }));
                                country = FlexEntryUtil.resolveCountry(mappedField);
                            }
                            values.add(country);
                        } else if (SnmpInfoElements.LIVEACTION_DST_COUNTRY.getId().equals(fieldInfoElementId)) {
                            String country = fftf.getViewComponents().getDisplayFormatter().getDisplayString(flexFlowValue, Locale.getDefault());
                            // Same fallback as the source country, using the destination-country
                            // field.
                            if ("-".equals(country)) {
                                final FFLiveActionMappedField mappedField = (FFLiveActionMappedField) flexEntry.getFieldValue(SnmpInfoElements.LIVEACTION_DST_COUNTRY, new FFLiveActionMappedField(new byte[] {
                                        0x0
                                }));
                                country = FlexEntryUtil.resolveCountry(mappedField);
                            }
                            values.add(country);
                        } else if (SnmpInfoElements.INTERARRIVAL_JITTER_MIN.getId().equals(fieldInfoElementId)) {
                            // Jitter columns skip the default display string and go through
                            // formatJitterValue, which switches between ms and s; each is read
                            // with a one-byte zero default.
                            final FFMedianetInterarrivalJitter mappedField = (FFMedianetInterarrivalJitter) flexEntry.getFieldValue(SnmpInfoElements.INTERARRIVAL_JITTER_MIN, new FFMedianetInterarrivalJitter(new byte[] {
                                    0x0
                            }));
                            values.add(formatJitterValue(mappedField));
                        } else if (SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId().equals(fieldInfoElementId)) {
                            final FFMedianetInterarrivalJitter mappedField = (FFMedianetInterarrivalJitter) flexEntry.getFieldValue(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN, new FFMedianetInterarrivalJitter(new byte[] {
                                    0x0
                            }));
                            values.add(formatJitterValue(mappedField));
                        } else if (SnmpInfoElements.INTERARRIVAL_JITTER_MAX.getId().equals(fieldInfoElementId)) {
                            final FFMedianetInterarrivalJitter mappedField = (FFMedianetInterarrivalJitter) flexEntry.getFieldValue(SnmpInfoElements.INTERARRIVAL_JITTER_MAX, new FFMedianetInterarrivalJitter(new byte[] {
                                    0x0
                            }));
                            values.add(formatJitterValue(mappedField));
                        } else {
                            values.add(rawValue);
                        }
                        // Only the first column of each of the first ten entries records the
                        // position, so the map holds one colour index per charted entry.
                        if (keyCounter < 10) {
                            if (isKeyField) {
                                keyToColorIndexMap.put(flexEntry.getId().toString(), keyCounter);
                                isKeyField = false;
                            }
                        }
                    }
                    // Only the first 10 entries are charted
                    if (keyCounter < 10) {
                        chartedEntries.add(flexEntry);
                    }
                    // Each column added exactly one value, so the row lines up with getHeaders.
                    this.getRows(reportKey).add(values);

                    // Aggregation results are charted here with the position as the x value;
                    // time-series charting waits until all rows exist.
                    if (result instanceof NFTopAggregationGrabResult && keyCounter < 10) {
                        processDataset(keyCounter, sortBy, sortByInfoElement, flexEntry.getId(), flexEntry, this.getAggregateDataset(reportKey));
                        // The colour for position n is the same one the time-series step later
                        // looks up for this id, so an entry keeps its colour across both chart
                        // kinds.
                        this.getAggregateDataset(reportKey).addColor(flexEntry.getId().toString(), getColor(keyCounter));
                    }
                    keyCounter++;
                }
            }

        }

        // Time-series step: each charted entry is matched by id to a dataset under each report
        // key, and every interval result becomes a point at its local time.
        if (result instanceof NFTimeSeriesGrabResult) {
            for (final Map.Entry<Integer, FlexAggregatorDatasets> fads1 : flexAggregatorDatasets.entrySet()) {
                final Integer key = fads1.getKey();
                final FlexAggregatorDatasets fads = fads1.getValue();

                // Charted entries from every report key are tried against each key's datasets;
                // only entries with a matching dataset get points, a colour and a label.
                for (final NetFlowEntry chartedNFEntry : chartedEntries) {
                    for (final FlexAggregatorDataset fad : fads.getDatasets()) {
                        if (fad.getKey().getId().equals(chartedNFEntry.getId())) {
                            final Collection<FlexDataEntry> results = fad.getResults();

                            for (final FlexDataEntry netFlowEntry : results) {
                                final long time = netFlowEntry.getTime();
                                // The x value is the interval time after
                                // ReportTemplateUtils.getLocalTime, not the stored entry time.
                                final long localTime = ReportTemplateUtils.getLocalTime(time);
                                processDataset(localTime, sortBy, sortByInfoElement, chartedNFEntry.getId(), netFlowEntry, this.getTimeSeriesDataset(key));
                            }
                            // Reuses the position recorded in the row pass, so line colours match
                            // the aggregate order.
                            final int lookedUpIndex = keyToColorIndexMap.get(chartedNFEntry.getId().toString()).intValue();
                            this.getTimeSeriesDataset(key).addColor(chartedNFEntry.getId().toString(), getColor(lookedUpIndex));
                            // The label is the first column of the row at the entry's rank, which
                            // is the same index as the entry's colour.
                            final String value = this.getRows(key).get(lookedUpIndex).get(0);
                            this.getTimeSeriesDataset(key).addLabel(chartedNFEntry.getId().toString(), value);
                            // Stops at the first dataset with a matching id, so the entry is
                            // plotted from one dataset per key.
                            break;
                        }
                    }
                }
            }
        }
        // Runs only after every row, dataset, colour and label has been added.
        this.toJson();

    }

    /**
     * Turns a jitter field into text: "" for null, toString for any other type, "N/A" when flagged
     * invalid, otherwise milliseconds below one second and seconds rounded to one decimal from one
     * second up. For example, 1234 ms gives 1.234 s, times 10 is 12.34, rounded to 12, divided
     * back to 1.2, printed "1.20 s"; 250.5 ms prints "250.50 ms".
     */
    private static String formatJitterValue(final Object value) {
        if (value == null) {
            return "";
        }
        if (!(value instanceof FFMedianetInterarrivalJitter)) {
            return value.toString();
        }

        final FFMedianetInterarrivalJitter jitterValue = (FFMedianetInterarrivalJitter) value;

        // if the jitter value is invalid, we should display a N/A string.
        if (jitterValue.isInvalid()) {
            return "N/A";

        }
        // get the internal value of the jitter, which is stored in milliseconds.
        final Object rawValue = jitterValue.getObjectValue();
        if (!(rawValue instanceof Number)) {
            return rawValue.toString();
        }
        // A DecimalFormat built from a pattern uses the default locale's symbols, so the decimal
        // separator can be a comma.
        final DecimalFormat format = new DecimalFormat("0.00");
        final double millis = ((Number) rawValue).doubleValue();
        double seconds = millis / 1000.0;
        // The test uses the unrounded value, so 999.996 ms stays in milliseconds and prints
        // "1000.00 ms".
        if (seconds >= 1) {
            // Do "smart" rounding.
            seconds = seconds * 10;
            // Rounding is to one decimal place, so with the "0.00" pattern the second printed
            // decimal is always 0.
            seconds = Math.round(seconds);
            seconds /= 10.0;

            // If the seconds are greater than one second then we want to display seconds with the units
            return format.format(seconds) + " s";
        }
        // otherwise display the milliseconds value and the units.
        return format.format(millis) + " ms";
    }

    /**
     * Gives one header per column, in row order; the report definition's display name overrides
     * the field's view name. dynamicConfig is only assigned in buildArtifacts, so this must run
     * after it.
     */
    public List<String> getHeaders() {
        final List<String> headersList = new ArrayList<String>();
        for (final FlexFlowTemplateField fftf : this.dynamicConfig.getFlexFlowTemplateFields()) {
            final String columnName = this.reportDefinition.getDisplayNames().get(fftf.getInfoElementId());
            if (columnName == null) {
                headersList.add(fftf.getViewName());
            } else {
                headersList.add(columnName);
            }
        }
        return headersList;
    }

    public NetFlowReportParameters getNetFlowReportParameters() {
        return this.params;
    }

    /**
     * Returns null for a key without a chart, for example every key of an APP_PERF aggregation
     * report.
     */
    public JFreeChart getPrintableChart(final Integer key) {
        return this.charts.get(key);
    }

    /**
     * Returns the single name stored for the key, or null when the grab result supplied none.
     */
    public String getDatasetNameMap(final Integer key) {
        return this.datasetNameMap.get(key);
    }

    /**
     * Adds one point to chartDataSet under the data point id's string: x is the caller's value
     * (position or local time), y is the sort metric read from the entry. The entry is first
     * converted to a NetFlowEntry; fixed metrics use its typed accessors, while most rate and
     * count metrics are read through sortByInfoElement.
     */
    private static void processDataset(final long keyCounter, final TotalDataSortBy sortBy, InfoElement<?> sortByInfoElement, final UUID dataPointId, final FlexDataEntry flexDataEntry, final ChartDataSet chartDataSet) {
        final NetFlowEntry nfe = FlexFlowEntryFlowRecordImpl.makeNetFlowEntry(flexDataEntry);
        // Used only by IN_BYTE, to pick the in-bytes element that matches the record's flow
        // version.
        final FlowVersion flowVersion = nfe.getDataRecord().getTemplate().getFlowVersion();
        switch (sortBy) {
            case BYTE:
                final FFDefaultLongValue outBytes = nfe.getOutBytes();
                // Bytes plot the raw value of the out-bytes field.
                final Pair<Object, Object> pair = new ImmutablePair(keyCounter, outBytes.getRawValue());
                chartDataSet.addPoint(dataPointId.toString(), pair);
                break;
            case IN_BYTE:
                // If the field is missing or invalid, the exception is swallowed and no point is
                // added, leaving a gap rather than a zero.
                UnsignedLong inByteValue = new UnsignedLong(0l);
                try {
                    inByteValue = (UnsignedLong) nfe.getDataRecord().readFieldValue(SnmpInfoElements.getInfoElement(flowVersion, SnmpInfoElements.IN_BYTES));
                    final Pair<Object, Object> pair1 = new ImmutablePair(keyCounter, inByteValue.longValue());
                    chartDataSet.addPoint(dataPointId.toString(), pair1);
                } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                    // do nothing.
                }
                break;
            case PACKET:
                final FFDefaultLongValue packets = nfe.getPackets();
                final Pair<Object, Object> packetPair = new ImmutablePair(keyCounter, packets.getRawValue());
                chartDataSet.addPoint(dataPointId.toString(), packetPair);
                break;
            case BIT_RATE:
                // Read through the sort element with a one-byte zero default, bound to the entry,
                // then multiplied by 1000, so an object value of 2.5 is plotted as 2500.0.
                final FFBitRate bitRate = (FFBitRate) nfe.getFieldValue(sortByInfoElement, new FFBitRate(new byte[] {
                        0x0
                }));
                bitRate.setFlexDataEntry(nfe);
                final Pair<Object, Object> bitPair = new ImmutablePair(keyCounter, bitRate.getObjectValue() * 1000.0);
                chartDataSet.addPoint(dataPointId.toString(), bitPair);
                break;
            case IN_BIT_RATE:
                // Same reading and the same factor of 1000 as BIT_RATE, for the ingress rate.
                final FFIngressBitRate inbitRate = (FFIngressBitRate) nfe.getFieldValue(sortByInfoElement, new FFIngressBitRate(new byte[] {
                        0x0
                }));
                inbitRate.setFlexDataEntry(nfe);
                final Pair<Object, Object> inbitPair = new ImmutablePair(keyCounter, inbitRate.getObjectValue() * 1000.0);
                chartDataSet.addPoint(dataPointId.toString(), inbitPair);
                break;
            case PACKET_RATE:
                final FFPacketRate packetRate = (FFPacketRate) nfe.getFieldValue(sortByInfoElement, new FFPacketRate(new byte[] {
                        0x0
                }));
                packetRate.setFlexDataEntry(nfe);
                // Packet rates are plotted as read, without scaling.
                final Pair<Object, Object> packetRatePair = new ImmutablePair(keyCounter, packetRate.getObjectValue());
                chartDataSet.addPoint(dataPointId.toString(), packetRatePair);
                break;
            // These counters share one path: the sort element's value read as a long field, or 0
            // when the lookup returns null, so the entry still gets a point.
            case FLOW:
            case DISSEMINATION:
            case AVC_NEW_CONNECTIONS:
            case AVC_NETWORK_DELAY:
            case AVC_APP_DELAY:
            case AVC_RETRANS:
            case AVC_TOTAL_ART:
            case PFR_TCA_BYTES_LOSS_COUNT:
            case PFR_TCA_DELAY_COUNT:
            case PFR_TCA_JITTER_COUNT:
            case PFR_TCA_UNREACH_COUNT:
            case ANYCONNECT_L4BYTESIN:
            case ANYCONNECT_L4BYTESOUT:
            case TOTAL_ALERTS:
                final FFDefaultLongValue defaultLongValueOrNull = (FFDefaultLongValue) nfe.getFieldValue(sortByInfoElement, new FFDefaultLongValue(new byte[] {
                        0x0
                }));
                if (defaultLongValueOrNull != null) {
                    final Pair<Object, Object> defaultLongValueOrNullPair = new ImmutablePair(keyCounter, defaultLongValueOrNull.getObjectValue());
                    chartDataSet.addPoint(dataPointId.toString(), defaultLongValueOrNullPair);
                } else {
                    final Pair<Object, Object> defaultLongValueOrNullPair = new ImmutablePair(keyCounter, 0);
                    chartDataSet.addPoint(dataPointId.toString(), defaultLongValueOrNullPair);
                }
                break;
            // Jitter metrics plot the raw field value, not the ms or s text shown in the table.
            case JITTER_MAX:
                final FFMedianetInterarrivalJitter jitterMax = nfe.getInterarrivalJitterMax();
                final Pair<Object, Object> jitterMaxPair = new ImmutablePair(keyCounter, jitterMax.getRawValue());
                chartDataSet.addPoint(dataPointId.toString(), jitterMaxPair);
                break;
            case JITTER_MEAN:
                final FFMedianetInterarrivalJitter jitterMaxMean = nfe.getInterarrivalJitterMean();
                final Pair<Object, Object> jitterMaxMeanPair = new ImmutablePair(keyCounter, jitterMaxMean.getRawValue());
                chartDataSet.addPoint(dataPointId.toString(), jitterMaxMeanPair);
                break;
            case LOSS_EVENT_COUNT:
                final FFMedianetLongValue lossEventCount = nfe.getLossEventCount();
                final Pair<Object, Object> lossEventPair = new ImmutablePair(keyCounter, lossEventCount.getObjectValue());
                chartDataSet.addPoint(dataPointId.toString(), lossEventPair);
                break;
            case ROUND_TRIP_TIME:
                final FFMedianetLongValue medianetLongValue = nfe.getRoundTripTime();
                final Pair<Object, Object> rttPair = new ImmutablePair(keyCounter, medianetLongValue.getObjectValue());
                chartDataSet.addPoint(dataPointId.toString(), rttPair);
                break;
            // Total volume is plotted from the out-bytes field, the same value BYTE uses.
            case AVC_TOTAL_VOLUME:
                final FFDefaultLongValue ob = nfe.getOutBytes();
                final Pair<Object, Object> obPair = new ImmutablePair(keyCounter, ob.getRawValue());
                chartDataSet.addPoint(dataPointId.toString(), obPair);
                break;
            case AVC_PERFORMANCE_RATE:
                final FFDefaultLongValue avcPerfRate = (FFDefaultLongValue) nfe.getFieldValue(sortByInfoElement, new FFDefaultLongValue(new byte[] {
                        0x0
                }));
                if (avcPerfRate != null) {
                    // The long value is divided by 100.00, so 12345 is plotted as 123.45; a null
                    // field is plotted as 0.
                    final Pair<Object, Object> avcPerfRatePair = new ImmutablePair(keyCounter, avcPerfRate.getObjectValue().longValue() / 100.00);
                    chartDataSet.addPoint(dataPointId.toString(), avcPerfRatePair);
                } else {
                    final Pair<Object, Object> avcPerfRatePair = new ImmutablePair(keyCounter, 0);
                    chartDataSet.addPoint(dataPointId.toString(), avcPerfRatePair);
                }
                break;
            case CAPACITY_UTILIZATION:
                // The capacity element replaces the passed sort element for this case only;
                // reassigning the parameter does not affect the caller.
                sortByInfoElement = SnmpInfoElements.LIVEACTION_CAPACITY;
                final FFCapacityUtilization capUtilization = (FFCapacityUtilization) nfe.getFieldValue(sortByInfoElement, new FFCapacityUtilization(new byte[] {
                        0x0
                }));
                capUtilization.setFlexDataEntry(nfe);
                final Double objectValue = capUtilization.getObjectValue();
                final Pair<Object, Object> capacityPair = new ImmutablePair(keyCounter, objectValue);
                chartDataSet.addPoint(dataPointId.toString(), capacityPair);
                break;
            default:
                // Any sort option not handled above throws here, and the exception propagates out
                // of buildArtifacts, which does not catch it.
                throw new IllegalArgumentException("Invalid data type: " + sortBy);
        }

    }
}
