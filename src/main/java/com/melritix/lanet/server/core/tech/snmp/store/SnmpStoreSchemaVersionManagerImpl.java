/*
 * Keeps a timeline of SNMP store schema versions, persisted in the store as IPFIX options records
 * under one metadata band path, and exposes it as consecutive time ranges. The constructor reads
 * the timeline (recent cached records first, otherwise all stored ones), repairs it by dropping
 * out-of-order and duplicate entries, adds any enum version still missing, writes the whole map
 * back if anything changed, and freezes the result into ranges. getVersionTimeRanges filters those
 * ranges to a requested version set, optionally stretching kept ranges over skipped ones.
 * getCarryOverTask returns a task whose read must run before its write, because write stores the
 * map that read loaded. After construction the only instance state is an immutable list.
 */
package com.melritix.lanet.server.core.tech.snmp.store;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.LookaheadIterator;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.filter.RequiredFieldsTemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.DateTime;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.node.services.activator.NodeFlowStoreOptionsCarryOverActivator;
import com.melritix.lanet.node.services.activator.NodeSnmpStoreActivator;
import com.melritix.lanet.server.core.tech.flow.data.packetbuilder.RawPacketBuilder;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreConfig;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreImpl;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreVersions;
import com.melritix.lanet.server.core.tech.flow.templatemgt.TemplateIdManager;
import com.melritix.lanet.server.core.tech.flow.templatemgt.TemplateIdManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Instances hold just the list built in the constructor and never change it afterwards.
 */
@ThreadSafe
public final class SnmpStoreSchemaVersionManagerImpl implements SnmpStoreSchemaVersionManager {

    private static final Logger LOGGER = LogManager.getLogger();

    // schema version records are stored as options records under the "Meta" band path
    private static final BandPath<String, ExporterId> METADATA_BAND_PATH = new BandPath<>(Path.of("Meta"), ExporterId.fromString("SchemaVersion"));

    /**
     * Template used for every write: each record pairs a version id, written and read as an
     * UnsignedByte, with a timestamp in milliseconds.
     */
    private static final BareTemplate SCHEMA_VERSION_OPTIONS_TEMPLATE = new BareTemplate.Builder(FlowVersion.IPFIX, true)
            .addField(SnmpInfoElements.LIVEACTION_FLOWSTOREMETA_SCHEMA_VERSION, Integer.valueOf(1), true)
            .addField(SnmpInfoElements.DATE_TIME_MILLIS, Integer.valueOf(8))
            .build();

    /**
     * Queries return only records whose template carries both fields; the read loops still catch a
     * missing field per record.
     */
    private static final TemplateFilter SCHEMA_VERSION_OPTIONS_TEMPLATE_FILTER = new RequiredFieldsTemplateFilter(new InfoElementId[]{
            SnmpInfoElements.LIVEACTION_FLOWSTOREMETA_SCHEMA_VERSION.getId(),
            SnmpInfoElements.DATE_TIME_MILLIS.getId()
    });

    /**
     * Ranges are ordered by start time, and each one ends where the next starts; the last ends at
     * Long.MAX_VALUE.
     */
    private final ImmutableList<VersionTimeRange> versionTimeRanges;

    /**
     * Does store I/O: always a read, plus a write when repair or version placement changed the
     * map, so store failures surface here.
     */
    public SnmpStoreSchemaVersionManagerImpl(FlowStore snmpStore, TemplateIdManager templateIdManager) throws FlowStoreException, InvalidDataException {
        if (snmpStore == null) {
            throw new IllegalArgumentException("snmpStore is null");
        }
        if (templateIdManager == null) {
            throw new IllegalArgumentException("templateIdManager is null");
        }
        this.versionTimeRanges = initVersionTimeRanges(snmpStore, templateIdManager);
    }

    @Override
    public List<VersionTimeRange> getVersionTimeRanges() {
        // Returns the same immutable list on every call.
        return this.versionTimeRanges;
    }

