/*
 * Turns a batch of raw flow packets into one flat list of data records. Each packet is interpreted
 * and then processed against its exporter's template cache, using a collector that keeps only data
 * records. The template cache persists across calls, so templates seen in earlier batches can
 * decode records in later ones; because of this shared state, an instance must not be used by more
 * than one thread at a time. A packet that throws is logged and skipped, so the rest of the batch
 * is still returned.
 */
package com.melritix.lanet.server.core.tech.flow.processor;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.data.flexible.TemplateRecord;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.FlowPacket;
import com.melritix.lanet.server.core.tech.flow.data.FlowPacketProcessor;
import com.melritix.lanet.server.core.tech.flow.data.FlowPackets;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.flexible.ExporterTemplateCache;
import com.melritix.lanet.server.core.tech.flow.data.flexible.TemplateCache;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;
import com.melritix.lanet.server.core.tech.flow.store.StructureType;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@NotThreadSafe
public final class DataRecordExtractor implements Function<List<RawFlowPacket>, List<DataRecord>>
{
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Default structure types: plain flow records and the template records used to decode them.
     */
    private static final Set<StructureType> FLOW_PACKET_PROCESSED_STRUCTURES = EnumSet.of(StructureType.FLOW_RECORD,
            StructureType.FLOW_TEMPLATE_RECORD);

    /**
     * Used only as a capacity hint, so 10 packets preallocate room for 120 records.
     */
    private static final int ESTIMATED_RECORDS_PER_PACKET = 12;

    private final ExporterPacketErrorHandler errorHandler;
    /** template cache used to process templated records. note: this is not thread safe */
    private final TemplateCache templateCache = new TemplateCache();
    private final Set<StructureType> structureTypes;
    private final TemplateFilter templateFilter;

    public DataRecordExtractor(final ExporterPacketErrorHandler errorHandler)
    {
        // Uses the default structure types and no template filter.
        this(errorHandler, FLOW_PACKET_PROCESSED_STRUCTURES, null);
    }

    /**
     * @param errorHandler provides the error handler for each exporter
     * @param structureTypes structure types to process. must not be empty
     * @param templateFilter template filter to only match on certain templates. may be null
     */
    public DataRecordExtractor(final ExporterPacketErrorHandler errorHandler, final Set<StructureType> structureTypes, final TemplateFilter templateFilter)
    {
        ValidationUtils.checkNull(errorHandler);
        ValidationUtils.checkEmptyCollection(structureTypes);
        this.errorHandler = errorHandler;
        // Copies the set so that later changes to the caller's set do not affect processing.
        this.structureTypes = EnumSet.copyOf(structureTypes);
        this.templateFilter = templateFilter;
    }

    @Override
    public List<DataRecord> apply(final List<RawFlowPacket> packets)
    {
        ValidationUtils.checkNull(packets);

        // Returns before any packet reaches the template cache.
        if (packets.isEmpty())
        {
            return CollectionUtils.emptyImmutableList();
        }

        final ImmutableListBuilder<DataRecord> records = new ImmutableListBuilder<>(packets.size() * ESTIMATED_RECORDS_PER_PACKET);

        // Collects only data records; the template callbacks do nothing because processPacket is
        // given the exporter cache directly.
        FlowPacketProcessor processor = new FlowPacketProcessor()
        {
            @Override
            public void processDataRecord(DataRecord dataRecord)
            {
                records.add(dataRecord);
            }

            @Override
            public void processTemplateRecord(TemplateRecord templateRecord)
            {
                // no-op: templates are cached as encountered
            }

            @Override
            public void processTemplate(Template template)
            {
              // no-op: templates are cached as encountered
            }
        };

        for (RawFlowPacket packet : packets)
        {
            final BandPath<String, ExporterId> bandPath = packet.getBandPath();
            // The error handler is chosen per band path, so each exporter's errors go to its own
            // handler.
            final PacketErrorHandler packetErrorHandler = this.errorHandler.getErrorHandler(bandPath);

            try
            {
                FlowPacket flowPacket = FlowPackets.interpret(packet.getPacketData(), packetErrorHandler);

                final int sourcePort = packet.getSourcePort();
                final int destPort = packet.getDestPort();
                // The cache key includes the source and destination ports as well as the band
                // path, so the same band path on different ports has separate templates.
                final ExporterTemplateCache exporterCache = templateCache.getExporterTemplateCache(packet.getBandPath(), sourcePort, destPort);

                // Only structure types in this.structureTypes are processed, and when a template
                // filter is set, only templates that match it.
                flowPacket.processPacket(processor, this.structureTypes, exporterCache, this.templateFilter, null, bandPath, packet.getTimeMillis(), packetErrorHandler);
            }
            catch (Exception e)
            {
                // Records already added from this packet before the exception stay in the result.
                LOGGER.error("error processing packet for " + bandPath, e);
            }
        }

        // Records appear in packet order and, within each packet, in the order processPacket
        // reports them.
        return records.freeze();
    }
}
