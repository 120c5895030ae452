/*
 * Keeps, across segments, the flexible-format template records, parsed templates and options
 * records seen for each exporter stream, where a stream is a flow version, band path, source port,
 * destination port and source ID. It also tracks per-band metadata for the segment being written.
 * Callers feed it through addTemplateRecord, addOptionsRecord and the record-count methods while
 * writing a segment, read metadata with getFlowStoreMeta, and call nextSegment between segments.
 * nextSegment first drops data from each band's least recently updated source ports beyond the
 * configured limit, then rebuilds each band's metadata from what is still cached.
 * createTemplatePackets and createOptionsPackets turn cached contents back into raw packets; four
 * maps share the stream key and are pruned together.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.epic;

import com.melritix.commons.collection.ConvertingMap;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.data.flexible.TemplateRecord;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.server.core.tech.flow.data.packetbuilder.RawPacketBuilder;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreConfig;
import com.melritix.lanet.server.core.tech.flow.store.impl.epic.data.v2.FlowStoreMetaV2;
import com.melritix.lanet.server.core.tech.flow.store.impl.epic.data.v2.FlowStoreMetaV2Builder;
import com.melritix.lanet.server.core.tech.flow.store.util.LazyMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Instances hold mutable HashMap and LinkedHashSet state with no synchronization, so a single
 * thread must own each instance.
 */
@NotThreadSafe
public class SegmentWriterCache {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Length in bytes of the template ID field at the front of each template record buffer; views
     * taken past it hold the rest of the template, which is what the metadata builder receives.
     */
    private static final int TEMPLATE_ID_FIELD_LENGTH = 2;

    /**
     * Prefixed in brackets to every log message so output from several caches can be told apart.
     */
    private final String instanceName;
    /**
     * Upper bound on distinct keys in each single OptionsRecordCache, not on the total across
     * streams.
     */
    private final int maxOptionsRecordCacheSize;
    /**
     * Info elements that, when present in an options template, join its scope fields in forming
     * the key under which a later options record replaces an earlier one.
     */
    private final ImmutableList<InfoElementId> optionsRecordCacheKeyFields;
    /**
     * Per band, how many distinct source ports may keep cached data once expireOldCacheEntries has
     * run.
     */
    private final int maxCachedSourcePorts;
    /**
     * Flow (non-options) template records by stream key, then by template ID; each stored record
     * is the compact copy made in addTemplateRecord.
     */
    private final Map<TemplateSetKey, Map<Integer, TemplateRecord>> flowTemplateRecordCache = createTemplateRecordCache();
    /**
     * Options template records, laid out like flowTemplateRecordCache; addTemplateRecord picks
     * between the two by isOptionsTemplate.
     */
    private final Map<TemplateSetKey, Map<Integer, TemplateRecord>> optionsTemplateRecordCache = createTemplateRecordCache();
    /**
     * Parsed Template per stream key plus template ID, used by getTemplate and the diagnostic
     * methods; an entry keeps its last good value when parsing a newer record fails.
     */
    private final Map<TemplateKey, Template> templateCache = new HashMap<>();
    /**
     * Options records by stream key, then by options template ID; both levels rely on LazyMap
     * supplying a value on get, which is why callers chain get calls without null checks.
     */
    private final Map<TemplateSetKey, Map<Integer, OptionsRecordCache>> optionsRecordCacheMap = createOptionsRecordCacheMap();
    /**
     * Metadata builder per band for the current segment; cleared and refilled by resetMetadata on
     * every nextSegment.
     */
    private final Map<BandPath<String, ExporterId>, FlowStoreMetaV2Builder> flowStoreMetaMap;
    /**
     * Per band, source ports in the order updateSourcePort last refreshed them, oldest first; this
     * order decides which ports expire.
     */
    private final Map<BandPath<String, ExporterId>, LinkedHashSet<Integer>> updateOrderedSourcePortsMap = new LazyMap<>(() -> new LinkedHashSet<>());

    /**
     * Pulls the limits and key fields from the store configuration and delegates to the full
     * constructor.
     */
    public SegmentWriterCache(String instanceName, FlowStoreConfig flowStoreConfig) {
        this(instanceName,
             flowStoreConfig.getMaxOptionsRecordCacheSize(),
             flowStoreConfig.getOptionsRecordCacheKeyFields(),
             flowStoreConfig.getMaxTemplateIndexSize(),
             flowStoreConfig.getMaxCachedSourcePorts());
    }

    public SegmentWriterCache(String instanceName,
                              int maxOptionsRecordCacheSize,
                              ImmutableList<InfoElementId> optionsRecordCacheKeyFields,
                              int maxTemplateIndexSize,
                              int maxCachedSourcePorts) {
        // Negative values are rejected; zero passes and means no source port survives
        // expireOldCacheEntries.
        if (maxCachedSourcePorts < 0) {
            throw new IllegalArgumentException("maxCachedSourcePorts is less than zero: " + maxCachedSourcePorts);
        }
        this.instanceName = instanceName;
        this.maxOptionsRecordCacheSize = maxOptionsRecordCacheSize;
        this.optionsRecordCacheKeyFields = optionsRecordCacheKeyFields;
        this.maxCachedSourcePorts = maxCachedSourcePorts;
        // Built here rather than at the field because the supplier captures maxTemplateIndexSize,
        // which is not kept as a field; every band's builder gets the same size limit.
        flowStoreMetaMap = new LazyMap<>(() -> new FlowStoreMetaV2Builder(maxTemplateIndexSize, true));
    }

