/*
 * Adapts an epic storage version handler so the flow store can read and write flow packets through
 * it. Reader and writer creation copies the flow-store settings into an epic store config and
 * installs a customizer, which gives each insert lock its own add-sample hook. The hook decodes
 * each incoming packet, passes flexible packets through a streaming editor that records templates
 * and options records in a per-hook cache, and counts records of fixed packets. When a new segment
 * opens, the hook first replays the cached template and options packets into it. The hook needs
 * segmentOpened before addSample, and segment is cleared again on segmentClosed.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.epic;

import com.melritix.commons.management.JmxContext;
import com.melritix.epic.EpicStoreException;
import com.melritix.epic.Sample;
import com.melritix.epic.impl.common.AddSampleHook;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.epic.impl.common.EpicCustomizer;
import com.melritix.epic.impl.common.EpicStoreConfig;
import com.melritix.epic.impl.common.EpicVersion;
import com.melritix.epic.impl.common.EpicVersionHandler;
import com.melritix.epic.impl.common.EpicVersionReader;
import com.melritix.epic.impl.common.SegmentWriter;
import com.melritix.epic.impl.datahandler.DataManager;
import com.melritix.epic.impl.util.IndexCacheGroup;
import com.melritix.epic.impl.util.MetaIndexCacheGroup;
import com.melritix.epic.impl.util.UnitBandCacheGroup;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.data.flexible.TemplateRecord;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.FixedFlowPacket;
import com.melritix.lanet.server.core.tech.flow.data.FlowPacket;
import com.melritix.lanet.server.core.tech.flow.data.FlowPackets;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.flexible.FlexibleDataSet;
import com.melritix.lanet.server.core.tech.flow.data.flexible.FlexibleFlowPacket;
import com.melritix.lanet.server.core.tech.flow.data.flexible.FlexibleTemplateSet;
import com.melritix.lanet.server.core.tech.flow.data.flexible.StreamingFlexiblePacketEditor;
import com.melritix.lanet.server.core.tech.flow.data.flexible.StreamingFlexiblePacketEditorImpl;
import com.melritix.lanet.server.core.tech.flow.store.FlowMessage;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreConfig;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreVersionHandler;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreVersionReader;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreVersionWriter;
import com.melritix.lanet.server.core.tech.flow.store.impl.epic.data.v2.FlowStoreMetaV2;

import java.io.File;

public class FlowStoreEpicHandler implements FlowStoreVersionHandler {
    /**
     * The version-specific epic handler that version queries, file acceptance and reader/writer
     * creation are all passed to.
     */
    private final EpicVersionHandler epicVersionHandler;
    /**
     * The data manager handed unchanged to every epic reader and writer this handler creates.
     */
    private final DataManager<String, ExporterId, FlowMessage, FlowStoreMeta> dataManager;

    public FlowStoreEpicHandler(EpicVersionHandler epicVersionHandler, DataManager<String, ExporterId, FlowMessage, FlowStoreMeta> dataManager) {
        if (epicVersionHandler == null) {
            throw new IllegalArgumentException("epicVersionHandler is null");
        }
        if (dataManager == null) {
            throw new IllegalArgumentException("dataManager is null");
        }

        this.epicVersionHandler = epicVersionHandler;
        this.dataManager = dataManager;
    }

    @Override
    public EpicVersion getEpicVersion() {
        return epicVersionHandler.getEpicVersion();
    }

    @Override
    public boolean accept(File ref) {
        return epicVersionHandler.accept(ref);
    }

    @Override
    public boolean hasRecoveryFile() {
        return epicVersionHandler.hasRecoveryFile();
    }

    /**
     * Creates an epic reader for the store and wraps it as a flow-store reader, or returns null
     * when the epic handler yields no reader.
     */
    @Override
    public FlowStoreVersionReader createReader(String storeName, FlowStoreConfig config, MetaIndexCacheGroup metaCacheGroup, IndexCacheGroup indexCacheGroup, UnitBandCacheGroup unitBandCacheGroup, JmxContext jmxContext, PacketErrorHandler errorHandler, boolean readOnly) throws FlowStoreException {
        try {
            if (jmxContext != null) {
                // Narrows management registration to a sub-context named after the epic version,
                // so reader beans from different versions do not share a context.
                jmxContext = jmxContext.subContext("Epic " + epicVersionHandler.getEpicVersion().name() + " Reader");
            }

            EpicVersionReader<String, ExporterId, FlowMessage, FlowStoreMeta> reader = epicVersionHandler.createReader(
                    storeName,
                    dataManager,
                    createEpicStoreConfig(config),
                    metaCacheGroup,
                    indexCacheGroup,
                    unitBandCacheGroup,
                    new EpicCustomizerImpl(storeName, config, jmxContext, errorHandler),
                    readOnly
            );

            return reader != null ? new FlowStoreVersionReaderImpl(reader) : null;
        } catch (EpicStoreException ese) {
            // Epic failures surface as FlowStoreException with an empty message, and the epic
            // exception is kept as the cause.
            throw new FlowStoreException("", ese);
        }
    }

    @Override
    public FlowStoreVersionWriter createWriter(String storeName, FlowStoreConfig config, MetaIndexCacheGroup metaCacheGroup, IndexCacheGroup indexCacheGroup, UnitBandCacheGroup unitBandCacheGroup, JmxContext jmxContext, PacketErrorHandler errorHandler) throws FlowStoreException {
        try {
            if (jmxContext != null) {
                jmxContext = jmxContext.subContext("Epic " + epicVersionHandler.getEpicVersion().name() + " Writer");
            }

            // Unlike createReader there is no null check here, so the wrapper's constructor
            // rejects a null epic writer.
            return new FlowStoreVersionWriterImpl(
                    epicVersionHandler.createWriter(
                            storeName,
                            dataManager,
                            createEpicStoreConfig(config),
                            metaCacheGroup,
                            indexCacheGroup,
                            unitBandCacheGroup,
                            new EpicCustomizerImpl(storeName, config, jmxContext, errorHandler)
                    )
            );
        } catch (EpicStoreException ese) {
            throw new FlowStoreException("", ese);
        }
    }

    /**
     * Copies each flow-store limit, cache size and compression setting onto a fresh epic config
     * rooted at the store directory. Settings the flow store names after exporters feed the epic
     * settings named after bands. The result of every setter is reassigned and the final value is
     * returned.
     */
    private static EpicStoreConfig createEpicStoreConfig(FlowStoreConfig config) {
        EpicStoreConfig epicStoreConfig = new EpicStoreConfig(config.getStoreDir());
        epicStoreConfig = epicStoreConfig.setMaxDataFileLength(config.getMaxDataFileLength());
        epicStoreConfig = epicStoreConfig.setMaxDataSegmentLength(config.getMaxDataSegmentLength());
        epicStoreConfig = epicStoreConfig.setSegmentRecoveryLogWriteIntervalMillis(config.getSegmentRecoveryLogWriteIntervalMillis());
        epicStoreConfig = epicStoreConfig.setSegmentRecoveryLogBandSegmentFlushInterval(config.getSegmentRecoveryLogExporterSegmentFlushInterval());
        epicStoreConfig = epicStoreConfig.setMaxSegmentIntervalMillis(config.getMaxSegmentIntervalMillis());
        epicStoreConfig = epicStoreConfig.setMaxConcurrentWriteSegments(config.getMaxConcurrentWriteSegments());
        epicStoreConfig = epicStoreConfig.setMaxConcurrentReadSegments(config.getMaxConcurrentReadSegments());
        epicStoreConfig = epicStoreConfig.setMaxIndexCacheSize(config.getMaxIndexCacheSize());
        epicStoreConfig = epicStoreConfig.setMaxUnitBandCacheSize(config.getMaxUnitExporterCacheSize());
        epicStoreConfig = epicStoreConfig.setMaxBsiIndexCacheSize(config.getMaxEsiIndexCacheSize());
        epicStoreConfig = epicStoreConfig.setCompressSampleTimes(config.isCompressSampleTimes());
        epicStoreConfig = epicStoreConfig.setCompressSampleValueLengths(config.isCompressSampleValueLengths());
        epicStoreConfig = epicStoreConfig.setCompressor(config.getCompressor());
        return epicStoreConfig;
    }


    /**
     * Holds the store name, config, management context and default error handler so that every
     * hook it creates shares them. The management context may be null, while the other three are
     * required.
     */
    private static class EpicCustomizerImpl implements EpicCustomizer<String, ExporterId, FlowMessage, FlowStoreMeta> {
        private final String storeName;
        private final FlowStoreConfig config;
        private final JmxContext jmxContext;
        private final PacketErrorHandler errorHandler;

        public EpicCustomizerImpl(String storeName, FlowStoreConfig config, JmxContext jmxContext, PacketErrorHandler errorHandler) {
            if (storeName == null) {
                throw new IllegalArgumentException("instanceName is null");
            }
            if (config == null) {
                throw new IllegalArgumentException("flowStoreConfig is null");
            }
            if (errorHandler == null) {
                throw new IllegalArgumentException("errorHandler is null");
            }

            this.storeName = storeName;
            this.config = config;
            this.jmxContext = jmxContext;
            this.errorHandler = errorHandler;
        }

        /**
         * Each call builds a new hook with its own segment writer cache, so no cached state is
         * shared between insert locks.
         */
        @Override
        public AddSampleHook<String, ExporterId, FlowMessage, FlowStoreMeta> createAddSampleHook(Object insertLock) {
            return new AddSampleHookImpl(storeName, config, jmxContext, insertLock, errorHandler);
        }
    }

    /**
     * Per-insert-lock hook that sits between the epic writer and its current segment. It decides
     * what is written for each sample and keeps the segment writer cache, which holds templates,
     * options records and record counts, in step with segment boundaries.
     */
    private static class AddSampleHookImpl implements AddSampleHook<String, ExporterId, FlowMessage, FlowStoreMeta> {
        private final String storeName;
        private final SegmentWriterCache segmentWriterCache;
        /**
         * The segment currently open for writing. It is null before the first segmentOpened and
         * after segmentClosed, and addSample rejects samples in that state.
         */
        private SegmentWriter<String, ExporterId, FlowMessage, FlowStoreMeta> segment;
        private final PacketErrorHandler errorHandler;
        /**
         * Inner editor callback that shares this hook's cache and current packet context. It is
         * reused for every flexible packet.
         */
        private final EditorHandlerImpl filterHandler;

        public AddSampleHookImpl(String storeName, FlowStoreConfig config, JmxContext jmxContext, Object insertLock, PacketErrorHandler errorHandler) {
            if (storeName == null) {
                throw new IllegalArgumentException("instanceName is null");
            }
            if (insertLock == null) {
                throw new IllegalArgumentException("insertLock is null");
            }
            if (config == null) {
                throw new IllegalArgumentException("flowStoreConfig is null");
            }
            if (errorHandler == null) {
                throw new IllegalArgumentException("errorHandler is null");
            }

            this.storeName = storeName;
            segmentWriterCache = new SegmentWriterCache(storeName, config);
            this.errorHandler = errorHandler;
            filterHandler = new EditorHandlerImpl(config);

            // Management is optional. When a context is present, a bean over this hook's cache and
            // insert lock is registered under the name SegmentWriterCache.
            if (jmxContext != null) {
                com.melritix.lanet.server.core.tech.flow.store.impl.epic.mgt.SegmentWriterCache cacheMbean = new com.melritix.lanet.server.core.tech.flow.store.impl.epic.mgt.SegmentWriterCache(storeName, segmentWriterCache, insertLock);
                jmxContext.register(cacheMbean, "SegmentWriterCache");
            }
        }

        /**
         * Switches to the new segment before anything is written. The cache is then advanced to
         * the next segment, and the cached template and options packets are rewritten at the
         * segment's start time, so the new segment holds the definitions it needs without waiting
         * for exporters to resend them.
         */
        @Override
        public void segmentOpened(SegmentWriter<String, ExporterId, FlowMessage, FlowStoreMeta> segment) {
            if (segment == null) {
                throw new IllegalArgumentException("segment is null");
            }

            this.segment = segment;
            segmentWriterCache.nextSegment();
            writeCachedPackets(segment.getStartTimeMillis());
        }

        /**
         * Only drops the segment reference. The cache keeps its contents, so they can be replayed
         * when the next segment opens.
         */
        @Override
        public void segmentClosed() {
            segment = null;
        }

        /**
         * Returns false when the packet bytes cannot be interpreted. Returns true without writing
         * anything when the editor removes the whole packet. Otherwise it returns whatever the
         * segment returns for the possibly rewritten sample.
         */
        @Override
        public boolean addSample(Sample<String, ExporterId, FlowMessage> sample, Object context) {
            if (sample == null) {
                throw new IllegalArgumentException("sample is null");
            }
            if (segment == null) {
                throw new IllegalStateException("no open segment");
            }

            // A context that is an ExporterPacketErrorHandler supplies a handler for this sample's
            // band path. Any other context, including null, falls back to the hook's default
            // handler.
            PacketErrorHandler errorHandler = context instanceof ExporterPacketErrorHandler ?
                    ((ExporterPacketErrorHandler) context).getErrorHandler(sample.getBandPath()) : this.errorHandler;
            FlowMessage record = sample.getValue();
            FlowPacket packet;
            try {
                packet = FlowPackets.interpret(record.getPacketData(), errorHandler);
            } catch (InvalidDataException ide) {
                // Packets that fail interpretation are not stored, and the caller sees false.
                return false;
            }

            BandPath<String, ExporterId> exporterId = sample.getBandPath();
            int sourcePort = record.getSourcePort();
            int destPort = record.getDestPort();
            long timeMillis = sample.getTime();

            if (packet instanceof FlexibleFlowPacket) {
                try {
                    // The editor callbacks read the exporter and ports from shared fields, so they
                    // must be set before process runs for this packet.
                    filterHandler.setPacketInfo(exporterId, sourcePort, destPort);
                    StreamingFlexiblePacketEditor packetFilter = new StreamingFlexiblePacketEditorImpl(errorHandler);
                    FlowPacket filteredPacket = packetFilter.process(filterHandler,
                            (FlexibleFlowPacket) packet, exporterId, timeMillis);

                    // A null result means every set was discarded, so nothing is stored, yet the
                    // sample still counts as handled.
                    if (filteredPacket == null) {
                        return true;
                    }

                    // When the editor produced a different packet, the sample is rebuilt with the
                    // same band path, time and ports around the edited buffer, so the stored bytes
                    // match what was kept.
                    if (packet != filteredPacket) {
                        packet = filteredPacket;
                        sample = new Sample<>(sample.getBandPath(), timeMillis, new FlowMessage(sourcePort, destPort, filteredPacket.getBuffer()));
                    }
                } catch (Exception e) {
                    // If editing throws, the error is reported and the sample as it stood at that
                    // point is still stored, with the original packet in the usual case.
                    errorHandler.handleError("packet filter processing failed", e);
                }
            } else {
                // Any packet that is not flexible is cast to a fixed packet, and only its flow
                // count is recorded in the cache.
                int recordCount = ((FixedFlowPacket) packet).getFlowCount();
                segmentWriterCache.addFlowRecordCount(packet.getFlowVersion(), exporterId, recordCount);
            }

            // Every stored sample carries the cache's current metadata for its band path.
            return addSampleImpl(sample, segmentWriterCache.getFlowStoreMeta(exporterId));
        }

        /**
         * Rebuilds packets from the cache at the given time and adds them to the open segment.
         * Template packets go first, then options packets. Their add results are ignored.
         */
        private void writeCachedPackets(long packetTimeMillis) {
            for (RawFlowPacket packet : segmentWriterCache.createTemplatePackets(packetTimeMillis)) {
                addSampleImpl(packet.getSample(), segmentWriterCache.getFlowStoreMeta(packet.getBandPath()));
            }

            for (RawFlowPacket packet : segmentWriterCache.createOptionsPackets(packetTimeMillis)) {
                addSampleImpl(packet.getSample(), segmentWriterCache.getFlowStoreMeta(packet.getBandPath()));
            }
        }

        /**
         * The only place samples reach the segment, so callers must ensure segment is non-null.
         */
        private boolean addSampleImpl(Sample<String, ExporterId, FlowMessage> sample, FlowStoreMetaV2 metaData) {
            return segment.addSample(sample, metaData);
        }


        /**
         * Editor callbacks for one flexible packet at a time. They carry state between calls:
         * packet sets the version and source id, setPacketInfo sets the exporter and ports, and
         * dataSet sets the options template that getTemplate later returns.
         */
        private class EditorHandlerImpl implements StreamingFlexiblePacketEditor.EditorHandler {
            private final boolean suppressDuplicateTemplateRecords;
            private final boolean suppressDuplicateOptionsRecords;
            private BandPath<String, ExporterId> exporterId;
            private int sourcePort;
            private int destPort;
            private FlowVersion flowVersion;
            private int sourceId;
            /**
             * The options template found by the most recent dataSet call, which the editor asks
             * for when it parses that set's records.
             */
            private Template optionsTemplate;

            public EditorHandlerImpl(FlowStoreConfig config) {
                if (config == null) {
                    throw new IllegalArgumentException("flowStoreConfig is null");
                }

                this.suppressDuplicateTemplateRecords = config.isSuppressDuplicateTemplateRecords();
                this.suppressDuplicateOptionsRecords = config.isSuppressDuplicateOptionsRecords();
            }

            public void setPacketInfo(BandPath<String, ExporterId> exporterId, int sourcePort, int destPort) {
                this.exporterId = exporterId;
                this.sourcePort = sourcePort;
                this.destPort = destPort;
            }

            @Override
            public StreamingFlexiblePacketEditor.EditorAction packet(FlexibleFlowPacket packet, BandPath<String, ExporterId> bandPath) {
                // Captures the version and source id that key every later cache lookup for this
                // packet, then descends so its sets are visited.
                flowVersion = packet.getFlowVersion();
                sourceId = packet.getSourceId();
                return StreamingFlexiblePacketEditor.EditorAction.DESCEND_INTO;
            }

            @Override
            public StreamingFlexiblePacketEditor.EditorAction templateSet(FlexibleTemplateSet set) {
                return StreamingFlexiblePacketEditor.EditorAction.DESCEND_INTO;
            }

            @Override
            public StreamingFlexiblePacketEditor.EditorAction templateRecord(TemplateRecord record) {
                // The cache returns false for a template record it already holds. Such duplicates
                // are dropped only when the config enables template suppression, and all other
                // records are kept.
                boolean duplicate = !segmentWriterCache.addTemplateRecord(flowVersion, exporterId, sourcePort, destPort, sourceId, record);
                return duplicate && suppressDuplicateTemplateRecords ?
                        StreamingFlexiblePacketEditor.EditorAction.DISCARD :
                        StreamingFlexiblePacketEditor.EditorAction.RETAIN;
            }

            @Override
            public StreamingFlexiblePacketEditor.EditorAction dataSet(FlexibleDataSet set) {
                int setId = set.getSetId();
                // Looks up the set's template by version, exporter, ports, source id and set id.
                // When the template is found, the set's record count is added to the cache, split
                // into options and flow data.
                Template template = segmentWriterCache.getTemplate(flowVersion, exporterId, sourcePort, destPort, sourceId, setId);
                if (template != null) {
                    boolean isOptions = template.isOptionsTemplate();
                    if (isOptions) {
                        optionsTemplate = template;
                    }
                    segmentWriterCache.addDataRecordCount(flowVersion, exporterId, sourcePort, destPort, sourceId, isOptions, setId, set.getRecordCount(template));
                    // Options sets are descended into so each record can be checked for
                    // duplicates. Flow data sets are kept whole without being visited record by
                    // record.
                    return isOptions ? StreamingFlexiblePacketEditor.EditorAction.DESCEND_INTO : StreamingFlexiblePacketEditor.EditorAction.RETAIN;
                } else {
                    // A set whose template is not in the cache is dropped, because its records
                    // cannot be counted or checked.
                    return StreamingFlexiblePacketEditor.EditorAction.DISCARD;
                }
            }

            @Override
            public Template getTemplate(FlexibleDataSet set) {
                return optionsTemplate;
            }

            @Override
            public StreamingFlexiblePacketEditor.EditorAction dataRecord(DataRecord record) {
                // Data sets are only descended into when their template is an options template, so
                // every record arriving here is registered as an options record. Repeats are
                // dropped only when options suppression is enabled.
                boolean duplicate = !segmentWriterCache.addOptionsRecord(flowVersion, exporterId, sourcePort, destPort, sourceId, record);
                return duplicate && suppressDuplicateOptionsRecords ?
                        StreamingFlexiblePacketEditor.EditorAction.DISCARD :
                        StreamingFlexiblePacketEditor.EditorAction.RETAIN;
            }

            @Override
            public DataRecord getReplacementDataRecord() {
                return null;
            }

            @Override
            public TemplateRecord getReplacementTemplateRecord() {
                return null;
            }
        }
    }
}
