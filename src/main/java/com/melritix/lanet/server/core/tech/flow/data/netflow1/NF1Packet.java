/*
 * Reads a NetFlow version 1 export packet straight from its byte buffer: a fixed 16-byte header
 * followed by back-to-back records that all share one built-in template. interpret checks the
 * version and the exact length once, and every later accessor reads fields from the buffer on
 * demand. Records reach callers three ways: lazily through the collection from getFlowRecords
 * (which the data set from getSets also uses), eagerly pushed into a processor by processPacket,
 * or counted from the header by getStructureCount. Because the template is fixed, the
 * template-cache methods only register that one template, and the options-template methods return
 * empty collections or do nothing.
 */
package com.melritix.lanet.server.core.tech.flow.data.netflow1;

import com.melritix.commons.collection.AbstractIterator;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.util.ValidationUtils;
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
import com.melritix.lanet.server.core.tech.flow.data.FlowTemplates;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.Set;
import com.melritix.lanet.server.core.tech.flow.data.TemplateSet;
import com.melritix.lanet.server.core.tech.flow.data.flexible.ExporterTemplateCache;
import com.melritix.lanet.server.core.tech.flow.store.StructureType;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.StructureCount;

import java.nio.BufferUnderflowException;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import net.jcip.annotations.Immutable;

@Immutable
public final class NF1Packet implements FixedFlowPacket {

    /**
     * Byte offsets of the header fields; the header ends at HEADER_SIZE, where the first record
     * starts.
     */
    private static final int FLOW_VERSION_POSITION = 0;
    private static final int FLOW_COUNT_POSITION = 2;
    private static final int SYSTEM_UPTIME_POSITION = 4;
    private static final int UNIX_SECONDS_POSITION = 8;
    private static final int UNIX_NANOSECONDS_POSITION = 12;

    private static final int HEADER_SIZE = 16;

    /**
     * The v1 header has no source id field, so a fixed zero is reported.
     */
    private static final int SOURCE_ID = 0;

    /**
     * Key under which the built-in template is registered in the exporter template cache; the data
     * set from getSets reports this id too.
     */
    private static final int FLOW_TEMPLATE_ID = 0;
    private static final Template FLOW_TEMPLATE = FlowTemplates.V1_TEMPLATE;
    private static final TemplateSource FLOW_TEMPLATE_SOURCE = FlowTemplates.V1_TEMPLATE_SOURCE;
    /**
     * Every record occupies exactly this many bytes, which both the length check and the record
     * walks depend on.
     */
    private static final int FLOW_RECORD_SIZE = FLOW_TEMPLATE.getRecordLength();

    private final ImmutableByteBuffer buffer;