    /**
     * Order matters: expiring first means the rebuilt metadata lists only the templates and
     * options counts that remain cached for the new segment.
     */
    public void nextSegment() {
        expireOldCacheEntries();
        resetMetadata();
    }

    /**
     * Check how many source ports are in the cache, by band, and if the number is excessive remove cache entries for the oldest source ports
     */
    public void expireOldCacheEntries() {
        // Example: with maxCachedSourcePorts 3 and ports refreshed in the order 100, 200, 300,
        // 400, excessSourcePorts is 1, so port 100 leaves the order and all four caches for this
        // band; bands at or under the limit are untouched.
        for (Map.Entry<BandPath<String, ExporterId>, LinkedHashSet<Integer>> entry : updateOrderedSourcePortsMap.entrySet()) {
            LinkedHashSet<Integer> updateOrderedSourcePorts = entry.getValue();
            int excessSourcePorts = updateOrderedSourcePorts.size() - maxCachedSourcePorts;
            if (excessSourcePorts > 0) {
                // remove all templates and options records for the first excessSourcePorts source ports that were updated
                Set<Integer> sourcePortsToRemove = new HashSet<>();
                Iterator<Integer> sourcePortsIter = updateOrderedSourcePorts.iterator();
                // Iterating from the head of the LinkedHashSet yields the least recently refreshed
                // ports, since updateSourcePort moves a port to the tail each time it is seen.
                for (int i = 0; i < excessSourcePorts; i++) {
                    sourcePortsToRemove.add(sourcePortsIter.next());
                    sourcePortsIter.remove();
                }
                // A removed port is purged for this band under every flow version, destination
                // port and source ID, because only sourcePort and bandPath are compared below.
                BandPath<String, ExporterId> bandPath = entry.getKey();
                Iterator<TemplateSetKey> keyIter = flowTemplateRecordCache.keySet().iterator();
                while (keyIter.hasNext()) {
                    TemplateSetKey key = keyIter.next();
                    if (sourcePortsToRemove.contains(key.sourcePort) && bandPath.equals(key.bandPath)) {
                        keyIter.remove();
                    }
                }
                Iterator<TemplateSetKey> optionsKeyIter = optionsTemplateRecordCache.keySet().iterator();
                while (optionsKeyIter.hasNext()) {
                    TemplateSetKey key = optionsKeyIter.next();
                    if (sourcePortsToRemove.contains(key.sourcePort) && bandPath.equals(key.bandPath)) {
                        optionsKeyIter.remove();
                    }
                }
                // templateCache is pruned along with the record caches so getTemplate stops
                // answering for streams whose records are gone.
                Iterator<TemplateKey> templateKeyIter = templateCache.keySet().iterator();
                while (templateKeyIter.hasNext()) {
                    TemplateKey key = templateKeyIter.next();
                    if (sourcePortsToRemove.contains(key.sourcePort) && bandPath.equals(key.bandPath)) {
                        templateKeyIter.remove();
                    }
                }
                // Removing the whole per-stream map discards every OptionsRecordCache under it,
                // along with its template and its full-cache warning flag.
                Iterator<TemplateSetKey> optionsRecordKeyIter = optionsRecordCacheMap.keySet().iterator();
                while (optionsRecordKeyIter.hasNext()) {
                    TemplateSetKey key = optionsRecordKeyIter.next();
                    if (sourcePortsToRemove.contains(key.sourcePort) && bandPath.equals(key.bandPath)) {
                        optionsRecordKeyIter.remove();
                    }
                }
                LOGGER.warn(String.format("[%s] Cache contains data from an excessive number of source ports for %s; expired data from %,d old source ports", instanceName, bandPath, excessSourcePorts));
            }
        }
    }

    /**
     * Rebuilds each band's metadata from scratch: every cached flow and options template is
     * registered again and each options cache contributes its current record count, while flow
     * record counts start again from nothing.
     */
    private void resetMetadata() {
        flowStoreMetaMap.clear();
        for (Map.Entry<TemplateSetKey, Map<Integer, TemplateRecord>> entry : flowTemplateRecordCache.entrySet()) {
            TemplateSetKey key = entry.getKey();
            // After the clear, the lazy map hands out a fresh builder the first time each band
            // appears here.
            FlowStoreMetaV2Builder flowStoreMeta = flowStoreMetaMap.get(key.bandPath);
            for (TemplateRecord templateRecord : entry.getValue().values()) {
                ByteBuffer bareTemplateData = templateRecord.getBuffer().view(TEMPLATE_ID_FIELD_LENGTH);
                // false marks a flow template; the options loop below passes true.
                flowStoreMeta.addTemplate(key.flowVersion, false, bareTemplateData);
            }
        }
        for (Map.Entry<TemplateSetKey, Map<Integer, TemplateRecord>> entry : optionsTemplateRecordCache.entrySet()) {
            TemplateSetKey key = entry.getKey();
            FlowStoreMetaV2Builder flowStoreMeta = flowStoreMetaMap.get(key.bandPath);
            for (TemplateRecord templateRecord : entry.getValue().values()) {
                ByteBuffer bareTemplateData = templateRecord.getBuffer().view(TEMPLATE_ID_FIELD_LENGTH);
                flowStoreMeta.addTemplate(key.flowVersion, true, bareTemplateData);
            }
        }
        for (Map.Entry<TemplateSetKey, Map<Integer, OptionsRecordCache>> entry : optionsRecordCacheMap.entrySet()) {
            TemplateSetKey key = entry.getKey();
            FlowStoreMetaV2Builder flowStoreMeta = flowStoreMetaMap.get(key.bandPath);
            for (OptionsRecordCache cache : entry.getValue().values()) {
                try {
                    Template template = cache.getTemplate();
                    // A cache emptied by clear() after its options template was redefined has no
                    // template until the next addOptionsRecord, so it contributes no count.
                    if (template == null) continue;
                    ByteBuffer bareTemplateData = template.toByteBuffer().view(TEMPLATE_ID_FIELD_LENGTH);
                    flowStoreMeta.addDataRecordCount(key.flowVersion, true, bareTemplateData, cache.size());
                } catch (Exception e) {
                    LOGGER.warn(String.format("[%s] failed to convert options template to bytes", instanceName), e);
                }
            }
        }
    }