    @Override
    public List<VersionTimeRange> getVersionTimeRanges(Set<SnmpStoreSchemaVersion> versions, boolean expandTimeRanges) {
        if (versions == null) {
            throw new IllegalArgumentException("versions is null");
        }

        ImmutableListBuilder<VersionTimeRange> list = new ImmutableListBuilder<>();

        LookaheadIterator<VersionTimeRange> iter = new LookaheadIterator<>(this.versionTimeRanges.iterator());

        // skip ignored versions
        while (iter.hasNext() && !versions.contains(iter.peekNext().getVersion())) {
            // Ranges before the first wanted version are dropped, not merged into anything, so the
            // result can start later than the full timeline.
            iter.next();
        }

        while (iter.hasNext()) {
            VersionTimeRange vtr = iter.next();

            // skip ignored versions; merge time ranges if necessary
            Long newEnd = null;
            // Consumes the run of unwanted ranges after vtr; because ranges are contiguous, taking
            // the last one's end yields one unbroken span.
            while (iter.hasNext() && !versions.contains(iter.peekNext().getVersion())) {
                VersionTimeRange next = iter.next();
                if (expandTimeRanges) {
                    newEnd = next.getEndMillis();
                }
            }
            if (newEnd != null) {
                // A new range is built instead of changing vtr, since vtr is an element of the
                // shared immutable list.
                vtr = new VersionTimeRange(vtr.getVersion(), vtr.getStartMillis(), newEnd);
            }

            list.add(vtr);
        }

        return list.freeze();
    }

    /**
     * The task only reloads, repairs and rewrites the stored map; unlike the constructor, it
     * neither adds missing versions nor logs.
     */
    public static NodeFlowStoreOptionsCarryOverActivator.CarryOverTask getCarryOverTask(final FlowStore snmpStore, final TemplateIdManager templateIdManager) {
        if (snmpStore == null) {
            throw new IllegalArgumentException("snmpStore is null");
        }
        if (templateIdManager == null) {
            throw new IllegalArgumentException("templateIdManager is null");
        }

        return new NodeFlowStoreOptionsCarryOverActivator.CarryOverTask() {

            // Holds the map between read and write, so each task serves one read/write pair; write
            // before read iterates a null map.
            private NavigableMap<Long, SnmpStoreSchemaVersion> timeVersionMap;

            @Override
            public void read() throws Exception {
                this.timeVersionMap = readTimeVersionMap(snmpStore, false);
                repairTimeVersionMap(this.timeVersionMap);
            }

            @Override
            public void write(long packetTimeMillis) throws Exception {
                writeTimeVersionMap(snmpStore, templateIdManager, this.timeVersionMap, packetTimeMillis, false);
            }
        };
    }

    /**
     * Returns ranges for every enum version, since any version absent from the store is given a
     * time here before conversion.
     */
    private static ImmutableList<VersionTimeRange> initVersionTimeRanges(FlowStore snmpStore, TemplateIdManager templateIdManager) throws FlowStoreException, InvalidDataException {
        NavigableMap<Long, SnmpStoreSchemaVersion> timeVersionMap = readTimeVersionMap(snmpStore, true);

        // Repair runs first so the missing-version checks see the cleaned map; a repair alone is
        // also enough to trigger the write.
        boolean changed = repairTimeVersionMap(timeVersionMap);

        // One timestamp serves both for placing new versions and as the packet time of the write.
        long now = System.currentTimeMillis();

        // add any new missing versions
        List<SnmpStoreSchemaVersion> versions = new ArrayList<>(Arrays.asList(SnmpStoreSchemaVersion.values()));
        // Order matters because each placement reads lastKey or the earliest higher version, which
        // the placements made before it have already set.
        Collections.reverse(versions); // process versions descending
        for (SnmpStoreSchemaVersion version : versions) {
            // An existing entry for the version, wherever it sits, means no new one is placed.
            if (!timeVersionMap.containsValue(version)) {
                Long time;
                if (version == SnmpStoreSchemaVersion.CURRENT_VERSION) {
                    // Placed after every existing entry even when the clock is behind: with
                    // lastKey 5000 and now 4000, the time is 5001.
                    time = timeVersionMap.isEmpty() ? now : Math.max(timeVersionMap.lastKey() + 1, now);
                    timeVersionMap.put(time, version);
                } else if (version == SnmpStoreSchemaVersion.INITIAL_VERSION) {
                    // The smallest possible key makes this version's range cover all data older
                    // than any other entry.
                    timeVersionMap.put(Long.MIN_VALUE, version);
                } else {
                    // next unused time, starting just before the earliest higher version (or after the last entry
                    // if there is none) and stepping back while the time is taken
                    time = timeVersionMap.isEmpty() ? now : Math.max(timeVersionMap.lastKey() + 1, now);
                    // Entries iterate in ascending time, so the first match is the earliest entry
                    // with a higher version id; with none, the default after the last entry stays.
                    for (Map.Entry<Long, SnmpStoreSchemaVersion> entry : timeVersionMap.entrySet()) {
                        if (entry.getValue().getVersionId() > version.getVersionId()) {
                            // Example: if version id 3 starts at 1000 and id 2 is missing, id 2 is
                            // placed at 999.
                            time = entry.getKey() - 1;
                            break;
                        }
                    }
                    // Stepping back keeps put from replacing an existing entry; if 999 is taken,
                    // 998 is tried, and so on.
                    while (timeVersionMap.containsKey(time)) {
                        time--;
                    }
                    timeVersionMap.put(time, version);
                }
                changed = true;
            }
        }

        if (changed) {
            // The whole map is rewritten rather than only additions; when a later read falls back
            // to all stored records, rows from every write are keyed by time, so the same time
            // collapses to one entry.
            writeTimeVersionMap(snmpStore, templateIdManager, timeVersionMap, now, true);
        }

        return toVersionTimeRanges(timeVersionMap);
    }

