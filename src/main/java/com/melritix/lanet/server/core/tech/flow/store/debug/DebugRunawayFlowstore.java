/*
 * Opens a flow store on a fixed local directory, reads every raw packet of every exporter, and
 * logs how packets, bytes, templates and records are spread across devices and scopes. main sets
 * up console and file logging, opens the store, prints the stored time range, then runs the
 * per-exporter scope analysis, and closes the store. The analysis decodes each raw packet, groups
 * it by a scope key built from source port, destination port and source id, and sums counts into
 * ScopeInfo objects that ExporterInfo rolls up. The other helpers query approximate structure
 * counts, inspect options templates and their key fields, or replay one device's packets through a
 * SegmentWriterCache using the nested editor handler.
 */
package com.melritix.lanet.server.core.tech.flow.store.debug;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.lang.MutableInteger;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.Log4jPattern;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.data.flexible.TemplateRecord;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixInfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.flow.store.QueryPath;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.node.distribution.flow.RawFlowStoreSchemaManager;
import com.melritix.lanet.node.services.activator.NodeFlowStoreActivator;
import com.melritix.lanet.server.core.tech.flow.data.FixedFlowPacket;
import com.melritix.lanet.server.core.tech.flow.data.FlowPacket;
import com.melritix.lanet.server.core.tech.flow.data.FlowPackets;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.flexible.ExporterTemplateCache;
import com.melritix.lanet.server.core.tech.flow.data.flexible.FlexibleDataSet;
import com.melritix.lanet.server.core.tech.flow.data.flexible.FlexibleFlowPacket;
import com.melritix.lanet.server.core.tech.flow.data.flexible.FlexibleTemplateSet;
import com.melritix.lanet.server.core.tech.flow.data.flexible.StreamingFlexiblePacketEditor;
import com.melritix.lanet.server.core.tech.flow.data.flexible.StreamingFlexiblePacketEditorImpl;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;
import com.melritix.lanet.server.core.tech.flow.store.StructureType;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreConfig;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreImpl;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreVersions;
import com.melritix.lanet.server.core.tech.flow.store.impl.epic.SegmentWriterCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.map.LazyMap;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * General and specific debugging code related to the runaway flowstore scenario.
 */
public class DebugRunawayFlowstore {
    /**
     * Output goes wherever main attaches appenders: the console first, then the log file inside
     * the store directory.
     */
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Directory the store is opened from; the log file is also written here, so the process needs
     * write access to it.
     */
    private static final File STORE_DIR = new File("c:\\Users\\analyst\\Desktop\\runaway flowstore\\store");
    /**
     * Info element ids that count as options-record keys in addition to scope fields; isKeyField
     * and the template formatter both consult this list.
     */
    private static final List<InfoElementId> KEY_FIELDS = NodeFlowStoreActivator.OPTIONS_RECORD_CACHE_KEY_FIELDS;

    /**
     * Serials of individual exporters singled out for study; they are plain constants and take
     * effect only when a helper is handed one.
     */
    private static final DeviceSerial allegisOffendingDevice = new DeviceSerial("SERIAL00001");
    private static final DeviceSerial arabBankOffendingDeviceCase1 = new DeviceSerial("router-1.example");
    private static final DeviceSerial arabBankOffendingDeviceCase2a = new DeviceSerial("router-2.example");
    private static final DeviceSerial arabBankOffendingDeviceCase2b = new DeviceSerial("router-3.example");
    private static final DeviceSerial mohawkOffendingDevice = new DeviceSerial("SERIAL00002");

    private static final DeviceSerial univarOffendingDevice1 = new DeviceSerial("SERIAL00003");
    private static final DeviceSerial univarOffendingDevice2 = new DeviceSerial("SERIAL00004");
    private static final DeviceSerial univarOffendingDevice3 = new DeviceSerial("SERIAL00005");

    /**
     * Aliases one of the serials above, so changing the studied device means editing only this
     * assignment.
     */
    private static final DeviceSerial deviceSerial = univarOffendingDevice2;


    /**
     * Log named after the class's simple name and placed inside STORE_DIR, so each store directory
     * keeps its own analysis log.
     */
    private static final File LOG_FILE = new File(STORE_DIR, DebugRunawayFlowstore.class.getSimpleName() + ".log");

    /**
     * Runs the fixed sequence: logging setup, store open, time range, scope analysis, store close.
     * Any Throwable from opening or analysing is logged rather than rethrown, and the JVM is ended
     * explicitly at the end.
     */
    public static void main(String... args) throws Exception {
        Log4jUtils.configureConsoleAppender(Level.INFO, Log4jPattern.PLAIN);
        // Deleting the old log before the file appender is attached means the file afterwards
        // holds only this run's output.
        if (LOG_FILE.exists()) {
            FileUtils.deleteOrThrow(LOG_FILE);
        }
        Log4jUtils.addFileAppender(LOG_FILE);

        try {
            // Store configuration is derived from the directory by the activator, so the same
            // settings apply here as wherever that activator is used.
            FlowStoreConfig config = NodeFlowStoreActivator.getFlowStoreConfig(STORE_DIR);

            // Opens the store for every available flow store version; the hex argument is passed
            // through unchanged.
            FlowStore flowStore = new FlowStoreImpl(config, FlowStoreVersions.ALL_AVAILABLE, 0xe562ed04);
            try {
                // Time range is printed before the costly scope analysis, so basic store facts
                // reach the log even if the analysis fails later.
                showTimeRange(flowStore);

                LOGGER.info("");

                detailedAnalysisByScope(flowStore);

            } finally {
                // Closing in a finally block releases the store even when the analysis throws; the
                // exception then reaches the outer catch.
                flowStore.close();
            }

        } catch (Throwable t) {
            // Empty message with the Throwable attached, so the stack trace appears in both the
            // console and the file log.
            LOGGER.error("", t);
        } finally {
            LOGGER.info("done");
            // Exit status is 0 whether or not an error was caught, so success or failure can only
            // be read from the log.
            System.exit(0);
        }
    }