    /**
     * Builds from the band's current builder; a band with nothing recorded gets an empty builder
     * from the lazy map, so a result is still returned.
     */
    public FlowStoreMetaV2 getFlowStoreMeta(BandPath<String, ExporterId> bandPath) {
        if (bandPath == null) {
            throw new IllegalArgumentException("bandPath is null");
        }
        return flowStoreMetaMap.get(bandPath).build();
    }

    /**
     * Moves the port to the tail of the band's order by removing and re-adding it, because
     * re-adding an existing element does not change LinkedHashSet order. Only addTemplateRecord
     * calls this, so options records and counts alone do not keep a port from expiring.
     */
    private void updateSourcePort(BandPath<String, ExporterId> bandPath, int sourcePort) {
        ValidationUtils.checkNull(bandPath);
        LinkedHashSet<Integer> updateOrderedSourcePorts = updateOrderedSourcePortsMap.get(bandPath);
        Integer sourcePortInteger = sourcePort;
        updateOrderedSourcePorts.remove(sourcePortInteger);
        updateOrderedSourcePorts.add(sourcePortInteger);
    }

    /**
     * Caches a template record for its stream and registers it in the band's metadata. Returns
     * true when the template ID is new for the stream or its bytes differ from the cached record;
     * an identical resend returns false, though metadata is still updated.
     */
    public boolean addTemplateRecord(FlowVersion flowVersion, BandPath<String, ExporterId> bandPath, int sourcePort, int destPort, int sourceId, TemplateRecord templateRecord) {
        if (flowVersion == null) {
            throw new IllegalArgumentException("flowVersion is null");
        }
        if (bandPath == null) {
            throw new IllegalArgumentException("bandPath is null");
        }
        if (templateRecord == null) {
            throw new IllegalArgumentException("templateRecord is null");
        }
        if (!flowVersion.isFlexible()) {
            throw new IllegalArgumentException("flow version not supported");
        }
        // Counts as activity for expiry even when the record turns out to be unchanged.
        updateSourcePort(bandPath, sourcePort);
        // The compact copy, not the caller's record, is what gets cached and compared from here
        // on.
        templateRecord = templateRecord.compactCopy();
        boolean options = templateRecord.isOptionsTemplate();
        ByteBuffer bareTemplateData = templateRecord.getBuffer().view(TEMPLATE_ID_FIELD_LENGTH);
        // The template goes into this segment's metadata on every call, whether or not it changed.
        flowStoreMetaMap.get(bandPath).addTemplate(flowVersion, options, bareTemplateData);
        int templateId = templateRecord.getTemplateId();
        TemplateKey templateKey = new TemplateKey(flowVersion, bandPath, sourcePort, destPort, sourceId, templateId);
        TemplateSetKey templateSetKey = new TemplateSetKey(flowVersion, bandPath, sourcePort, destPort, sourceId);
        Map<TemplateSetKey, Map<Integer, TemplateRecord>> templateRecordCache = (options ? optionsTemplateRecordCache : flowTemplateRecordCache);
        TemplateRecord oldTemplateRecord = templateRecordCache.get(templateSetKey).put(templateId, templateRecord);
        // The cast makes the buffer comparison go through equals(Object).
        boolean changed = (oldTemplateRecord == null) || !((Object) oldTemplateRecord.getBuffer()).equals(templateRecord.getBuffer());
        boolean existingChanged = (oldTemplateRecord != null) && changed;
        // When an existing options template is redefined, its cached options records were keyed
        // under the old layout, so they are dropped; a brand-new options template has nothing to
        // clear.
        if (options && existingChanged) {
            optionsRecordCacheMap.get(templateSetKey).get(templateId).clear();
        }
        // If parsing fails the record stays cached and changed is still returned, but
        // templateCache keeps whatever Template it held for this key before.
        try {
            Template template = templateRecord.createTemplate(sourceId);
            templateCache.put(templateKey, template);
        } catch (InvalidDataException ide) {
            LOGGER.warn(String.format("[%s] failed to create template from template record", instanceName), ide);
        }
        return changed;
    }