    /**
     * Returns whether any entry was removed; maps with fewer than two entries are left as they
     * are.
     */
    private static boolean repairTimeVersionMap(NavigableMap<Long, SnmpStoreSchemaVersion> timeVersionMap) {
        if (timeVersionMap == null) {
            throw new IllegalArgumentException("timeVersionMap is null");
        }

        boolean changed = false;

        if (timeVersionMap.size() > 1) {

            // remove out-of-order entries: walking from the latest entry backward, drop any entry whose version
            // is higher than that of a later entry.
            {
                SnmpStoreSchemaVersion lastVersion = null;
                // Walking latest to earliest, lastVersion is the lowest id kept so far, so after
                // this pass ids never decrease with time; removal through the view iterator
                // removes from the map itself.
                Iterator<SnmpStoreSchemaVersion> iter = timeVersionMap.descendingMap().values().iterator();
                while (iter.hasNext()) {
                    SnmpStoreSchemaVersion version = iter.next();

                    // Example: entries 1→id2, 2→id1, 3→id3 give id3 kept, id1 kept, id2 removed as
                    // higher than id1.
                    if (lastVersion != null && version.getVersionId() > lastVersion.getVersionId()) {
                        LOGGER.warn(String.format("ignoring out-of-order version entry (%d > %,d)", version.getVersionId(), lastVersion.getVersionId()));
                        iter.remove();
                        changed = true;
                    } else {
                        lastVersion = version;
                    }
                }
            }


            // remove duplicate entries, keeping earliest entry
            {
                Set<SnmpStoreSchemaVersion> seenVersions = new HashSet<>();
                // After the first pass equal versions are adjacent, and ascending iteration keeps
                // the earliest of them.
                Iterator<SnmpStoreSchemaVersion> valueIter = timeVersionMap.values().iterator();
                while (valueIter.hasNext()) {
                    SnmpStoreSchemaVersion version = valueIter.next();
                    if (!seenVersions.add(version)) {
                        LOGGER.warn(String.format("ignoring duplicate entry for %s", version));
                        valueIter.remove();
                        changed = true;
                    }
                }
            }
        }

        return changed;
    }