    /**
     * Analyses every band path the store knows about by delegating to the overload that takes an
     * explicit list.
     */
    private static void detailedAnalysisByScope(FlowStore flowStore) throws Exception {
        List<BandPath<String, ExporterId>> bandPaths = flowStore.queryBandPaths();
        detailedAnalysisByScope(flowStore, bandPaths);
    }

    /**
     * Builds one ExporterInfo per band path, each costing a full pass over that band path's raw
     * packets, then logs store-wide totals, a per-device summary and a per-scope detail. Devices
     * are ordered by total packet bytes, largest first.
     */
    private static void detailedAnalysisByScope(FlowStore flowStore, List<BandPath<String, ExporterId>> bandPaths) throws Exception {
        List<ExporterInfo> exporterInfos = new ArrayList<>();
        for (BandPath<String, ExporterId> bandPath : bandPaths) {
            ExporterInfo exporterInfo = getExporterInfo(flowStore, bandPath);
            exporterInfos.add(exporterInfo);
        }
        // Negating the size turns the natural ascending order into descending: sizes 10, 30, 20
        // become keys -10, -30, -20 and sort as 30, 20, 10.
        Collections.sort(exporterInfos, Comparator.comparing(exporterInfo -> -exporterInfo.stats.packetSize));

        long totalSize = 0;
        long totalLiveSize = 0;
        int devicesWithLiveScopes = 0;
        int maxLiveScopeCount = 0;
        // A device counts toward devicesWithLiveScopes once, however many live scopes it has;
        // maxLiveScopeCount keeps the largest count seen on any single device.
        for (ExporterInfo exporterInfo : exporterInfos) {
            totalSize += exporterInfo.stats.packetSize;
            totalLiveSize += exporterInfo.getSizeInLiveScopes();
            if (exporterInfo.hasLiveScopes()) {
                devicesWithLiveScopes++;
            }
            maxLiveScopeCount = Math.max(maxLiveScopeCount, exporterInfo.getLiveScopeCount());
        }
        // Live share is live bytes over all bytes: with 250 live bytes out of 1,000, the line
        // reads 25.0%.
        LOGGER.printf(Level.INFO, "%,d devices have a total size of %,d bytes, %,d bytes (%,.1f%%) in live scopes", exporterInfos.size(), totalSize, totalLiveSize, (totalLiveSize * 100.0 / totalSize));
        LOGGER.printf(Level.INFO, "%,d devices have live scopes", devicesWithLiveScopes);
        LOGGER.printf(Level.INFO, "max number of live scopes per device is %,d", maxLiveScopeCount);
        LOGGER.info("");

        // Two passes over the same sorted list: the first (false) prints one line per device, the
        // second (true) repeats that line and follows it with every scope of the device.
        for (Boolean showScopeInfos : Arrays.asList(false, true)) {
            if (showScopeInfos) {
                LOGGER.info("Device detail:");
            } else {
                LOGGER.info("Device summary:");
            }
            LOGGER.info("");
            for (ExporterInfo exporterInfo : exporterInfos) {
                // Serial is taken from the band path's band, so devices are reported by serial
                // rather than by band path.
                DeviceSerial serial = exporterInfo.bandPath.getBand().toDeviceSerial();
                long size = exporterInfo.stats.packetSize;
                int liveScopeCount = exporterInfo.getLiveScopeCount();
                long liveSize = exporterInfo.getSizeInLiveScopes();
                // Three percentages per device: share of the store, live share within the device,
                // and live share of the store. Example: device 200 bytes, 50 live, store 1,000
                // gives 20.0%, 25.0% and 5.0%.
                LOGGER.printf(Level.INFO, "device %s has %s scopes with %,d packets, %,d bytes (%.1f%% of store), %,d bytes (%,.1f%%) in %,d live scopes (%.1f%% of store)", serial.getSerialString(), exporterInfo.scopeInfos.size(), exporterInfo.stats.packetCount, size, (size * 100.0 / totalSize), liveSize, (liveSize * 100.0 / size), liveScopeCount, (liveSize * 100.0 / totalSize));
                // this dumps info about each device's scopes
                if (showScopeInfos) {
                    // Sorting a fresh copy leaves the exporter's own scope list untouched; scopes
                    // are ordered by bytes, largest first.
                    List<ScopeInfo> scopeInfos = new ArrayList<>(exporterInfo.scopeInfos);
                    Collections.sort(scopeInfos, Comparator.comparing(scope -> -scope.stats.packetSize));
                    for (ScopeInfo scopeInfo : scopeInfos) {
                        // Live scopes are tagged with #LIVE# so they stand out among scopes
                        // holding only templates or options data.
                        LOGGER.printf(Level.INFO, "scope %s%s has %,d packets (%,d bytes) containing %,d flow templates, %,d flow records, %,d options templates, %,d options records, %,d packet errors",
                                scopeInfo.scope, (scopeInfo.isLiveScope() ? " #LIVE# " : ""),
                                scopeInfo.stats.packetCount,
                                scopeInfo.stats.packetSize,
                                scopeInfo.stats.flowTemplateCount,
                                scopeInfo.stats.flowRecordCount, scopeInfo.stats.optionsTemplateCount, scopeInfo.stats.optionsRecordCount,
                                scopeInfo.stats.packetErrorCount);
                    }
                    LOGGER.info("");
                }
            }
            LOGGER.info("");
        }
    }