    /**
     * Adds recordCount data records to the band's metadata under the cached template's layout;
     * zero does nothing, negatives throw, and counts for a template ID not cached for this stream
     * are dropped without notice.
     */
    public void addDataRecordCount(FlowVersion flowVersion, BandPath<String, ExporterId> bandPath, int sourcePort, int destPort, int sourceId, boolean options, int templateId, int recordCount) {
        if (flowVersion == null) {
            throw new IllegalArgumentException("flowVersion is null");
        }
        if (bandPath == null) {
            throw new IllegalArgumentException("bandPath is null");
        }
        if (!flowVersion.isFlexible()) {
            throw new IllegalArgumentException("flow version not supported");
        }
        if (recordCount < 0) {
            throw new IllegalArgumentException("recordCount is negative: " + recordCount);
        }
        if (recordCount > 0) {
            TemplateSetKey templateSetKey = new TemplateSetKey(flowVersion, bandPath, sourcePort, destPort, sourceId);
            // options chooses which template cache is searched, so it must match the kind of
            // template the counted records use.
            Map<TemplateSetKey, Map<Integer, TemplateRecord>> templateRecordCache = (options ? optionsTemplateRecordCache : flowTemplateRecordCache);
            TemplateRecord templateRecord = templateRecordCache.get(templateSetKey).get(templateId);
            if (templateRecord != null) {
                ByteBuffer bareTemplateData = templateRecord.getBuffer().view(TEMPLATE_ID_FIELD_LENGTH);
                flowStoreMetaMap.get(bandPath).addDataRecordCount(flowVersion, options, bareTemplateData, recordCount);
            }
        }
    }

    /**
     * Unlike addDataRecordCount, this needs no cached template and no stream key: the count goes
     * straight to the band's metadata under the flow version.
     */
    public void addFlowRecordCount(FlowVersion flowVersion, BandPath<String, ExporterId> bandPath, int recordCount) {
        if (flowVersion == null) {
            throw new IllegalArgumentException("flowVersion is null");
        }
        if (bandPath == null) {
            throw new IllegalArgumentException("bandPath is null");
        }
        if (recordCount < 0) {
            throw new IllegalArgumentException("recordCount is negative: " + recordCount);
        }
        if (recordCount > 0) {
            flowStoreMetaMap.get(bandPath).addFlowRecordCount(flowVersion, recordCount);
        }
    }

    /**
     * Caches an options record under a key built from its key fields, returning true when the key
     * is new or its bytes differ from the record it replaces.
     */
    public boolean addOptionsRecord(FlowVersion flowVersion, BandPath<String, ExporterId> bandPath, int sourcePort, int destPort, int sourceId, DataRecord optionsRecord) {
        if (flowVersion == null) {
            throw new IllegalArgumentException("flowVersion is null");
        }
        if (bandPath == null) {
            throw new IllegalArgumentException("bandPath is null");
        }
        if (optionsRecord == null) {
            throw new IllegalArgumentException("templateRecord is null");
        }
        if (!flowVersion.isFlexible()) {
            throw new IllegalArgumentException("flow version not supported");
        }
        if (!optionsRecord.isOptionsRecord()) {
            throw new IllegalArgumentException("not an options record");
        }
        // The compact copy is what gets cached and later emitted by createOptionsPackets.
        optionsRecord = optionsRecord.compactCopy();
        Template template = optionsRecord.getTemplate();

        // build a set of options record field indexes to extract as the key for the internal hash map
        Set<Integer> keyFieldIndexes = new HashSet<>(getIndexes(template.getScopeFields()));
        // Example: with scope fields at indexes 0 and 1 and a configured key element found at
        // index 4, keyFieldIndexes is {0, 1, 4}, so two records agreeing on those three fields
        // share one cache slot and the later one wins.
        for (InfoElementId infoElementId : optionsRecordCacheKeyFields) {
            if (template.hasInfoElementId(infoElementId)) {
                keyFieldIndexes.addAll(getIndexes(template.getFields(infoElementId)));
            }
        }

        // extract the key field indexes from the options record
        ByteBuffer keyRecordBuffer;
        try {
            keyRecordBuffer = template.copyFieldsByIndex(optionsRecord.getBuffer(), keyFieldIndexes);
        } catch (InvalidDataException ide) {
            LOGGER.warn(String.format("[%s] failed to extract key fields from options record", instanceName), ide);
            // A record whose key cannot be extracted is not cached, yet the call reports true.
            return true;
        }

        // The cache is found by the record's own template ID; setTemplate empties it when that
        // template differs from the one it last saw, so keys built under an old layout never mix
        // with new ones.
        OptionsRecordCache cache = optionsRecordCacheMap.get(new TemplateSetKey(flowVersion, bandPath, sourcePort, destPort, sourceId)).get(template.getTemplateId());
        cache.setTemplate(template);
        // Also returns true when the cache is full and the record was dropped.
        return cache.put(keyRecordBuffer, optionsRecord);
    }

    /**
     * Maps each field to its position index within the template, the form copyFieldsByIndex takes.
     */
    private List<Integer> getIndexes(Collection<BareTemplate.Field> fields) {
        return fields.stream().map(BareTemplate.Field::getIndex).collect(Collectors.toList());
    }

