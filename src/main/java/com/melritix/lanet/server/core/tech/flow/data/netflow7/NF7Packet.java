/*
 * Parses a NetFlow version 7 export packet held in an immutable byte buffer and exposes its
 * records through the generic flow-packet interface. A packet is made only through interpret,
 * which checks the version field and that the buffer holds exactly the header plus a whole number
 * of fixed-size records. Every other method relies on that check. Version 7 has one fixed record
 * layout, so template queries always answer with the same static template, and options queries
 * answer empty. Records are read either lazily through getFlowRecords and getSets, or eagerly
 * through processPacket, which pushes them to a processor.
 */
package com.melritix.lanet.server.core.tech.flow.data.netflow7;

import com.melritix.commons.collection.AbstractIterator;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.data.TemplateSource;
import com.melritix.lanet.commons.core.tech.flow.filter.RecordFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.server.core.tech.flow.data.DataSet;
import com.melritix.lanet.server.core.tech.flow.data.FixedFlowPacket;
import com.melritix.lanet.server.core.tech.flow.data.FlowPacketProcessor;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.Set;
import com.melritix.lanet.server.core.tech.flow.data.TemplateSet;
import com.melritix.lanet.server.core.tech.flow.data.flexible.ExporterTemplateCache;
import com.melritix.lanet.server.core.tech.flow.store.StructureType;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.StructureCount;

import java.nio.BufferUnderflowException;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

import net.jcip.annotations.Immutable;

import static com.melritix.commons.util.ValidationUtils.checkNull;
import static com.melritix.lanet.commons.core.tech.flow.store.FlowVersion.NETFLOW_V7;
import static com.melritix.lanet.server.core.tech.flow.data.FlowTemplates.V7_BARE_TEMPLATE;
import static com.melritix.lanet.server.core.tech.flow.data.FlowTemplates.V7_TEMPLATE;
import static com.melritix.lanet.server.core.tech.flow.data.FlowTemplates.V7_TEMPLATE_SOURCE;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;

/**
 * Holds only the wrapped buffer, and every accessor reads it at fixed offsets, so one instance can
 * be shared; nothing is cached between calls.
 */