    /**
     * Logs the first and last packet times and the span between them; a null range from the store
     * is reported as no data.
     */
    private static void showTimeRange(FlowStore flowStore) throws Exception {
        ImmutablePair<Long, Long> timeRange = flowStore.queryPacketRange();
        if (timeRange == null) {
            LOGGER.info("no data!");
        } else {
            TimeIntervalFormat format = new TimeIntervalFormat();
            long start = timeRange.getFirst();
            long end = timeRange.getSecond();
            // Span in the same time unit as the range ends, passed to TimeIntervalFormat for a
            // readable duration.
            long interval = end - start;
            // The %tc conversion takes each long as milliseconds since the epoch and prints a full
            // date and time.
            LOGGER.info(String.format("time range: %tc to %tc", start, end));
            LOGGER.info(String.format("time interval: %s", format.format(interval)));
            LOGGER.info("");
        }
    }

    /**
     * Collects three approximate counts per band path (flow templates, flow records, options
     * records), then for each device, ordered by options records, scans its raw packets for port
     * and source id variety, and finally logs averages and the maximum options record count.
     */
    private static void showStructureCounts(FlowStore flowStore) throws Exception {
        List<BandPath<String, ExporterId>> bandPaths = flowStore.queryBandPaths();
        LOGGER.info(String.format("%,d band paths", bandPaths.size()));
        long totalTemplates = 0;
        long totalFlowRecords = 0;
        long totalOptionsRecords = 0;
        long maxOptionsRecords = 0;
        List<DeviceStructureCount> counts = new ArrayList<>();
        for (BandPath<String, ExporterId> bandPath : bandPaths) {
            String serial = ExporterId.toDeviceSerial(bandPath.getBand()).getSerialString();
            long templates = flowStore.queryApproximateStructureCount(new FlowStoreQueryParams()
                    .setBandPaths(bandPath)
                    .setStructureTypes(StructureType.FLOW_TEMPLATE));
            long flowRecords = flowStore.queryApproximateStructureCount(new FlowStoreQueryParams()
                    .setBandPaths(bandPath)
                    .setStructureTypes(StructureType.FLOW_RECORD));
            long optionsRecords = flowStore.queryApproximateStructureCount(new FlowStoreQueryParams()
                    .setBandPaths(bandPath)
                    .setStructureTypes(StructureType.OPTIONS_RECORD));

            totalTemplates += templates;
            totalFlowRecords += flowRecords;
            totalOptionsRecords += optionsRecords;
            // Maximum is tracked separately because the averages would hide a single device with
            // very many options records.
            maxOptionsRecords = Math.max(optionsRecords, maxOptionsRecords);

            counts.add(new DeviceStructureCount(serial, templates, flowRecords, optionsRecords));
        }
        Comparator<DeviceStructureCount> comparator = Comparator.comparing(c -> c.optionsRecordCount);
        // Reversed comparator puts the device with the most options records first.
        Collections.sort(counts, comparator.reversed());
        for (DeviceStructureCount count : counts) {
            String extraInfo = String.format("%,d templates, %,d flow records, %,d options records", count.templateCount, count.flowRecordCount, count.optionsRecordCount);
            // Serial string is turned back into a DeviceSerial because the per-device scan
            // resolves its query path from a serial.
            DeviceSerial serial = new DeviceSerial(count.serial);
            showSourcePortDestPortSourceId(flowStore, serial, extraInfo);
        }
        // Dividing by at least 1 gives averages of 0 for a store with no band paths instead of an
        // ArithmeticException; division is integral, so 10 templates over 4 devices averages 2.
        int count = Math.max(1, bandPaths.size());
        LOGGER.info("");
        LOGGER.info(String.format("average templates: %,d, average flow records: %,d, average options records: %,d", (totalTemplates / count), (totalFlowRecords / count), (totalOptionsRecords / count)));
        LOGGER.info(String.format("max options records: %,d", maxOptionsRecords));

    }

    /**
     * Collapses the device's options templates to their bare form, so template instances with the
     * same bare template are counted once, and logs the approximate options record count for each
     * distinct bare template.
     */
    private static void showOptionsTemplates(FlowStore flowStore, DeviceSerial serial) {
        QueryPath queryPath = RawFlowStoreSchemaManager.resolveQueryPathForDevices(serial);
        List<Template> templates = flowStore.queryOptionsTemplates(new FlowStoreQueryParams().setQueryPath(queryPath));
        Set<BareTemplate> bareTemplates = templates.stream()
                .map(t -> t.getBareTemplate())
                .collect(Collectors.toSet());
        LOGGER.info(String.format("%,d templates; %,d bare templates", templates.size(), bareTemplates.size()));
        for (BareTemplate bareTemplate : bareTemplates) {
            // ExactTemplateFilter restricts the count to records whose template equals this bare
            // template.
            long optionsRecords = flowStore.queryApproximateStructureCount(new FlowStoreQueryParams()
                    .setQueryPath(queryPath)
                    .setStructureTypes(StructureType.OPTIONS_RECORD)
                    .setTemplateFilter(new ExactTemplateFilter(bareTemplate)));
            LOGGER.info(String.format("template has %,d records: %s", optionsRecords, bareTemplate));
        }
    }