    /**
     * Returns null when no template is cached for this key, including after expiry or when no
     * parse for it has succeeded.
     */
    public Template getTemplate(FlowVersion flowVersion, BandPath<String, ExporterId> bandPath, int sourcePort, int destPort, int sourceId, int templateId) {
        if (flowVersion == null) {
            throw new IllegalArgumentException("flowVersion is null");
        }
        if (bandPath == null) {
            throw new IllegalArgumentException("bandPath is null");
        }
        if (!flowVersion.isFlexible()) {
            throw new IllegalArgumentException("flow version not supported");
        }
        return templateCache.get(new TemplateKey(flowVersion, bandPath, sourcePort, destPort, sourceId, templateId));
    }

    /**
     * Flow templates are emitted before options templates; each stream gets its own builder
     * carrying its addressing and timeMillis, and one builder may yield several packets.
     */
    public List<RawFlowPacket> createTemplatePackets(long timeMillis) {
        List<RawFlowPacket> packets = new ArrayList<>();
        for (Map<TemplateSetKey, Map<Integer, TemplateRecord>> templateRecordCache : Arrays.asList(flowTemplateRecordCache, optionsTemplateRecordCache)) {
            for (Map.Entry<TemplateSetKey, Map<Integer, TemplateRecord>> entry : templateRecordCache.entrySet()) {
                TemplateSetKey templateSetKey = entry.getKey();
                FlowVersion flowVersion = templateSetKey.flowVersion;
                BandPath<String, ExporterId> bandPath = templateSetKey.bandPath;
                int sourcePort = templateSetKey.sourcePort;
                int destPort = templateSetKey.destPort;
                int sourceId = templateSetKey.sourceId;
                RawPacketBuilder packetBuilder = RawPacketBuilder.create(flowVersion, bandPath, sourcePort, destPort, sourceId, timeMillis);
                for (TemplateRecord templateRecord : entry.getValue().values()) {
                    packetBuilder.add(templateRecord);
                }
                packets.addAll(packetBuilder.getPackets());
            }
        }
        return packets;
    }

    /**
     * One builder per stream collects the options records of all its options templates, so records
     * for different template IDs can end up in the same packets.
     */
    public List<RawFlowPacket> createOptionsPackets(long timeMillis) {
        List<RawFlowPacket> packets = new ArrayList<>();
        for (Map.Entry<TemplateSetKey, Map<Integer, OptionsRecordCache>> entry : optionsRecordCacheMap.entrySet()) {
            TemplateSetKey templateSetKey = entry.getKey();
            FlowVersion flowVersion = templateSetKey.flowVersion;
            BandPath<String, ExporterId> bandPath = templateSetKey.bandPath;
            int sourcePort = templateSetKey.sourcePort;
            int destPort = templateSetKey.destPort;
            int sourceId = templateSetKey.sourceId;
            RawPacketBuilder packetBuilder = RawPacketBuilder.create(flowVersion, bandPath, sourcePort, destPort, sourceId, timeMillis);
            for (OptionsRecordCache optionsRecordCache : entry.getValue().values()) {
                for (DataRecord optionsRecord : optionsRecordCache.values()) {
                    packetBuilder.add(optionsRecord);
                }
            }
            packets.addAll(packetBuilder.getPackets());
        }
        return packets;
    }

    /**
     * Flattens the two-level flow template cache into one map keyed by stream and template ID for
     * inspection.
     */
    public Map<TemplateKey, TemplateRecord> testGetCachedFlowTemplateRecords() {
        Map<TemplateKey, TemplateRecord> map = new HashMap<>();
        for (Map.Entry<TemplateSetKey, Map<Integer, TemplateRecord>> entry : flowTemplateRecordCache.entrySet()) {
            for (Map.Entry<Integer, TemplateRecord> templateEntry : entry.getValue().entrySet()) {
                map.put(new TemplateKey(entry.getKey(), templateEntry.getKey()), templateEntry.getValue());
            }
        }
        return map;
    }

    /**
     * Same flattening, applied to the options template records.
     */
    public Map<TemplateKey, TemplateRecord> testGetCachedOptionsTemplateRecords() {
        Map<TemplateKey, TemplateRecord> map = new HashMap<>();
        for (Map.Entry<TemplateSetKey, Map<Integer, TemplateRecord>> entry : optionsTemplateRecordCache.entrySet()) {
            for (Map.Entry<Integer, TemplateRecord> templateEntry : entry.getValue().entrySet()) {
                map.put(new TemplateKey(entry.getKey(), templateEntry.getKey()), templateEntry.getValue());
            }
        }
        return map;
    }

    /**
     * Reports each non-empty options cache as key buffer to record buffer; empty caches, such as
     * ones just cleared, are left out.
     */
    public Map<TemplateKey, Map<ByteBuffer, ByteBuffer>> testGetCachedOptionsRecords() {
        Map<TemplateKey, Map<ByteBuffer, ByteBuffer>> map = new HashMap<>();
        for (Map.Entry<TemplateSetKey, Map<Integer, OptionsRecordCache>> entry : optionsRecordCacheMap.entrySet()) {
            for (Map.Entry<Integer, OptionsRecordCache> templateEntry : entry.getValue().entrySet()) {
                Map<ByteBuffer, ByteBuffer> optionsMap = templateEntry.getValue().optionsMap();
                if (!optionsMap.isEmpty()) {
                    map.put(new TemplateKey(entry.getKey(), templateEntry.getKey()), optionsMap);
                }
            }
        }
        return map;
    }

    /**
     * Outer map keyed by stream; the supplier gives an empty inner map by template ID on first
     * access.
     */
    private static Map<TemplateSetKey, Map<Integer, TemplateRecord>> createTemplateRecordCache() {
        return new LazyMap<>(() -> new HashMap<>());
    }