    /**
     * Private, so every instance has to come through interpret and its validation.
     */
    private NF1Packet(ImmutableByteBuffer buffer) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }

        this.buffer = buffer;
    }

    /**
     * The only way to build a packet, so every instance has passed checkValid; when validation
     * fails, no packet is returned.
     */
    public static NF1Packet interpret(ImmutableByteBuffer buffer) throws InvalidDataException {
        NF1Packet packet = new NF1Packet(buffer);
        packet.checkValid();
        return packet;
    }

    /**
     * Rejects anything but version 1 and requires the length to be exactly the header plus count
     * times record size. For a count of 3, the buffer must hold 16 + 3 * FLOW_RECORD_SIZE bytes,
     * so trailing bytes and missing bytes both fail. An underflow while reading these header
     * fields is turned into InvalidDataException.
     */
    private void checkValid() throws InvalidDataException {
        try {
            if (buffer.getUnsignedShort(FLOW_VERSION_POSITION) != 1) {
                throw new InvalidDataException("not a v1 flow packet");
            }

            if (HEADER_SIZE + getFlowCount() * FLOW_RECORD_SIZE != buffer.length()) {
                throw new InvalidDataException(String.format("malformed v1 packet: %s + %s * %s != %s", HEADER_SIZE, getFlowCount(), FLOW_RECORD_SIZE, buffer.length()));
            }
        } catch (BufferUnderflowException bue) {
            throw new InvalidDataException("malformed v1 packet");
        }
    }

    public ImmutableByteBuffer getBuffer() {
        return buffer;
    }

    public int getHeaderLength() {
        return HEADER_SIZE;
    }

    public int getVersionId() {
        return 1;
    }

    public FlowVersion getFlowVersion() {
        return FlowVersion.NETFLOW_V1;
    }

    public int getSourceId() {
        return SOURCE_ID;
    }

    public int getFlowCount() {
        return buffer.getUnsignedShort(FLOW_COUNT_POSITION);
    }

    /**
     * Read as unsigned 32 bits into a long, so values above Integer.MAX_VALUE stay positive.
     */
    public long getSystemUptimeMillis() {
        return buffer.getUnsignedInt(SYSTEM_UPTIME_POSITION);
    }

    public long getTimeSeconds() {
        return buffer.getUnsignedInt(UNIX_SECONDS_POSITION);
    }

    public long getTimeNanoseconds() {
        return buffer.getUnsignedInt(UNIX_NANOSECONDS_POSITION);
    }

    /**
     * Combines the two header time fields and truncates anything below a millisecond: 10 seconds
     * and 2,500,000 nanoseconds give 10 * 1000 + 2 = 10002.
     */
    public long getTimeMillis() {
        return getTimeSeconds() * 1000 + getTimeNanoseconds() / 1000000;
    }

    /**
     * Presents the packet as two synthetic sets: a template set holding the built-in template, and
     * a data set whose records come from getFlowRecords. The list is built fresh on each call.
     */
    public Collection<? extends Set> getSets(PacketErrorHandler errorHandler) {
        ValidationUtils.checkNull(errorHandler);

        return Arrays.asList(new Set[] {
            new TemplateSet() {

                @Override
                public FlowVersion getFlowVersion() {
                    return FlowVersion.NETFLOW_V1;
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
                public Collection<Template> getTemplates(int sourceId, PacketErrorHandler errorHandler) {
                    ValidationUtils.checkNull(errorHandler);

                    return Arrays.asList(new Template[] {
                        FLOW_TEMPLATE
                    });
                }

                @Override
                public Collection<TemplateSource> getTemplateSources(int sourceId, PacketErrorHandler errorHandler) {
                    ValidationUtils.checkNull(errorHandler);

                    return Arrays.asList(new TemplateSource[] {
                        FLOW_TEMPLATE_SOURCE
                    });
                }

            },
            new DataSet() {

                public FlowVersion getFlowVersion() {
                    return FlowVersion.NETFLOW_V1;
                }

                public int getTemplateId() {
                    return FLOW_TEMPLATE_ID;
                }

                // The template argument is ignored, and no cache, template filter or record filter
                // is passed on, so every record that parses is returned.
                public Collection<DataRecord> getDataRecords(Template template, BandPath<String, ExporterId> path, long capturedTimeMillis, PacketErrorHandler errorHandler) {
                    ValidationUtils.checkNull(errorHandler);

                    return NF1Packet.this.getFlowRecords(null, null, null, path, capturedTimeMillis, errorHandler);
                }

            }
        });
    }

    public Collection<TemplateSource> getFlowTemplateSources(PacketErrorHandler errorHandler) {
        ValidationUtils.checkNull(errorHandler);

        return Arrays.asList(new TemplateSource[] {
            FLOW_TEMPLATE_SOURCE
        });
    }

    public Collection<TemplateSource> getOptionsTemplateSources(PacketErrorHandler errorHandler) {
        ValidationUtils.checkNull(errorHandler);

        return Collections.emptyList();
    }

    /**
     * The filter sees the bare form of the built-in template; a null filter lets it through.
     */
    public Collection<Template> getFlowTemplates(TemplateFilter templateFilter, PacketErrorHandler errorHandler) {
        ValidationUtils.checkNull(errorHandler);

        if (templateFilter != null && !templateFilter.accept(FLOW_TEMPLATE.getBareTemplate())) {
            return Collections.emptyList();
        }

        return Arrays.asList(new Template[] {
            FLOW_TEMPLATE
        });
    }

    public Collection<Template> getOptionsTemplates(TemplateFilter templateFilter, PacketErrorHandler errorHandler) {
        ValidationUtils.checkNull(errorHandler);

        return Collections.emptyList();
    }

    /**
     * Only registers the built-in template under its fixed id; the packet's bytes are not read.
     */
    public void processFlowTemplates(ExporterTemplateCache templateCache, TemplateFilter templateFilter, PacketErrorHandler errorHandler) {
        ValidationUtils.checkNull(errorHandler);

        templateCache.updateTemplate(FlowVersion.NETFLOW_V1, FLOW_TEMPLATE_ID, FLOW_TEMPLATE_SOURCE, templateFilter);
    }

    public void processOptionsTemplates(ExporterTemplateCache templateCache, TemplateFilter templateFilter, PacketErrorHandler errorHandler) {
        ValidationUtils.checkNull(errorHandler);

        // do nothing
    }

    /**
     * Returns a lazy view rather than a list: records are parsed each time an iterator walks the
     * buffer, and nothing is cached between passes.
     */
    public Collection<DataRecord> getFlowRecords(ExporterTemplateCache templateCache, TemplateFilter templateFilter, RecordFilter recordFilter, BandPath<String, ExporterId> path, long capturedTimeMillis, PacketErrorHandler errorHandler) {
        ValidationUtils.checkNull(errorHandler);

        if (templateFilter != null && !templateFilter.accept(FLOW_TEMPLATE.getBareTemplate())) {
            return Collections.emptyList();
        }

        // Read once here and captured, so every record is interpreted against the same header
        // uptime.
        final long systemUptimeMillis = getSystemUptimeMillis();

        return new AbstractCollection<DataRecord>() {

            public Iterator<DataRecord> iterator() {
                return new AbstractIterator<DataRecord>() {

                    // Starts just past the header. Because checkValid fixed the length to whole
                    // records, stepping by FLOW_RECORD_SIZE lands exactly on buffer.length(),
                    // which the != test in the loop depends on.
                    private int position = HEADER_SIZE;

                    protected ImmutableSingleton<DataRecord> fetchNext() {
                        while (position != buffer.length()) {
                            try {
                                ImmutableByteBuffer flowRecordBuffer = buffer.view(position, FLOW_RECORD_SIZE);
                                // Advancing before interpreting means a record that fails to parse
                                // or is filtered out is skipped, and the loop moves on instead of
                                // retrying the same bytes.
                                position += FLOW_RECORD_SIZE;

                                DataRecord flowRecord = DataRecord.interpret(FLOW_TEMPLATE, flowRecordBuffer, path, capturedTimeMillis, systemUptimeMillis);
                                if (recordFilter != null && !recordFilter.accept(flowRecord)) {
                                    continue;
                                }

                                return ImmutableSingleton.makeSingleton(flowRecord);
                            } catch (BufferUnderflowException bue) {
                                errorHandler.handleError("unexpected end of flow packet");
                                // Jumping to the end makes later calls return null at once instead
                                // of repeating the same short read.
                                position = buffer.length();
                                return null;
                            } catch (InvalidDataException ide) {
                                // A bad record is reported and the loop continues with the next
                                // one.
                                errorHandler.handleError("invalid flow record data");
                            }
                        }
                        return null;
                    }

                };
            }

            // Counts by running a full iteration, so size matches what iteration yields after
            // filtering but costs a complete parse on each call.
            public int size() {
                return CollectionUtils.count(iterator());
            }

        };
    }

    public Collection<DataRecord> getOptionsRecords(ExporterTemplateCache templateCache, TemplateFilter templateFilter, RecordFilter recordFilter, BandPath<String, ExporterId> path, long capturedTimeMillis, PacketErrorHandler errorHandler) {
        ValidationUtils.checkNull(errorHandler);

        return Collections.emptyList();
    }

    /**
     * Unlike getFlowRecords, this pushes results eagerly: the template is handed to the processor
     * first, then each accepted record in buffer order. Nothing happens unless FLOW_RECORD is
     * among the requested types and the template filter, when given, accepts the bare template.
     */
    public void processPacket(FlowPacketProcessor processor, java.util.Set<StructureType> types, ExporterTemplateCache templateCache, TemplateFilter templateFilter, RecordFilter recordFilter, BandPath<String, ExporterId> path, long capturedTimeMillis, PacketErrorHandler errorHandler) {
        if (processor == null) {
            throw new IllegalArgumentException("processor is null");
        }

        if (types == null) {
            throw new IllegalArgumentException("structureTypes is null");
        }

        if (templateCache == null) {
            throw new IllegalArgumentException("templateCache is null");
        }

        if (path == null) {
            throw new IllegalArgumentException("bandPath is null");
        }

        if (errorHandler == null) {
            throw new IllegalArgumentException("packetErrorHandler is null");
        }

        if (types.contains(StructureType.FLOW_RECORD) && (templateFilter == null || templateFilter.accept(FLOW_TEMPLATE.getBareTemplate()))) {
            final long systemUptimeMillis = getSystemUptimeMillis();

            processor.processTemplate(FLOW_TEMPLATE);

            // Record boundaries come from stepping by FLOW_RECORD_SIZE over a length that
            // checkValid already tied to the header's flow count.
            for (int position = HEADER_SIZE; position < buffer.length(); position += FLOW_RECORD_SIZE) {
                ImmutableByteBuffer flowRecordBuffer = buffer.view(position, FLOW_RECORD_SIZE);

                DataRecord flowRecord;
                try {
                    flowRecord = DataRecord.interpret(FLOW_TEMPLATE, flowRecordBuffer, path, capturedTimeMillis, systemUptimeMillis);
                } catch (InvalidDataException ide) {
                    errorHandler.handleError("invalid flow record data");
                    continue;
                }

                if (recordFilter == null || recordFilter.accept(flowRecord)) {
                    processor.processDataRecord(flowRecord);
                }
            }
        }
    }

    /**
     * Registers the built-in template in the cache even when the filter then rejects it; the
     * return value is only the filter's verdict on the v1 bare template.
     */
    public boolean matches(TemplateFilter templateFilter, ExporterTemplateCache templateCache, PacketErrorHandler errorHandler) {
        if (templateFilter == null) {
            throw new IllegalArgumentException("templateFilter is null");
        }

        if (templateCache == null) {
            throw new IllegalArgumentException("templateCache is null");
        }

        if (errorHandler == null) {
            throw new IllegalArgumentException("packetErrorHandler is null");
        }

        templateCache.updateTemplate(FlowVersion.NETFLOW_V1, FLOW_TEMPLATE_ID, FLOW_TEMPLATE_SOURCE, templateFilter);
        return templateFilter.accept(FlowTemplates.V1_BARE_TEMPLATE);
    }

    public StructureCount getStructureCount(ExporterTemplateCache templateCache, ExporterId exporterId, PacketErrorHandler errorHandler) {
        ValidationUtils.checkNull(errorHandler);

        // Takes the record count from the header without parsing any records, so filters and
        // unparseable records do not lower it.
        return new StructureCount(0, getFlowCount(), 0, 0);
    }

    /**
     * Equality and hashCode both delegate to the buffer, which keeps them consistent: two packets
     * are equal exactly when their buffers are.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof NF1Packet)) {
            return false;
        }

        NF1Packet p = (NF1Packet) o;
        return buffer.equals(p.buffer);
    }

    @Override
    public int hashCode() {
        return buffer.hashCode();
    }

}