    /**
     * Like the plain options template listing, but sorts bare templates by approximate record
     * count, then reads every matching options record to count records per template id. Key-field
     * uniqueness is examined only for the first template id seen, across all bare templates in
     * this call.
     */
    private static void showOptionsTemplatesDetailed(FlowStore flowStore, DeviceSerial serial) throws Exception {
        QueryPath queryPath = RawFlowStoreSchemaManager.resolveQueryPathForDevices(serial);
        List<Template> templates = flowStore.queryOptionsTemplates(new FlowStoreQueryParams().setQueryPath(queryPath));
        Set<BareTemplate> bareTemplates = templates.stream()
                .map(t -> t.getBareTemplate())
                .collect(Collectors.toSet());
        List<ImmutablePair<BareTemplate, Long>> templateRecordCounts = new ArrayList<>();
        for (BareTemplate bareTemplate : bareTemplates) {
            long optionsRecords = flowStore.queryApproximateStructureCount(new FlowStoreQueryParams()
                    .setQueryPath(queryPath)
                    .setStructureTypes(StructureType.OPTIONS_RECORD)
                    .setTemplateFilter(new ExactTemplateFilter(bareTemplate)));
            templateRecordCounts.add(new ImmutablePair<BareTemplate, Long>(bareTemplate, optionsRecords));
        }
        // Comparing pair2 with pair1 sorts by record count, highest first: counts 5 and 12 come
        // out as 12, then 5. Long.compare avoids the overflow that subtracting counts could cause.
        Collections.sort(templateRecordCounts, new Comparator<ImmutablePair<BareTemplate, Long>>() {
            @Override
            public int compare(ImmutablePair<BareTemplate, Long> pair1, ImmutablePair<BareTemplate, Long> pair2) {
                return Long.compare(pair2.getSecond(), pair1.getSecond());
            }
        });
        boolean showed = false;
        for (ImmutablePair<BareTemplate, Long> pair : templateRecordCounts) {
            BareTemplate template = pair.getFirst();
            // LazyMap creates a zero counter on the first get of a template id, so
            // get(...).increment() counts without a prior containsKey check.
            Map<Integer, MutableInteger> templateCountMap = LazyMap.decorate(new HashMap<>(), () -> new MutableInteger());
            try (ResourceIterator<DataRecord> optionsRecords = flowStore.queryOptionsRecords(new FlowStoreQueryParams()
                    .setQueryPath(queryPath)
                    .setTemplateFilter(new ExactTemplateFilter(template)))) {
                while (optionsRecords.hasNext()) {
                    DataRecord record = optionsRecords.next();
                    templateCountMap.get(record.getTemplateId()).increment();
                }
            }
            // First number is how many distinct template ids share this bare template; the record
            // count shown is the approximate figure from the sort, not the number just iterated.
            LOGGER.info(String.format("bare template has %,d template instances with %,d records: %s", templateCountMap.size(), pair.getSecond(), format(template)));
            for (Map.Entry<Integer, MutableInteger> entry : templateCountMap.entrySet()) {
                LOGGER.info(String.format("template %,d has %,d records", entry.getKey(), entry.getValue().get()));
                // The showed flag makes the costly key analysis run once per call, for the first
                // entry in the map's iteration order.
                if (!showed) {
                    showOptionsRecords(flowStore, serial, entry.getKey(), template);
                    showed = true;
                }
            }
            LOGGER.info("");
        }
    }

    /**
     * Lists every device with its approximate template, flow record and options record counts,
     * most options records first, without reading any raw packets.
     */
    private static void showSourcePortDestPortSourceId(FlowStore flowStore) throws Exception {
        List<DeviceStructureCount> counts = new ArrayList<>();
        for (BandPath<String, ExporterId> bandPath : flowStore.queryBandPaths()) {
            String serial = ExporterId.toDeviceSerial(bandPath.getBand()).getSerialString();
            long templates = flowStore.queryApproximateStructureCount(new FlowStoreQueryParams()
                    .setBandPaths(bandPath)
                    .setStructureTypes(StructureType.FLOW_TEMPLATE));
            long flowRecords = flowStore.queryApproximateStructureCount(new FlowStoreQueryParams()
                    .setBandPaths(bandPath)
                    .setStructureTypes(StructureType.FLOW_RECORD));
            long optionsRecords = flowStore.queryApproximateStructureCount(new FlowStoreQueryParams()
                    .setBandPaths(bandPath)
                    .setStructureTypes(StructureType.OPTIONS_RECORD));

            counts.add(new DeviceStructureCount(serial, templates, flowRecords, optionsRecords));
        }

        Comparator<DeviceStructureCount> comparator = Comparator.comparing(c -> c.optionsRecordCount);

        Collections.sort(counts, comparator.reversed());

        for (DeviceStructureCount count : counts) {
            LOGGER.info(String.format("%s has %,d templates, %,d flow records, %,d options records", count.serial, count.templateCount, count.flowRecordCount, count.optionsRecordCount));
        }
    }