    /**
     * An instance method because the supplier builds OptionsRecordCache, an inner class that reads
     * maxOptionsRecordCacheSize and instanceName from this object.
     */
    private Map<TemplateSetKey, Map<Integer, OptionsRecordCache>> createOptionsRecordCacheMap() {
        return new LazyMap<>(() -> new LazyMap<>(() -> new OptionsRecordCache()));
    }

    /**
     * Logs one line per stream, largest total options record count first, each with a bar at most
     * 40 characters wide and the number of template IDs the stream has.
     */
    public void showOptionsRecordCacheHistogram() {
        if (optionsRecordCacheMap == null) {
            throw new IllegalArgumentException("map is null");
        }

        LOGGER.info(String.format("[%s] options record cache size histogram:", instanceName));

        // A local class keeps this sort order private to the method.
        class HistoEntry implements Comparable<HistoEntry> {

            private final TemplateSetKey templateSetKey;
            private final List<Integer> templateIds;
            private final int optionsRecordCount;

            public HistoEntry(TemplateSetKey templateSetKey, List<Integer> templateIds, int optionsRecordCount) {
                if (templateSetKey == null) {
                    throw new IllegalArgumentException("templateSetKey is null");
                }
                if (templateIds == null) {
                    throw new IllegalArgumentException("templateIds is null");
                }
                this.templateSetKey = templateSetKey;
                this.templateIds = templateIds;
                this.optionsRecordCount = optionsRecordCount;
            }

            @Override
            public int compareTo(HistoEntry o) {
                // Arguments are swapped so sorting puts the largest record count first.
                return Integer.compare(o.optionsRecordCount, optionsRecordCount);
            }
        }

        List<HistoEntry> histoEntries = new ArrayList<>();
        int maxEntries = 0;
        for (Map.Entry<TemplateSetKey, Map<Integer, OptionsRecordCache>> entry : optionsRecordCacheMap.entrySet()) {
            TemplateSetKey key = entry.getKey();
            int recordCount = 0;
            List<Integer> templateIds = new ArrayList<>();
            for (Map.Entry<Integer, OptionsRecordCache> templateEntry : entry.getValue().entrySet()) {
                templateIds.add(templateEntry.getKey());
                recordCount += templateEntry.getValue().size();
            }
            Collections.sort(templateIds);
            maxEntries = Math.max(maxEntries, recordCount);
            histoEntries.add(new HistoEntry(key, templateIds, recordCount));
        }

        Collections.sort(histoEntries);
        // Example: if the largest total is 200, maxBarSize is 40 and scale 0.2, so a stream with
        // 55 records gets 11 '#' padded with 29 spaces; if the largest is 10, bars use one
        // character per record. With every count zero, every bar is empty.
        int maxBarSize = Math.min(maxEntries, 40);
        double scale = maxEntries <= 0 ? 1.0 : maxBarSize / (double) maxEntries;
        for (HistoEntry histoEntry : histoEntries) {
            TemplateSetKey key = histoEntry.templateSetKey;
            int recordCount = histoEntry.optionsRecordCount;
            // Truncation keeps barSize within maxBarSize, since no recordCount exceeds maxEntries.
            int barSize = (int) (recordCount * scale);
            String bar = StringUtils.repeat("#", barSize) + StringUtils.repeat(" ", maxBarSize - barSize);
            String info = String.format("%s, %s, sourceId=%d, sourcePort=%d, destPort=%d, templateIds=%s",
                key.flowVersion, key.bandPath, key.sourceId, key.sourcePort, key.destPort, histoEntry.templateIds);
            // Prints the total record count, then how many template IDs the stream has.
            LOGGER.info(String.format("[%s] %s %,7d/%2d  %s", instanceName, bar, recordCount, histoEntry.templateIds.size(), info));
        }
    }