    /**
     * Returns a TreeMap sorted by time; a record whose time matches an earlier one replaces that
     * entry.
     */
    private static NavigableMap<Long, SnmpStoreSchemaVersion> readTimeVersionMap(FlowStore store, boolean log) throws FlowStoreException, InvalidDataException {
        if (store == null) {
            throw new IllegalArgumentException("snmpStore is null");
        }

        NavigableMap<Long, SnmpStoreSchemaVersion> timeVersionMap = new TreeMap<>();

        // first, attempt to read the schema version records from the last millisecond, including cached options records.
        long now = System.currentTimeMillis();
        // Try-with-resources closes the store iterator even if reading a record throws an
        // exception other than the two caught types.
        try (ResourceIterator<DataRecord> records = store.queryOptionsRecords(new FlowStoreQueryParams()
                .setBandPaths(METADATA_BAND_PATH)
                .setTimeRange(now - 1, now)
                .setIncludeCachedOptionsRecords(true)
                .setTemplateFilter(SCHEMA_VERSION_OPTIONS_TEMPLATE_FILTER)
        )) {
            while (records.hasNext()) {
                DataRecord record = records.next();
                try {
                    UnsignedByte versionId = record.readFieldValue(SnmpInfoElements.LIVEACTION_FLOWSTOREMETA_SCHEMA_VERSION);
                    // The stored unsigned byte is turned back into its enum through the version
                    // id.
                    SnmpStoreSchemaVersion version = SnmpStoreSchemaVersion.getEnumForVersionId(versionId.byteValue());
                    Long time = record.readFieldValue(SnmpInfoElements.DATE_TIME_MILLIS).getTime();
                    timeVersionMap.put(time, version);
                } catch (IllegalArgumentException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                    LOGGER.error("failed to extract snmp store schema version or time!", e);
                }
            }
        }

        // if nothing was found in the last millisecond, query the band path without a time range.
        if (timeVersionMap.isEmpty()) {
            try (ResourceIterator<DataRecord> records = store.queryOptionsRecords(new FlowStoreQueryParams()
                    .setBandPaths(METADATA_BAND_PATH)
                    .setTemplateFilter(SCHEMA_VERSION_OPTIONS_TEMPLATE_FILTER)
            )) {
                while (records.hasNext()) {
                    DataRecord record = records.next();
                    try {
                        UnsignedByte versionId = record.readFieldValue(SnmpInfoElements.LIVEACTION_FLOWSTOREMETA_SCHEMA_VERSION);
                        SnmpStoreSchemaVersion version = SnmpStoreSchemaVersion.getEnumForVersionId(versionId.byteValue());
                        Long time = record.readFieldValue(SnmpInfoElements.DATE_TIME_MILLIS).getTime();
                        timeVersionMap.put(time, version);
                    } catch (IllegalArgumentException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                        LOGGER.error("failed to extract snmp store schema version or time!", e);
                    }
                }
            }
        }

        // The constructor passes true; the carry-over task passes false.
        if (log) {
            LOGGER.info(String.format("loaded %,d schema version entries:", timeVersionMap.size()));
            for (Map.Entry<Long, SnmpStoreSchemaVersion> entry : timeVersionMap.entrySet()) {
                LOGGER.info(String.format("%s: %s", formatTime(entry.getKey()), entry.getValue()));
            }
        }

        return timeVersionMap;
    }

    /**
     * Writes every map entry as one record in a fresh IPFIX packet stream stamped with timeMillis,
     * then inserts whatever packets the builder produced.
     */
    private static void writeTimeVersionMap(FlowStore store, TemplateIdManager templateIdManager, SortedMap<Long, SnmpStoreSchemaVersion> timeVersionMap, long timeMillis, boolean log) throws FlowStoreException, InvalidDataException {
        if (store == null) {
            throw new IllegalArgumentException("snmpStore is null");
        }
        if (templateIdManager == null) {
            throw new IllegalArgumentException("templateIdManager is null");
        }

        RawPacketBuilder packetBuilder = RawPacketBuilder.create(FlowVersion.IPFIX, METADATA_BAND_PATH, 0, 0, 0, timeMillis);
        // Each write asks the manager for the next template id on the metadata band path, so
        // repeated writes do not reuse a template id.
        Template template = SCHEMA_VERSION_OPTIONS_TEMPLATE.createTemplate(templateIdManager.getNextTemplateId(METADATA_BAND_PATH));

        // The template goes into the builder ahead of the records that use it.
        packetBuilder.add(template);

        // The builder is reused: each loop pass sets both fields, then buildStruct emits one
        // record.
        DataRecordBuilder recordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());

        for (Map.Entry<Long, SnmpStoreSchemaVersion> entry : timeVersionMap.entrySet()) {
            recordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_FLOWSTOREMETA_SCHEMA_VERSION.getId(), new UnsignedByte(entry.getValue().getVersionId()));
            recordBuilder.addFieldValue(SnmpInfoElements.DATE_TIME_MILLIS.getId(), new DateTime(entry.getKey(), DateTime.TimeUnit.MILLIS));