    /**
     * Reads every raw packet of one device, decodes it to obtain its source id, and tallies how
     * often each source port, destination port and source id occurs; only the number of distinct
     * values and the sorted values themselves are logged.
     */
    private static void showSourcePortDestPortSourceId(FlowStore flowStore, DeviceSerial serial, String extraInfo) throws Exception {
        QueryPath queryPath = RawFlowStoreSchemaManager.resolveQueryPathForDevices(serial);
        int packetCount = 0;
        Map<Integer, MutableInteger> uniqueSourcePorts = LazyMap.decorate(new HashMap<>(), () -> new MutableInteger());
        Map<Integer, MutableInteger> uniqueDestPorts = LazyMap.decorate(new HashMap<>(), () -> new MutableInteger());
        Map<Integer, MutableInteger> uniqueSourceIds = LazyMap.decorate(new HashMap<>(), () -> new MutableInteger());
        try (ResourceIterator<RawFlowPacket> packets = flowStore.queryRawPackets(new FlowStoreQueryParams().setQueryPath(queryPath))) {
            while (packets.hasNext()) {
                RawFlowPacket rfp = packets.next();
                // Decoding is needed only for the source id; ports come straight from the raw
                // packet wrapper.
                FlowPacket p = FlowPackets.interpret(rfp.getPacketData(), PacketErrorHandler.getDefault());
                packetCount++;
                uniqueSourcePorts.get(rfp.getSourcePort()).increment();
                uniqueDestPorts.get(rfp.getDestPort()).increment();
                uniqueSourceIds.get(p.getSourceId()).increment();
            }
        }
        // Key sets are copied into lists so they can be sorted; every distinct value is kept and
        // printed.
        List<Integer> firstNSourcePorts = uniqueSourcePorts.keySet().stream()
                .collect(Collectors.toList());
        List<Integer> firstNDestPorts = uniqueDestPorts.keySet().stream()
                .collect(Collectors.toList());
        List<Integer> firstNSourceIds = uniqueSourceIds.keySet().stream()
                .collect(Collectors.toList());
        Collections.sort(firstNSourcePorts);
        Collections.sort(firstNDestPorts);
        Collections.sort(firstNSourceIds);

        // A non-null extraInfo is appended in parentheses, e.g. "3 templates" becomes " (3
        // templates)"; null appends nothing.
        LOGGER.info(String.format("device %s has %,d raw flow packets%s", serial, packetCount, ((extraInfo != null) ? String.format(" (%s)", extraInfo) : "")));
        LOGGER.info(String.format("  with %,d unique source ports: %s", uniqueSourcePorts.size(), firstNSourcePorts));
        LOGGER.info(String.format("  with %,d unique dest ports: %s", uniqueDestPorts.size(), firstNDestPorts));
        LOGGER.info(String.format("  with %,d unique source ids: %s", uniqueSourceIds.size(), firstNSourceIds));
    }

    /**
     * Groups one band path's raw packets by scope and sums per-scope statistics. A scope is
     * "sourcePort/destPort/sourceId", so a packet from port 2055 to 9995 with source id 256 falls
     * in "2055/9995/256"; a new ScopeInfo is created on first sight.
     */
    private static ExporterInfo getExporterInfo(FlowStore flowStore, BandPath<String, ExporterId> bandPath) throws Exception {
        Map<String, ScopeInfo> scopeInfoMap = LazyMap.decorate(new HashMap<>(), (Transformer<String, ScopeInfo>) (scope) -> new ScopeInfo(scope));
        // The same cache instance is passed to every flow and options record decode for this band
        // path, so what it accumulates persists across packets and across scopes.
        ExporterTemplateCache exporterTemplateCache = new ExporterTemplateCache();
        try (ResourceIterator<RawFlowPacket> packets = flowStore.queryRawPackets(new FlowStoreQueryParams().setBandPaths(bandPath))) {
            while (packets.hasNext()) {
                RawFlowPacket rfp = packets.next();
                FlowPacket p = FlowPackets.interpret(rfp.getPacketData(), PacketErrorHandler.getDefault());
                String scope = String.format("%s/%s/%s", rfp.getSourcePort(), rfp.getDestPort(), p.getSourceId());
                Stats scopeStats = scopeInfoMap.get(scope).stats;
                // Errors while extracting templates or records increment the current packet's
                // scope error count instead of using the default handler.
                PacketErrorHandler errorHandler = (message, exception) -> scopeStats.packetErrorCount++;
                // Size is the length of the raw packet data, so byte totals reflect stored packet
                // bytes.
                long packetSize = rfp.getPacketData().length();
                int flowTemplateCount = p.getFlowTemplates(null, errorHandler).size();
                int flowRecordCount = p.getFlowRecords(exporterTemplateCache, null, null,
                        bandPath, 0L, errorHandler).size();
                int optionsTemplateCount = p.getOptionsTemplates(null, errorHandler).size();
                int optionsRecordCount = p.getOptionsRecords(exporterTemplateCache, null, null,
                        bandPath, 0L, errorHandler).size();
                // Counts are added only after all four extractions return, so a packet whose
                // extraction throws adds nothing to the scope.
                scopeStats.packetCount++;
                scopeStats.packetSize += packetSize;
                scopeStats.flowTemplateCount += flowTemplateCount;
                scopeStats.flowRecordCount += flowRecordCount;
                scopeStats.optionsTemplateCount += optionsTemplateCount;
                scopeStats.optionsRecordCount += optionsRecordCount;
            }
        }
        // Scopes are handed over in the map's iteration order; callers that need an order sort
        // them.
        return new ExporterInfo(bandPath, new ArrayList<ScopeInfo>(scopeInfoMap.values()));
    }

    /**
     * Holder for one device's approximate structure counts, keyed by serial string for sorting and
     * printing.
     */
    private static class DeviceStructureCount {
        private final String serial;
        private final long templateCount;
        private final long flowRecordCount;
        private final long optionsRecordCount;

        public DeviceStructureCount(String serial, long templateCount, long flowRecordCount, long optionsRecordCount) {
            this.serial = serial;
            this.templateCount = templateCount;
            this.flowRecordCount = flowRecordCount;
            this.optionsRecordCount = optionsRecordCount;
        }
    }

    /**
     * Counts distinct bare templates, so two template instances with the same bare template count
     * once: three templates with two sharing a bare form give 2.
     */
    private static int countUniqueTemplates(List<Template> templates) {
        Set<BareTemplate> unique = new HashSet<>();
        templates.forEach(t -> unique.add(t.getBareTemplate()));
        return unique.size();
    }

    /**
     * One exporter's scopes plus their combined statistics. The totals are summed once in the
     * constructor, so later changes to a scope's counters are not reflected in stats.
     */
    static class ExporterInfo {
        private final BandPath<String, ExporterId> bandPath;
        private final Stats stats = new Stats();
        private final List<ScopeInfo> scopeInfos;

        public ExporterInfo(BandPath<String, ExporterId> bandPath, List<ScopeInfo> scopeInfos) {
            this.bandPath = bandPath;
            this.scopeInfos = CollectionUtils.toImmutableList(scopeInfos);
            for (ScopeInfo scopeInfo : scopeInfos) {
                stats.add(scopeInfo.stats);
            }
        }