    /**
     * Like showOptionsRecordCacheHistogram but with one line per stream and template ID, also
     * printing the parsed template when it is cached.
     */
    public void showOptionsRecordCacheHistogramByTemplate() {
        if (optionsRecordCacheMap == null) {
            throw new IllegalArgumentException("map is null");
        }

        LOGGER.info(String.format("[%s] options record cache size histogram:", instanceName));

        class HistoEntry implements Comparable<HistoEntry> {

            private final TemplateSetKey templateSetKey;
            private final int templateId;
            private final int optionsRecordCount;

            public HistoEntry(TemplateSetKey templateSetKey, int templateId, int optionsRecordCount) {
                if (templateSetKey == null) {
                    throw new IllegalArgumentException("templateSetKey is null");
                }
                this.templateSetKey = templateSetKey;
                this.templateId = templateId;
                this.optionsRecordCount = optionsRecordCount;
            }

            @Override
            public int compareTo(HistoEntry o) {
                // Descending by record count, as in the other histogram.
                return Integer.compare(o.optionsRecordCount, optionsRecordCount);
            }
        }

        List<HistoEntry> histoEntries = new ArrayList<>();
        int maxEntries = 0;
        for (Map.Entry<TemplateSetKey, Map<Integer, OptionsRecordCache>> entry : optionsRecordCacheMap.entrySet()) {
            TemplateSetKey key = entry.getKey();
            for (Map.Entry<Integer, OptionsRecordCache> templateEntry : entry.getValue().entrySet()) {
                int templateId = templateEntry.getKey();
                int recordCount = templateEntry.getValue().size();
                histoEntries.add(new HistoEntry(key, templateId, recordCount));
                // maxEntries covers every entry, including ones skipped below, so the scale can be
                // set by a template that is never printed.
                maxEntries = Math.max(maxEntries, recordCount);
            }
        }

        Collections.sort(histoEntries);
        int maxBarSize = Math.min(maxEntries, 40);
        double scale = maxEntries <= 0 ? 1.0 : maxBarSize / (double) maxEntries;
        for (HistoEntry histoEntry : histoEntries) {
            TemplateSetKey key = histoEntry.templateSetKey;
            int templateId = histoEntry.templateId;
            Template template = templateCache.get(new TemplateKey(key, templateId));
            // Entries whose cached template is a flow template are skipped; an uncached template
            // is still shown and marked Not found!.
            if (template != null && !template.isOptionsTemplate()) {
                continue;
            }
            int recordCount = histoEntry.optionsRecordCount;
            int barSize = (int) (recordCount * scale);
            String bar = StringUtils.repeat("#", barSize) + StringUtils.repeat(" ", maxBarSize - barSize);
            String info = String.format("%s, %s, sourceId=%d, sourcePort=%d, destPort=%d, templateId=%s, template=%s",
                key.flowVersion, key.bandPath, key.sourceId, key.sourcePort, key.destPort, templateId, template != null ? template : "Not found!");
            LOGGER.info(String.format("[%s] %s %,7d  %s", instanceName, bar, recordCount, info));
        }
    }

    /**
     * Logs the cached template for the key only if it is an options template; a flow template
     * under the same key is reported as not found.
     */
    public void showOptionsTemplate(FlowVersion flowVersion, BandPath<String, ExporterId> bandPath, int sourcePort, int destPort, int sourceId, int templateId) {
        LOGGER.info(String.format("[%s] showing options template for %s, %s, sourceId=%s, sourcePort=%s, destPort=%s, templateId=%s:",
            instanceName, flowVersion, bandPath, sourceId, sourcePort, destPort, templateId));
        Template template = templateCache.get(new TemplateKey(flowVersion, bandPath, sourcePort, destPort, sourceId, templateId));
        if (template != null && !template.isOptionsTemplate()) {
            template = null;
        }
        LOGGER.info(String.format("[%s] %s", instanceName, template != null ? template : "no template found!"));
    }

    /**
     * Identifies one template within a stream; the test accessors return maps keyed by it.
     * Equality covers all six fields.
     */
    public static class TemplateKey {

        private final FlowVersion flowVersion;
        private final BandPath<String, ExporterId> bandPath;
        private final int sourcePort;
        private final int destPort;
        private final int sourceId;
        private final int templateId;

        /**
         * Widens a stream key with a template ID so lookups in templateCache match the keys
         * addTemplateRecord stored.
         */
        public TemplateKey(TemplateSetKey templateSetKey, int templateId) {
            this(templateSetKey.flowVersion, templateSetKey.bandPath, templateSetKey.sourcePort, templateSetKey.destPort, templateSetKey.sourceId, templateId);
        }

        public TemplateKey(FlowVersion flowVersion, BandPath<String, ExporterId> bandPath, int sourcePort, int destPort, int sourceId, int templateId) {
            if (flowVersion == null) {
                throw new IllegalArgumentException("flowVersion is null");
            }
            if (bandPath == null) {
                throw new IllegalArgumentException("bandPath is null");
            }
            this.flowVersion = flowVersion;
            this.bandPath = bandPath;
            this.sourcePort = sourcePort;
            this.destPort = destPort;
            this.sourceId = sourceId;
            this.templateId = templateId;
        }