            packetBuilder.add(recordBuilder.buildStruct());
        }

        store.insertPackets(packetBuilder.getPackets());

        if (log) {
            LOGGER.info(String.format("stored %,d schema version entries:", timeVersionMap.size()));
            for (Map.Entry<Long, SnmpStoreSchemaVersion> entry : timeVersionMap.entrySet()) {
                LOGGER.info(String.format("%s: %s", formatTime(entry.getKey()), entry.getValue()));
            }
        }
    }

    private static String formatTime(long time) {
        // Long.MIN_VALUE marks the initial version rather than a real date, so it prints as zeros;
        // other times print as date, time and milliseconds in the default time zone.
        return time == Long.MIN_VALUE ? "0000-00-00 00:00:00.000" : String.format("%1$tF %1$tT.%1$tL", time);
    }

    /**
     * Each entry becomes [its time, next entry's time) and the last one ends at Long.MAX_VALUE;
     * for example {MIN: A, 1000: B} yields A[MIN,1000) and B[1000,MAX). An empty map yields an
     * empty list.
     */
    private static ImmutableList<VersionTimeRange> toVersionTimeRanges(SortedMap<Long, SnmpStoreSchemaVersion> timeVersionMap) {
        if (timeVersionMap == null) {
            throw new IllegalArgumentException("timeVersionMap is null");
        }

        ImmutableListBuilder<VersionTimeRange> list = new ImmutableListBuilder<>();

        LookaheadIterator<Map.Entry<Long, SnmpStoreSchemaVersion>> iter = new LookaheadIterator<Map.Entry<Long, SnmpStoreSchemaVersion>>(timeVersionMap.entrySet().iterator());
        while (iter.hasNext()) {
            Map.Entry<Long, SnmpStoreSchemaVersion> entry = iter.next();
            SnmpStoreSchemaVersion version = entry.getValue();
            long start = entry.getKey();
            long end = iter.hasNext() ? iter.peekNext().getKey() : Long.MAX_VALUE;
            list.add(new VersionTimeRange(version, start, end));
        }

        return list.freeze();
    }

    /**
     * Opens a store in a local directory, runs the constructor once so it reads, repairs and
     * possibly writes the timeline, closes the store and exits with status 0 whether or not an
     * error was logged.
     */
    public static void main(String... args) {
        Log4jUtils.configureConsoleAppender();

        try {
            final File storeDir = new File("c:\\dev\\la\\TestSchemaVersionManager");
            final FlowStoreConfig config = NodeSnmpStoreActivator.createFlowStoreConfig(storeDir);
            final FlowStore flowStore = new FlowStoreImpl(config, FlowStoreVersions.ALL_AVAILABLE, 0x7182ce62);
            try {
                new SnmpStoreSchemaVersionManagerImpl(flowStore, new TemplateIdManagerImpl());
            } finally {
                flowStore.close();
            }
        } catch (Throwable t) {
            LOGGER.error("", t);
        } finally {
            LOGGER.info("done");
            System.exit(0);
        }
    }

    /**
     * Immutable pair of a version and a millisecond span; the constructor rejects a null version
     * but does not check that start precedes end.
     */
    public static final class VersionTimeRange {
        private final SnmpStoreSchemaVersion version;
        private final long startMillis;
        private final long endMillis;

        public VersionTimeRange(SnmpStoreSchemaVersion version, long startMillis, long endMillis) {
            if (version == null) {
                throw new IllegalArgumentException("schemaVersion is null");
            }

            this.version = version;
            this.startMillis = startMillis;
            this.endMillis = endMillis;
        }

        public SnmpStoreSchemaVersion getVersion() {
            return this.version;
        }

        public long getStartMillis() {
            return this.startMillis;
        }

        public long getEndMillis() {
            return this.endMillis;
        }

        public boolean overlaps(long startMillis, long endMillis) {
            // Treats both spans as half-open, so touching spans do not overlap: [10,20) against
            // (20,30) gives false, against (19,30) true.
            return this.startMillis < endMillis && this.endMillis > startMillis;
        }

        /**
         * Clips this range to the given span without checking overlap: [10,20) with (15,30) gives
         * [15,20), while (25,30) gives a range whose start, 25, is past its end, 20.
         */
        public VersionTimeRange intersect(long startMillis, long endMillis) {
            long start = Math.max(this.startMillis, startMillis);
            long end = Math.min(this.endMillis, endMillis);
            return new VersionTimeRange(this.version, start, end);
        }
    }
}