        /**
         * Stops at the first live scope; true only if at least one scope has a flow record.
         */
        public boolean hasLiveScopes() {
            for (ScopeInfo scopeInfo : scopeInfos) {
                if (scopeInfo.isLiveScope()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Recounted on every call by walking all scopes; nothing is cached.
         */
        public int getLiveScopeCount() {
            int count = 0;
            for (ScopeInfo scopeInfo : scopeInfos) {
                if (scopeInfo.isLiveScope()) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Sums packet bytes of live scopes only, so bytes of scopes holding just templates or
         * options data are excluded.
         */
        public long getSizeInLiveScopes() {
            long size = 0;
            for (ScopeInfo scopeInfo : scopeInfos) {
                if (scopeInfo.isLiveScope()) {
                    size += scopeInfo.stats.packetSize;
                }
            }
            return size;
        }

    }

    /**
     * Statistics for one scope key, filled in by the raw packet scan.
     */
    static class ScopeInfo {
        private final String scope;
        private final Stats stats = new Stats();

        public ScopeInfo(String scope) {
            this.scope = scope;
        }

        /**
         * Live means at least one decoded flow record; scopes with only templates, options records
         * or errors are not live.
         */
        public boolean isLiveScope() {
            return stats.flowRecordCount > 0;
        }
    }

    /**
     * Counters for a set of packets; only the byte total is a long, every other counter is an int.
     */
    static class Stats {
        private int packetCount;
        private long packetSize;
        private int flowTemplateCount;
        private int flowRecordCount;
        private int optionsTemplateCount;
        private int optionsRecordCount;
        private int packetErrorCount;

        /**
         * Field-by-field sum, used to roll scope statistics up into exporter totals.
         */
        public void add(Stats stats) {
            this.packetCount += stats.packetCount;
            this.packetSize += stats.packetSize;
            this.flowTemplateCount += stats.flowTemplateCount;
            this.flowRecordCount += stats.flowRecordCount;
            this.optionsTemplateCount += stats.optionsTemplateCount;
            this.optionsRecordCount += stats.optionsRecordCount;
            this.packetErrorCount += stats.packetErrorCount;
        }
    }


    /**
     * Measures how many distinct keys one template id's options records carry. The key is the
     * values of the template's scope fields plus any KEY_FIELDS ids; the method returns early with
     * a message if there are no key fields or any cannot be resolved to an info element.
     */
    private static void showOptionsRecords(FlowStore flowStore, DeviceSerial serial, int templateId, BareTemplate template) throws Exception {
        List<BareTemplate.Field> keyFields = new ArrayList<>();
        for (BareTemplate.Field field : template.getFields()) {
            if (isKeyField(field)) {
                keyFields.add(field);
            }
        }
        if (keyFields.isEmpty()) {
            LOGGER.info("no key fields: " + format(template));
            return;
        }
        List<InfoElement<?>> keyInfoElements = new ArrayList<>();
        for (BareTemplate.Field field : keyFields) {
            // Resolving every key field before reading records means the scan never starts with a
            // partial key.
            InfoElement<?> ie = SnmpInfoElements.getInfoElement(template.getFlowVersion(), field.getInfoElementId());
            if (ie == null) {
                LOGGER.info("unknown info element: " + field.getInfoElementId());
                return;
            }
            keyInfoElements.add(ie);
        }
        QueryPath queryPath = RawFlowStoreSchemaManager.resolveQueryPathForDevices(serial);
        try (ResourceIterator<DataRecord> optionsRecords = flowStore.queryOptionsRecords(new FlowStoreQueryParams()
                .setQueryPath(queryPath)
                .setTemplateFilter(new ExactTemplateFilter(template)))) {
            Set<Object> uniqueKeys = new HashSet<>();
            int count = 0;
            while (optionsRecords.hasNext()) {
                DataRecord record = optionsRecords.next();
                // The template filter matches on the bare template, which several template ids can
                // share, so records are narrowed here to the requested id.
                if (record.getTemplateId() == templateId) {
                    List<Object> keyFieldValues = new ArrayList<>();
                    for (InfoElement<?> ie : keyInfoElements) {
                        keyFieldValues.add(record.readFieldValue(ie));
                    }
                    // The key is a List, whose equality compares element values, so records with
                    // equal key values collapse to one set entry.
                    uniqueKeys.add(keyFieldValues);
                    count++;
                }
            }
            // The ten keys shown are the first ten in the set's iteration order.
            List<Object> firstNScopes = uniqueKeys.stream().limit(10).collect(Collectors.toList());
            // Ratio is records per distinct key: 1,000 records over 50 keys prints 20.0, meaning
            // each key repeats twenty times on average.
            LOGGER.info(String.format("found %,d unique keys in %,d records (ratio = %,.1f) first 10: %s", uniqueKeys.size(), count, ((double) count / uniqueKeys.size()), firstNScopes));
        }
    }

    /**
     * A field is a key if the template marks it as a scope field or its id appears in KEY_FIELDS.
     */
    private static boolean isKeyField(BareTemplate.Field field) {
        return field.isScope() || KEY_FIELDS.contains(field.getInfoElementId());
    }

    /**
     * Renders a bare template as its flow version, "options" or "flow", and each field in turn,
     * e.g. a known field with standard id 8 marked as key prints as its name followed by "(Std/8;
     * key)".
     */
    public static String format(BareTemplate template) {
        String type = template.isOptionsTemplate() ? "options" : "flow";
        StringBuilder fields = new StringBuilder();
        for (BareTemplate.Field field : template.getFields()) {
            if (fields.length() > 0) {
                fields.append(", ");
            }
            fields.append(format(field.getInfoElementId(), field.isScope(), KEY_FIELDS.contains(field.getInfoElementId())));
        }
        return String.format("%s %s template: %s", template.getFlowVersion(), type, fields);
    }

    /**
     * Maps an id to its IPFIX equivalent through SnmpInfoElements, so ids from different flow
     * versions print in one scheme.
     */
    private static InfoElementId normalize(InfoElementId iei) {
        return SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, iei);
    }


    private static String format(InfoElementId iei, boolean scope, boolean key) {
        // normalize to IPFIX
        iei = normalize(iei);
        // IPFIX ids get the enterprise/field form; any id that stays non-IPFIX after normalizing
        // falls back to its own toString.
        String ieString;
        if (iei instanceof IpfixInfoElementId) {
            ieString = format((IpfixInfoElementId) iei);
        } else {
            ieString = iei.toString();
        }
        InfoElement<?> ie = SnmpInfoElements.getInfoElement(iei);
        // Scope takes precedence over key: a field that is both prints only "scope".
        String qualifier = (scope ? "scope" : (key ? "key" : null));
        // When no info element is known the bare id is printed, and only the scope marker
        // survives; the key marker is dropped.
        return (ie != null ? (ie.getName() + " (" + ieString + (qualifier != null ? ("; " + qualifier) : "") + ")") : (ieString + (scope ? " (scope)" : "")));
    }

    /**
     * Prints "enterprise/fieldId": standard ids use "Std", one enterprise number has a fixed
     * label, and any other prints its number, e.g. enterprise 9 field 12 as "9/12".
     */
    private static String format(IpfixInfoElementId iiei) {
        String enterprise;
        if (iiei.isStandard()) {
            enterprise = "Std";
        } else {
            int enterpriseNumber = iiei.getEnterpriseNumber();
            switch (enterpriseNumber) {
                case 35874:
                    enterprise = "APN";
                    break;
                default:
                    enterprise = String.valueOf(enterpriseNumber);
                    break;
            }
        }
        return enterprise + "/" + iiei.getFieldId();
    }


    /**
     * Replays one device's raw packets into a fresh SegmentWriterCache. Flexible packets are
     * walked by the streaming editor, which calls back into EditorHandlerImpl; any other packet
     * only contributes its flow count. Afterwards the sizes of the cached template and options
     * record collections are logged.
     */
    private static void processInCache(FlowStore flowStore, FlowStoreConfig config, DeviceSerial deviceSerial) throws Exception {
        SegmentWriterCache segmentWriterCache = new SegmentWriterCache("FlowStore", config);
        StreamingFlexiblePacketEditor packetFilter = new StreamingFlexiblePacketEditorImpl(PacketErrorHandler.getDefault());
        EditorHandlerImpl filterHandler = new EditorHandlerImpl(segmentWriterCache, config);
        BandPath<String, ExporterId> bandPath = RawFlowStoreSchemaManager.resolveQueryBandPathForDevice(deviceSerial);
        int packetCount = 0;
        try (ResourceIterator<RawFlowPacket> packets = flowStore.queryRawPackets(new FlowStoreQueryParams().setBandPaths(bandPath))) {
            while (packets.hasNext()) {
                RawFlowPacket packet = packets.next();
                FlowPacket flowPacket = FlowPackets.interpret(packet.getPacketData(), PacketErrorHandler.getDefault());
                if (flowPacket instanceof FlexibleFlowPacket) {
                    // Handler callbacks read band path and ports from fields, so they must be set
                    // before each packet is processed.
                    filterHandler.setPacketInfo(bandPath, packet.getSourcePort(), packet.getDestPort());
                    try {
                        // A failure in one packet is logged and the replay carries on with the
                        // next packet.
                        packetFilter.process(filterHandler, (FlexibleFlowPacket) flowPacket, bandPath, packet.getTimeMillis());
                    } catch (Exception e) {
                        LOGGER.warn(String.format("packet filter processing failed"), e);
                    }
                } else {
                    // Any packet that is not flexible is cast to a fixed packet, whose records are
                    // counted without being decoded.
                    int recordCount = ((FixedFlowPacket) flowPacket).getFlowCount();
                    segmentWriterCache.addFlowRecordCount(flowPacket.getFlowVersion(), bandPath, recordCount);
                }
                packetCount++;
                // Every 40,000 packets (40,000, 80,000, ...) progress is logged and stale cache
                // entries are expired, so the cache is pruned during the replay and not only at
                // its end.
                if ((packetCount % 40000) == 0) {
                    LOGGER.info(String.format("processed %,d packets", packetCount));
                    segmentWriterCache.expireOldCacheEntries();
                }
            }
            // One last expiry after the loop, so the logged cache sizes reflect the state after
            // final pruning.
            segmentWriterCache.expireOldCacheEntries();
            LOGGER.info(String.format("processed %,d packets", packetCount));
        }
        LOGGER.info(String.format("Cached flow template records: %,d", segmentWriterCache.testGetCachedFlowTemplateRecords().size()));
        LOGGER.info(String.format("Cached options template records: %,d", segmentWriterCache.testGetCachedOptionsTemplateRecords().size()));
        LOGGER.info(String.format("Cached options records sets: %,d", segmentWriterCache.testGetCachedOptionsRecords().size()));
        LOGGER.info(String.format("Cached options records: %,d", segmentWriterCache.testGetCachedOptionsRecords().values().stream().mapToInt(options -> options.size()).sum()));
    }

    /**
     * Template filter that accepts only a bare template equal to the one supplied; a null template
     * is rejected at construction.
     */
    private static class ExactTemplateFilter implements TemplateFilter {

        private final BareTemplate template;

        public ExactTemplateFilter(BareTemplate template) {
            if (template == null) {
                throw new IllegalArgumentException("template is null");
            }
            this.template = template;
        }

        @Override
        public boolean accept(BareTemplate template) {
            // Equality is delegated to BareTemplate, so matching is exactly as strict as its
            // equals method.
            return this.template.equals(template);
        }
    }

    /**
     * Receives streaming editor callbacks for flexible packets and records templates, options
     * records and data record counts in the SegmentWriterCache. Per-packet state comes from two
     * places: setPacketInfo before each packet and packet() at its start; the later callbacks read
     * both.
     */
    private static class EditorHandlerImpl implements StreamingFlexiblePacketEditor.EditorHandler {

        private final SegmentWriterCache segmentWriterCache;
        private final boolean suppressDuplicateTemplateRecords;
        private final boolean suppressDuplicateOptionsRecords;

        private BandPath<String, ExporterId> bandPath;
        private int sourcePort;
        private int destPort;
        private FlowVersion flowVersion;
        private int sourceId;
        private Template optionsTemplate;

        public EditorHandlerImpl(SegmentWriterCache segmentWriterCache, FlowStoreConfig flowStoreConfig) {
            if (segmentWriterCache == null) {
                throw new IllegalArgumentException("segmentWriterCache is null");
            }
            if (flowStoreConfig == null) {
                throw new IllegalArgumentException("flowStoreConfig is null");
            }
            this.segmentWriterCache = segmentWriterCache;
            // Suppression settings are copied from the configuration once, so later config changes
            // do not affect this handler.
            this.suppressDuplicateTemplateRecords = flowStoreConfig.isSuppressDuplicateTemplateRecords();
            this.suppressDuplicateOptionsRecords = flowStoreConfig.isSuppressDuplicateOptionsRecords();
        }

        public void setPacketInfo(BandPath<String, ExporterId> bandPath, int sourcePort, int destPort) {
            this.bandPath = bandPath;
            this.sourcePort = sourcePort;
            this.destPort = destPort;
        }

        /**
         * Captures flow version and source id, which together with band path and ports identify
         * the template space for the packet's later callbacks.
         */
        @Override
        public StreamingFlexiblePacketEditor.EditorAction packet(FlexibleFlowPacket packet, BandPath<String, ExporterId> bandPath) {
            this.flowVersion = packet.getFlowVersion();
            this.sourceId = packet.getSourceId();
            return StreamingFlexiblePacketEditor.EditorAction.DESCEND_INTO;
        }

        /**
         * Descending makes the editor visit every template record in the set.
         */
        @Override
        public StreamingFlexiblePacketEditor.EditorAction templateSet(FlexibleTemplateSet templateSet) {
            return StreamingFlexiblePacketEditor.EditorAction.DESCEND_INTO;
        }

        /**
         * A false return from addTemplateRecord is treated as a duplicate; duplicates are
         * discarded only when suppression is configured, otherwise every template record is kept.
         */
        @Override
        public StreamingFlexiblePacketEditor.EditorAction templateRecord(TemplateRecord templateRecord) {
            boolean duplicate = !segmentWriterCache.addTemplateRecord(this.flowVersion, this.bandPath, this.sourcePort, this.destPort, this.sourceId, templateRecord);
            return (duplicate && suppressDuplicateTemplateRecords) ? StreamingFlexiblePacketEditor.EditorAction.DISCARD : StreamingFlexiblePacketEditor.EditorAction.RETAIN;
        }

        /**
         * Looks up the set's template by set id in the cache. An unknown template discards the
         * set; a known one has its record count added, then options sets are descended into record
         * by record while flow sets are kept whole.
         */
        @Override
        public StreamingFlexiblePacketEditor.EditorAction dataSet(FlexibleDataSet dataSet) {
            int templateId = dataSet.getSetId();
            Template template = segmentWriterCache.getTemplate(this.flowVersion, this.bandPath, this.sourcePort, this.destPort, this.sourceId, templateId);
            if (template != null) {
                boolean options = template.isOptionsTemplate();
                if (options) {
                    // Remembered so getTemplate can supply it while the editor walks this set's
                    // records.
                    this.optionsTemplate = template;
                }
                segmentWriterCache.addDataRecordCount(this.flowVersion, this.bandPath, this.sourcePort, this.destPort, this.sourceId, options, templateId,
                        dataSet.getRecordCount(template));
                return options ? StreamingFlexiblePacketEditor.EditorAction.DESCEND_INTO : StreamingFlexiblePacketEditor.EditorAction.RETAIN;
            } else {
                return StreamingFlexiblePacketEditor.EditorAction.DISCARD;
            }
        }

        /**
         * Returns the options template stored by the last dataSet call, which is the set being
         * descended into.
         */
        @Override
        public Template getTemplate(FlexibleDataSet dataSet) {
            return this.optionsTemplate;
        }

        /**
         * Same duplicate handling as template records: only with suppression on is an already
         * cached options record dropped.
         */
        @Override
        public StreamingFlexiblePacketEditor.EditorAction dataRecord(DataRecord dataRecord) {
            boolean duplicate = !segmentWriterCache.addOptionsRecord(this.flowVersion, this.bandPath, this.sourcePort, this.destPort, this.sourceId, dataRecord);
            return (duplicate && suppressDuplicateOptionsRecords) ? StreamingFlexiblePacketEditor.EditorAction.DISCARD : StreamingFlexiblePacketEditor.EditorAction.RETAIN;
        }

        /**
         * No replacement data record is ever offered.
         */
        @Override
        public DataRecord getReplacementDataRecord() {
            return null;
        }

        /**
         * No replacement template record is ever offered.
         */
        @Override
        public TemplateRecord getReplacementTemplateRecord() {
            return null;
        }
    }

}