@Immutable
public final class NF7Packet
        implements FixedFlowPacket {

    /**
     * Byte offsets into the 24-byte header; multi-byte fields are read through the buffer's
     * getters at these positions.
     */
    private static final int FLOW_VERSION_POSITION = 0;
    private static final int FLOW_COUNT_POSITION = 2;
    private static final int SYSTEM_UPTIME_POSITION = 4;
    private static final int UNIX_SECONDS_POSITION = 8;
    private static final int UNIX_NANOSECONDS_POSITION = 12;
    private static final int FLOW_SEQUENCE_POSITION = 16;
    private static final int RESERVED_POSITION = 20;

    private static final int HEADER_SIZE = 24;

    /**
     * No header field is read for this, so every v7 packet reports source id 0.
     */
    private static final int SOURCE_ID = 0;

    private static final int FLOW_TEMPLATE_ID = 0;
    private static final Template FLOW_TEMPLATE = V7_TEMPLATE;
    private static final TemplateSource FLOW_TEMPLATE_SOURCE = V7_TEMPLATE_SOURCE;
    /**
     * Derived from the static template, so the length check, record slicing and record parsing all
     * share one stride.
     */
    private static final int FLOW_RECORD_SIZE = FLOW_TEMPLATE.getRecordLength();

    private final ImmutableByteBuffer buffer;

    private NF7Packet(ImmutableByteBuffer buffer) {

        if (buffer == null)
            throw new IllegalArgumentException("buffer is null");

        this.buffer = buffer;
    }

    /**
     * Construction and validation are kept together so no unchecked packet escapes; a null buffer
     * raises IllegalArgumentException, and bad content raises InvalidDataException.
     */
    public static NF7Packet interpret(ImmutableByteBuffer buffer)
            throws InvalidDataException {

        NF7Packet packet = new NF7Packet(buffer);
        packet.checkValid();
        return packet;
    }

    /**
     * The length must match exactly: with a flow count of 3 and a record length R, the buffer must
     * be 24 + 3R bytes long, and any extra or missing byte is rejected.
     */
    private void checkValid()
            throws InvalidDataException {

        try {
            if (this.buffer.getUnsignedShort(FLOW_VERSION_POSITION) != 7)
                throw new InvalidDataException("not a v7 flow packet");
            if (HEADER_SIZE + getFlowCount() * FLOW_RECORD_SIZE != this.buffer.length())
                throw new InvalidDataException("malformed v7 packet");
        } catch (BufferUnderflowException bue) {
            throw new InvalidDataException("malformed v7 packet");
        }
    }

    @Override
    public ImmutableByteBuffer getBuffer() {

        return this.buffer;
    }

    @Override
    public int getHeaderLength() {

        return HEADER_SIZE;
    }

    @Override
    public int getVersionId() {

        return 7;
    }

    @Override
    public FlowVersion getFlowVersion() {

        return FlowVersion.NETFLOW_V7;
    }

    @Override
    public int getSourceId() {

        return SOURCE_ID;
    }

    /**
     * Read as an unsigned 16-bit value, so it ranges from 0 to 65535; zero means a header-only
     * 24-byte packet with no records.
     */
    @Override
    public int getFlowCount() {

        return this.buffer.getUnsignedShort(FLOW_COUNT_POSITION);
    }

    public long getSystemUptimeMillis() {

        return this.buffer.getUnsignedInt(SYSTEM_UPTIME_POSITION);
    }

    public long getTimeSeconds() {

        return this.buffer.getUnsignedInt(UNIX_SECONDS_POSITION);
    }

    public long getTimeNanoseconds() {

        return this.buffer.getUnsignedInt(UNIX_NANOSECONDS_POSITION);
    }

    /**
     * Sub-millisecond nanoseconds are dropped by integer division: 10 seconds and 2,500,000
     * nanoseconds give 10000 + 2 = 10002 ms.
     */
    public long getTimeMillis() {

        return getTimeSeconds() * 1000 + getTimeNanoseconds() / 1000000;
    }

    /**
     * Read with getInt, a signed 32-bit read, so sequence numbers at or above 2^31 come back
     * negative, unlike the unsigned header reads above.
     */
    public int getFlowSequence() {

        return this.buffer.getInt(FLOW_SEQUENCE_POSITION);
    }

    /**
     * Presents the packet as two sets: a template set that always yields the fixed v7 template,
     * and a data set that yields every record.
     */
    @Override
    public Collection<? extends Set> getSets(PacketErrorHandler packetErrorHandler) {

        checkNull(packetErrorHandler);

        return asList(
                new TemplateSet() {
                    @Override
                    public FlowVersion getFlowVersion() {

                        return NETFLOW_V7;
                    }

                    @Override
                    public boolean isFlowTemplateSet() {

                        return true;
                    }

                    @Override
                    public boolean isOptionsTemplateSet() {

                        return false;
                    }

                    @Override
                    public Collection<Template> getTemplates(int sourceId, PacketErrorHandler packetErrorHandler) {

                        checkNull(packetErrorHandler);

                        return asList(FLOW_TEMPLATE);
                    }

                    @Override
                    public Collection<TemplateSource> getTemplateSources(int sourceId, PacketErrorHandler packetErrorHandler) {

                        checkNull(packetErrorHandler);

                        return asList(FLOW_TEMPLATE_SOURCE);
                    }
                },
                new DataSet() {
                    @Override
                    public FlowVersion getFlowVersion() {

                        return NETFLOW_V7;
                    }

                    @Override
                    public int getTemplateId() {

                        return FLOW_TEMPLATE_ID;
                    }

                    // Delegates to getFlowRecords with no cache, template filter or record filter,
                    // so no record is filtered out here.
                    @Override
                    public Collection<DataRecord> getDataRecords(Template template, BandPath<String, ExporterId> bandPath,
                                                                 long timeMillis, PacketErrorHandler packetErrorHandler) {

                        checkNull(packetErrorHandler);

                        return NF7Packet.this.getFlowRecords(null, null, null, bandPath, timeMillis, packetErrorHandler);
                    }
                }
        );
    }

    @Override
    public Collection<TemplateSource> getFlowTemplateSources(PacketErrorHandler packetErrorHandler) {

        checkNull(packetErrorHandler);

        return asList(FLOW_TEMPLATE_SOURCE);
    }

    @Override
    public Collection<TemplateSource> getOptionsTemplateSources(PacketErrorHandler packetErrorHandler) {

        checkNull(packetErrorHandler);

        return emptyList();
    }

    @Override
    public Collection<Template> getFlowTemplates(TemplateFilter templateFilter, PacketErrorHandler packetErrorHandler) {

        checkNull(packetErrorHandler);

        // The filter is applied to the bare form of the template; a null filter accepts
        // everything.
        if ((templateFilter != null) && !templateFilter.accept(FLOW_TEMPLATE.getBareTemplate()))
            return emptyList();
        return asList(FLOW_TEMPLATE);
    }

    @Override
    public Collection<Template> getOptionsTemplates(TemplateFilter templateFilter, PacketErrorHandler packetErrorHandler) {

        checkNull(packetErrorHandler);

        return emptyList();
    }

    /**
     * Registers the fixed template in the exporter's cache under id 0 on each call; the template
     * is built in, so the packet itself carries no template to parse.
     */
    @Override
    public void processFlowTemplates(ExporterTemplateCache templateCache, TemplateFilter templateFilter,
                                     PacketErrorHandler packetErrorHandler) {

        checkNull(packetErrorHandler);

        templateCache.updateTemplate(FlowVersion.NETFLOW_V7, FLOW_TEMPLATE_ID, FLOW_TEMPLATE_SOURCE, templateFilter);
    }

    /**
     * Only the null check runs, because a v7 packet carries no options templates.
     */
    @Override
    public void processOptionsTemplates(ExporterTemplateCache templateCache, TemplateFilter templateFilter,
                                        PacketErrorHandler packetErrorHandler) {

        checkNull(packetErrorHandler);
    }

    /**
     * Returns a lazy view: nothing is parsed until it is iterated, and each new iterator parses
     * again from the first record, so errors are reported to the handler once per pass.
     */
    @Override
    public Collection<DataRecord> getFlowRecords(ExporterTemplateCache templateCache, TemplateFilter templateFilter,
                                                 RecordFilter recordFilter, BandPath<String, ExporterId> bandPath,
                                                 long timeMillis, PacketErrorHandler packetErrorHandler) {

        checkNull(packetErrorHandler);

        if ((templateFilter != null) && !templateFilter.accept(FLOW_TEMPLATE.getBareTemplate()))
            return emptyList();

        // Uptime is read once per call and passed to every record, presumably as the reference
        // point for its relative timestamps.
        final long systemUptimeMillis = getSystemUptimeMillis();

        return new AbstractCollection<>() {
            @Override
            public Iterator<DataRecord> iterator() {

                return new AbstractIterator<DataRecord>() {
                    // Starts just after the header; because interpret checked the length, stepping
                    // by FLOW_RECORD_SIZE lands exactly on the buffer length, which the != test
                    // below relies on.
                    private int position = HEADER_SIZE;

                    @Override
                    protected ImmutableSingleton<DataRecord> fetchNext() {

                        // The loop continues past records that fail to parse or are rejected by
                        // the record filter, so one call may consume several records before it
                        // returns one.
                        while (this.position != NF7Packet.this.buffer.length()) {
                            try {
                                ImmutableByteBuffer recordBuffer = NF7Packet.this.buffer.view(this.position, FLOW_RECORD_SIZE);
                                // Advanced before parsing, so an InvalidDataException still moves
                                // past the bad record instead of retrying it.
                                this.position += FLOW_RECORD_SIZE;
                                DataRecord flowRecord = DataRecord.interpret(FLOW_TEMPLATE, recordBuffer, bandPath, timeMillis,
                                        systemUptimeMillis);
                                if ((recordFilter == null) || recordFilter.accept(flowRecord))
                                    return ImmutableSingleton.makeSingleton(flowRecord);
                            } catch (BufferUnderflowException bue) {
                                packetErrorHandler.handleError("unexpected end of flow packet");
                                // Jumping to the end makes every later call stop at once instead
                                // of reading past the truncated data.
                                this.position = NF7Packet.this.buffer.length();
                                return null;
                            } catch (InvalidDataException ide) {
                                packetErrorHandler.handleError("invalid flow record data");
                            }
                        }
                        return null;
                    }
                };
            }

            // Counts by walking a fresh iterator, so each call parses every record, applies the
            // record filter and repeats any error reports.
            @Override
            public int size() {

                return CollectionUtils.count(iterator());
            }
        };
    }

    @Override
    public Collection<DataRecord> getOptionsRecords(ExporterTemplateCache templateCache, TemplateFilter templateFilter,
                                                    RecordFilter recordFilter, BandPath<String, ExporterId> bandPath,
                                                    long timeMillis, PacketErrorHandler packetErrorHandler) {

        checkNull(packetErrorHandler);

        return emptyList();
    }

    /**
     * Eager counterpart of getFlowRecords that pushes results to a processor; the processor gets
     * the template once, before any record, and nothing at all when flow records aren't requested
     * or the template filter rejects the template.
     */
    @Override
    public void processPacket(FlowPacketProcessor processor, java.util.Set<StructureType> structureTypes,
                              ExporterTemplateCache templateCache, TemplateFilter templateFilter, RecordFilter recordFilter,
                              BandPath<String, ExporterId> bandPath, long timeMillis, PacketErrorHandler packetErrorHandler) {

        if (processor == null)
            throw new IllegalArgumentException("processor is null");
        if (structureTypes == null)
            throw new IllegalArgumentException("structureTypes is null");
        if (templateCache == null)
            throw new IllegalArgumentException("templateCache is null");
        if (bandPath == null)
            throw new IllegalArgumentException("bandPath is null");
        if (packetErrorHandler == null)
            throw new IllegalArgumentException("packetErrorHandler is null");

        if (!structureTypes.contains(StructureType.FLOW_RECORD))
            return;
        if ((templateFilter != null) && !templateFilter.accept(FLOW_TEMPLATE.getBareTemplate()))
            return;

        long systemUptimeMillis = getSystemUptimeMillis();

        processor.processTemplate(FLOW_TEMPLATE);
        // Unlike the lazy iterator, this loop has no underflow handling; it relies on the length
        // check in interpret so that each view fits inside the buffer.
        for (int position = HEADER_SIZE; position < this.buffer.length(); position += FLOW_RECORD_SIZE) {
            ImmutableByteBuffer recordBuffer = this.buffer.view(position, FLOW_RECORD_SIZE);
            DataRecord flowRecord;
            try {
                flowRecord = DataRecord.interpret(FLOW_TEMPLATE, recordBuffer, bandPath, timeMillis, systemUptimeMillis);
            } catch (InvalidDataException ide) {
                packetErrorHandler.handleError("invalid flow record data");
                // A record that fails to parse is reported and skipped, and the remaining records
                // are still processed.
                continue;
            }
            if ((recordFilter == null) || recordFilter.accept(flowRecord))
                processor.processDataRecord(flowRecord);
        }
    }

    /**
     * Updates the cache with the fixed template before testing, so the cache is updated even when
     * the packet turns out not to match.
     */
    @Override
    public boolean matches(TemplateFilter templateFilter, ExporterTemplateCache templateCache,
                           PacketErrorHandler packetErrorHandler) {

        if (templateFilter == null)
            throw new IllegalArgumentException("templateFilter is null");
        if (templateCache == null)
            throw new IllegalArgumentException("templateCache is null");
        if (packetErrorHandler == null)
            throw new IllegalArgumentException("packetErrorHandler is null");

        templateCache.updateTemplate(FlowVersion.NETFLOW_V7, 0, FLOW_TEMPLATE_SOURCE, templateFilter);
        return templateFilter.accept(V7_BARE_TEMPLATE);
    }

    /**
     * Uses the header's flow count rather than counting parsed records, so records that fail to
     * parse are still included; the other three counts are zero.
     */
    @Override
    public StructureCount getStructureCount(ExporterTemplateCache templateCache, ExporterId exporterId,
                                            PacketErrorHandler packetErrorHandler) {

        checkNull(packetErrorHandler);

        return new StructureCount(0, getFlowCount(), 0, 0);
    }

    /**
     * Two packets are equal exactly when their buffers compare equal, and hashCode uses the buffer
     * too, which keeps the two consistent.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o)
            return true;

        if (!(o instanceof NF7Packet p))
            return false;

        return this.buffer.equals(p.buffer);
    }

    @Override
    public int hashCode() {

        return this.buffer.hashCode();
    }
}