        /**
         * Keeps only the version and band, dropping ports, source ID and template ID.
         */
        public BandKey getBandKey() {
            return new BandKey(flowVersion, bandPath);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof TemplateKey)) {
                return false;
            }
            TemplateKey tk = (TemplateKey) o;
            return (sourcePort == tk.sourcePort)
                && (destPort == tk.destPort)
                && (sourceId == tk.sourceId)
                && (templateId == tk.templateId)
                && flowVersion.equals(tk.flowVersion)
                && bandPath.equals(tk.bandPath);
        }

        @Override
        public int hashCode() {
            // A 31-multiplier hash over the same fields equals compares, keeping the two
            // consistent; int overflow simply wraps.
            int result = 31 + flowVersion.hashCode();
            result = result * 31 + bandPath.hashCode();
            result = result * 31 + sourcePort;
            result = result * 31 + destPort;
            result = result * 31 + sourceId;
            result = result * 31 + templateId;
            return result;
        }

        @Override
        public String toString() {
            return "TemplateKey[flowVersion=" + flowVersion + ",bandPath=" + bandPath + ",sourcePort=" + sourcePort + ",destPort=" + destPort + ",sourceId=" + sourceId + ",templateId=" + templateId + "]";
        }
    }

    /**
     * Stream key for the outer level of all three two-level caches; the template ID is the inner
     * map's key.
     */
    private static class TemplateSetKey {

        private final FlowVersion flowVersion;
        private final BandPath<String, ExporterId> bandPath;
        private final int sourcePort;
        private final int destPort;
        private final int sourceId;

        public TemplateSetKey(FlowVersion flowVersion, BandPath<String, ExporterId> bandPath, int sourcePort, int destPort, int sourceId) {
            if (flowVersion == null) {
                throw new IllegalArgumentException("flowVersion is null");
            }
            if (bandPath == null) {
                throw new IllegalArgumentException("bandPath is null");
            }
            this.flowVersion = flowVersion;
            this.bandPath = bandPath;
            this.sourcePort = sourcePort;
            this.destPort = destPort;
            this.sourceId = sourceId;
        }

        @Override
        public boolean equals(Object o) {
            // Identity shortcut before comparing fields.
            if (this == o) return true;
            if (!(o instanceof TemplateSetKey)) return false;
            TemplateSetKey tsk = (TemplateSetKey) o;
            return sourceId == tsk.sourceId
                && sourcePort == tsk.sourcePort
                && destPort == tsk.destPort
                && flowVersion.equals(tsk.flowVersion)
                && bandPath.equals(tsk.bandPath);
        }

        @Override
        public int hashCode() {
            // Hashes the same five fields equals compares.
            int result = 31 + flowVersion.hashCode();
            result = result * 31 + bandPath.hashCode();
            result = result * 31 + sourcePort;
            result = result * 31 + destPort;
            result = result * 31 + sourceId;
            return result;
        }

        @Override
        public String toString() {
            return "TemplateSetKey[flowVersion=" + flowVersion + ",bandPath=" + bandPath + ",sourcePort=" + sourcePort + ",destPort=" + destPort + ",sourceId=" + sourceId + "]";
        }
    }

    /**
     * Pairs a flow version with a band; equals and hashCode use both fields.
     */
    private static class BandKey {

        private final FlowVersion flowVersion;
        private final BandPath<String, ExporterId> bandPath;

        public BandKey(FlowVersion flowVersion, BandPath<String, ExporterId> bandPath) {
            if (flowVersion == null) {
                throw new IllegalArgumentException("flowVersion is null");
            }
            if (bandPath == null) {
                throw new IllegalArgumentException("bandPath is null");
            }
            this.flowVersion = flowVersion;
            this.bandPath = bandPath;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof BandKey)) {
                return false;
            }
            BandKey bk = (BandKey) o;
            return flowVersion.equals(bk.flowVersion)
                && bandPath.equals(bk.bandPath);
        }

        @Override
        public int hashCode() {
            int result = 31 + flowVersion.hashCode();
            result = result * 31 + bandPath.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "BandKey[flowVersion=" + flowVersion + ",bandPath=" + bandPath + "]";
        }
    }

    /**
     * Holds the options records of one stream and template ID, keyed by their key-field bytes;
     * non-static so it can read the size limit and instance name of the enclosing cache.
     */
    private class OptionsRecordCache {

        /**
         * The template whose layout the current keys were extracted under; null until the first
         * record or after clear().
         */
        private Template template;
        private final Map<ByteBuffer, DataRecord> cacheMap = new HashMap<>();
        /**
         * Limits the full-cache warning to one log line until clear() resets it; setTemplate
         * leaves it set.
         */
        private boolean loggedCacheFullWarning;

        public void setTemplate(Template template) {
            if (template == null) {
                throw new IllegalArgumentException("template is null");
            }
            // clear the cache map if the template changes
            if (!Objects.equals(this.template, template)) {
                this.template = template;
                cacheMap.clear();
            }
        }

        public Template getTemplate() {
            return template;
        }

        /**
         * Called when an existing options template is redefined: forgets the template, the records
         * and the warning flag.
         */
        public void clear() {
            template = null;
            loggedCacheFullWarning = false;
            cacheMap.clear();
        }

        /**
         * Returns true when the key is new or the stored record's bytes differ from the new one.
         */
        public boolean put(ByteBuffer keyRecordBuffer, DataRecord optionsRecord) {
            if (keyRecordBuffer == null) {
                throw new IllegalArgumentException("keyRecordBuffer is null");
            }
            if (optionsRecord == null) {
                throw new IllegalArgumentException("optionsRecord is null");
            }
            // A key already present may still be replaced when full; only new keys are refused.
            // Example: with limit 2 and keys A and B stored, putting A again updates it, while
            // putting C drops it, logs the warning if not yet logged, and returns true.
            if ((cacheMap.size() >= maxOptionsRecordCacheSize) && !cacheMap.containsKey(keyRecordBuffer)) {
                if (!loggedCacheFullWarning) {
                    loggedCacheFullWarning = true;
                    LOGGER.warn(String.format("[%s] options record cache is full! size = %s", instanceName, cacheMap.size()));
                }
                return true;
            }
            DataRecord oldOptionsRecord = cacheMap.put(keyRecordBuffer, optionsRecord);
            return (oldOptionsRecord == null) || !((Object) oldOptionsRecord.getBuffer()).equals(optionsRecord.getBuffer());
        }

        public int size() {
            return cacheMap.size();
        }

        /**
         * Presents the records as their buffers, under the same key buffers.
         */
        public Map<ByteBuffer, ByteBuffer> optionsMap() {
            return ConvertingMap.makeMap(cacheMap, dataRecord -> dataRecord.getBuffer());
        }

        /**
         * Backed by the live map, so the cache must not change while callers iterate.
         */
        public Collection<DataRecord> values() {
            return cacheMap.values();
        }
    }
}
