/*
 * Interprets a byte buffer as a NetFlow v9 export packet: a 20-byte header followed by a run of
 * length-prefixed sets, which are cut into views and handed to NF9Sets for interpretation.
 * interpret checks the size and version once; after that every accessor reads its field straight
 * from the buffer, and each returned collection is lazy and walks the sets again each time it is
 * iterated or sized. Template sets feed an ExporterTemplateCache keyed by flow version and source
 * id. Data sets are decoded with whatever template the cache holds for their set id, so template
 * sets earlier in a packet can serve data sets later in it. Malformed sets and templates are
 * reported to a PacketErrorHandler and skipped, so one bad part does not fail the whole packet.
 */
package com.melritix.lanet.server.core.tech.flow.data.netflow9;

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
import com.melritix.lanet.commons.core.tech.flow.data.flexible.TemplateRecord;
import com.melritix.lanet.commons.core.tech.flow.data.flexible.TemplateRecordTemplateSource;
import com.melritix.lanet.commons.core.tech.flow.filter.RecordFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.server.core.tech.flow.data.FlowPacketProcessor;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.flexible.ExporterTemplateCache;
import com.melritix.lanet.server.core.tech.flow.data.flexible.FlexibleDataSet;
import com.melritix.lanet.server.core.tech.flow.data.flexible.FlexibleFlowPacket;
import com.melritix.lanet.server.core.tech.flow.data.flexible.FlexibleSet;
import com.melritix.lanet.server.core.tech.flow.data.flexible.FlexibleTemplateSet;
import com.melritix.lanet.server.core.tech.flow.store.StructureType;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.StructureCount;

import java.nio.BufferUnderflowException;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Holds only the final buffer reference; every getter reads from it on demand, and no method
 * writes back into the packet.
 */
@Immutable
public final class NF9Packet
        implements FlexibleFlowPacket {

    /**
     * Byte offsets into the header: the version is a 2-byte field at 0 and the record count a
     * 2-byte field at 2; uptime, Unix seconds, sequence and source id are 4 bytes each at 4, 8, 12
     * and 16, which together end at HEADER_SIZE 20.
     */
    public static final int FLOW_VERSION_POSITION = 0;
    public static final int RECORD_COUNT_POSITION = 2;
    public static final int SYSTEM_UPTIME_POSITION = 4;
    public static final int UNIX_SECONDS_POSITION = 8;
    public static final int PACKAGE_SEQUENCE_POSITION = 12;
    /**
     * Specifies the start position of the field uniquely identifying the exporter.
     */
    public static final int SOURCE_ID_POSITION = 16;
    /**
     * Sets start right after the header, and the getSets cursor begins here.
     */
    public static final int HEADER_SIZE = 20;

    /**
     * Specifies the offset from the start of a set of the field specifying the length of the set.
     */
    private static final int SET_LENGTH_OFFSET = 2;
    /**
     * A set needs at least its 4-byte header, because the length is a 2-byte field at
     * SET_LENGTH_OFFSET 2; anything shorter cannot even hold its own length.
     */
    private static final int MINIMUM_SET_SIZE = 4;
    /**
     * Specifies the minimum size of a netflow v9 packet:<ul>
     * <li>packet header</li>
     * <li>template set header with zero records</li>
     * </ul>
     */
    private static final int MINIMUM_PACKET_SIZE = 24;

    /**
     * Whole packet bytes; every position constant above is relative to its start, and each set is
     * cut from it with view.
     */
    private final ImmutableByteBuffer buffer;

    /**
     * Private, so packets are built only through interpret, which runs checkValid before handing
     * one out.
     */
    private NF9Packet(final ImmutableByteBuffer buffer) {
        if (buffer == null) {throw new IllegalArgumentException("buffer is null");}

        this.buffer = buffer;
    }

    /**
     * Interpret the contents of the buffer as a Netflow v9 packet.
     *
     * @param buffer             byte buffer containing the packet
     * @param packetErrorHandler the error handler
     * @return the interpreted packet
     * @throws InvalidDataException if the packet is invalid
     */
    public static NF9Packet interpret(final ImmutableByteBuffer buffer,
                                      final PacketErrorHandler packetErrorHandler)
            throws InvalidDataException {
        ValidationUtils.checkNull(buffer);
        ValidationUtils.checkNull(packetErrorHandler);

        // The instance is created first so that checkValid can use getVersionId; if checkValid
        // throws, the packet never reaches the caller.
        final NF9Packet packet = new NF9Packet(buffer);
        packet.checkValid(packetErrorHandler);

        return packet;
    }

    /**
     * Rejects buffers too small for a header plus one set header, then checks the version field.
     * It checks nothing about the sets themselves, which getSets validates lazily each time it
     * walks them.
     */
    private void checkValid(final PacketErrorHandler packetErrorHandler)
            throws InvalidDataException {
        ValidationUtils.checkNull(packetErrorHandler);

        try {
            // check the size
            if (buffer.length() < MINIMUM_PACKET_SIZE) {
                throw new InvalidDataException(String.format(
                        "invalid netflow v9 packet: buffer smaller than the minimum netflow v9 packet size (%,d  < %,d)",
                        buffer.length(),
                        MINIMUM_PACKET_SIZE));
            }

            // check the version id
            final int versionId = buffer.getUnsignedShort(FLOW_VERSION_POSITION);

            // The first two bytes are read unsigned, so a version field of 5, for example, gives 5
            // != 9 and the packet is rejected.
            if (versionId != getVersionId()) {
                throw new InvalidDataException(String.format(
                        "invalid netflow v9 packet: flow version field doesn't contain netflow v9 version (%,d != %d)",
                        buffer.getUnsignedShort(FLOW_VERSION_POSITION),
                        getVersionId()));
            }
        } catch (final BufferUnderflowException bue) {
            // A short read during these checks is rethrown as InvalidDataException, so callers of
            // interpret see a single checked failure type.
            throw new InvalidDataException("", bue);
        }
    }

    /**
     * Returns the buffer that contains the packet.
     *
     * @return the buffer that contains the packet
     */
    @Override
    public ImmutableByteBuffer getBuffer() {
        return buffer;
    }

    @Override
    public int getHeaderLength() {
        // Fixed at 20 bytes for v9, the offset where the first set begins.
        return HEADER_SIZE;
    }

    @Override
    public int getVersionId() {
        return 9;
    }

    @Override
    public FlowVersion getFlowVersion() {
        return FlowVersion.NETFLOW_V9;
    }

    /**
     * Read as unsigned 16 bits, so the range is 0 to 65,535; nothing in this class compares it
     * with the number of sets or records actually found.
     */
    public int getRecordCount() {
        return buffer.getUnsignedShort(RECORD_COUNT_POSITION);
    }

    /**
     * An unsigned 32-bit read into a long, so values of 2^31 and up stay positive; getSets passes
     * this value to NF9Sets.interpret for every set.
     */
    public long getSystemUptimeMillis() {
        return buffer.getUnsignedInt(SYSTEM_UPTIME_POSITION);
    }

    /**
     * Unsigned 32-bit read, like the uptime, so the result is never negative.
     */
    public long getTimeSeconds() {
        return buffer.getUnsignedInt(UNIX_SECONDS_POSITION);
    }

    /**
     * Whole seconds only, so the result is always a multiple of 1,000: 1,234,567,890 s becomes
     * 1,234,567,890,000 ms.
     */
    public long getTimeMillis() {
        return 1000L * getTimeSeconds();
    }

    @Override
    public int getSourceId() {
        // Read signed, unlike the other header fields, so a field with its top bit set comes back
        // negative. Every cache call and template source in this class uses this id.
        return buffer.getInt(SOURCE_ID_POSITION);
    }

    @Override
    public Collection<FlexibleSet> getSets(final PacketErrorHandler packetErrorHandler) {
        ValidationUtils.checkNull(packetErrorHandler);

        final int bufferLength = buffer.length();

        return new AbstractCollection<FlexibleSet>() {
            @Override
            public Iterator<FlexibleSet> iterator() {
                return new AbstractIterator<FlexibleSet>() {
                    // Start of the next unread set; it only moves forward, and setting it to
                    // bufferLength is how a structural error ends the walk.
                    private int position = HEADER_SIZE;

                    @Override
                    protected ImmutableSingleton<FlexibleSet> fetchNext() {
                        // Loops so that a set rejected by NF9Sets is skipped and the next one is
                        // tried within the same call; returning null is the end marker.
                        while (position < bufferLength) {
                            try {
                                // check the set size for early termination
                                if (bufferLength - position < MINIMUM_SET_SIZE) {
                                    // Fewer than 4 bytes left (for example 2 trailing bytes)
                                    // cannot hold a set header, so the error is reported and the
                                    // rest of the packet is dropped.
                                    packetErrorHandler.handleError(String.format(
                                            "invalid set: set size is smaller than minimum set size (%,d < %,d); the remainder of the packet will be ignored",
                                            bufferLength - position,
                                            MINIMUM_SET_SIZE));
                                    position = bufferLength;
                                    return null;
                                }

                                // extract set information
                                final int setLength = buffer.getUnsignedShort(position + SET_LENGTH_OFFSET);

                                // early termination on short set
                                if (setLength < MINIMUM_SET_SIZE) {
                                    // A declared length under 4 cannot cover the set's own header,
                                    // and a length of 0 would never advance the cursor, so the
                                    // walk stops here instead of looping.
                                    packetErrorHandler.handleError(String.format(
                                            "invalid set: set size is smaller than minimum set size (%,d < %,d); the remainder of the packet will be ignored",
                                            setLength,
                                            MINIMUM_SET_SIZE));
                                    position = bufferLength;
                                    return null;
                                }

                                // early termination on bad set bounds
                                if (position + setLength > bufferLength) {
                                    // Example: with a 100-byte buffer and a set at position 60
                                    // that declares length 50, 60 + 50 = 110 > 100, so the error
                                    // is reported and everything from 60 on is ignored.
                                    packetErrorHandler.handleError(String.format(
                                            "invalid set: set bounds exceed the bounds of the buffer (%,d > %,d); the remainder of the packet will be ignored",
                                            position + setLength,
                                            bufferLength));
                                    position = bufferLength;
                                    return null;
                                }

                                // extract the buffer for the set
                                final ImmutableByteBuffer setBuffer = buffer.view(position, setLength);
                                // The cursor moves before interpretation, so a set that NF9Sets
                                // rejects is still stepped over and the loop goes on to the
                                // following set. Example: a 40-byte set at 20 moves the cursor to
                                // 60.
                                position += setLength;

                                // interpret the set
                                try {
                                    // Each set is interpreted with the header's system uptime. The
                                    // concrete set type NF9Sets returns decides how the methods
                                    // below treat the set: template, options template or data.
                                    return new ImmutableSingleton<FlexibleSet>(NF9Sets.interpret(setBuffer,
                                            getSystemUptimeMillis()));
                                } catch (final InvalidDataException ide) {
                                    // skip the invalid set
                                    packetErrorHandler.handleError("skipping invalid set", ide);
                                }
                            }

                            // stop processing immediately if there is a buffer underflow
                            catch (final BufferUnderflowException bue) {
                                // A short read anywhere in this step ends the whole walk rather
                                // than skipping one set; because the cursor is moved to the end,
                                // later calls on this iterator also return nothing.
                                packetErrorHandler.handleError("unexpected end of packet", bue);
                                position = bufferLength;
                                return null;
                            }
                        }

                        // Reached when the cursor lands exactly on bufferLength after the last
                        // set.
                        return null;
                    }
                };
            }

            @Override
            public int size() {
                // Counting walks and interprets every set again and reports any errors to the
                // handler a second time, so size costs a full pass over the packet.
                return CollectionUtils.count(iterator());
            }
        };
    }

    @Override
    public Collection<TemplateSource> getFlowTemplateSources(final PacketErrorHandler packetErrorHandler) {
        ValidationUtils.checkNull(packetErrorHandler);

        final int sourceId = getSourceId();

        return new AbstractCollection<TemplateSource>() {
            // The set view is created once with the collection, and each iterator asks it for a
            // fresh set iterator.
            private final Collection<FlexibleSet> sets = getSets(packetErrorHandler);
            private Iterator<TemplateRecord> templateRecords;

            @Override
            public Iterator<TemplateSource> iterator() {
                return new AbstractIterator<TemplateSource>() {
                    private final Iterator<FlexibleSet> setIter = sets.iterator();

                    @Override
                    protected ImmutableSingleton<TemplateSource> fetchNext() {
                        // Moves on to the next flow template set whenever the current record
                        // iterator is missing or used up. Sets of other types leave it used up, so
                        // the loop keeps going until it finds a set with records or runs out of
                        // sets.
                        while (templateRecords == null || !templateRecords.hasNext()) {
                            if (!setIter.hasNext()) { return null; }

                            final FlexibleSet set = setIter.next();
                            if (set instanceof NF9FlowTemplateSet) {
                                final NF9FlowTemplateSet templateSet = (NF9FlowTemplateSet) set;
                                templateRecords = templateSet.getTemplateRecords(packetErrorHandler).iterator();
                            }
                        }

                        // The loop above guarantees that templateRecords has a next element here.
                        return new ImmutableSingleton<TemplateSource>(templateRecords.next().getTemplateSource(
                                sourceId));
                    }
                };
            }

            @Override
            public int size() {
                return CollectionUtils.count(iterator());
            }
        };
    }

    @Override
    public Collection<TemplateSource> getOptionsTemplateSources(final PacketErrorHandler packetErrorHandler) {
        ValidationUtils.checkNull(packetErrorHandler);

        final int sourceId = getSourceId();

        return new AbstractCollection<TemplateSource>() {
            private final Collection<FlexibleSet> sets = getSets(packetErrorHandler);
            private Iterator<TemplateRecord> templateRecords;

            @Override
            public Iterator<TemplateSource> iterator() {
                return new AbstractIterator<TemplateSource>() {
                    private final Iterator<FlexibleSet> setIter = sets.iterator();

                    @Override
                    protected ImmutableSingleton<TemplateSource> fetchNext() {
                        // Same advance rule as the flow variant: only options template sets refill
                        // templateRecords.
                        while (templateRecords == null || !templateRecords.hasNext()) {
                            if (!setIter.hasNext()) { return null; }

                            final FlexibleSet set = setIter.next();
                            if (set instanceof NF9OptionsTemplateSet) {
                                final NF9OptionsTemplateSet templateSet = (NF9OptionsTemplateSet) set;
                                templateRecords = templateSet.getTemplateRecords(packetErrorHandler).iterator();
                            }
                        }

                        return new ImmutableSingleton<TemplateSource>(templateRecords.next().getTemplateSource(
                                sourceId));
                    }
                };
            }

            @Override
            public int size() {
                return CollectionUtils.count(iterator());
            }
        };
    }

    @Override
    public Collection<Template> getFlowTemplates(final TemplateFilter templateFilter,
                                                 final PacketErrorHandler packetErrorHandler) {
        ValidationUtils.checkNull(packetErrorHandler);

        // A null templateFilter is allowed here and means that getTemplates applies no filter.
        return getTemplates(templateFilter, false, packetErrorHandler);
    }

    @Override
    public Collection<Template> getOptionsTemplates(final TemplateFilter templateFilter,
                                                    final PacketErrorHandler packetErrorHandler) {
        ValidationUtils.checkNull(packetErrorHandler);

        // Options variant of getFlowTemplates; it differs only in the flag passed to getTemplates.
        return getTemplates(templateFilter, true, packetErrorHandler);
    }

    /**
     * Turns template sources into Templates lazily. It drops a source that repeats the one seen
     * just before for the same template id, drops templates whose bare form templateFilter
     * rejects, and reports and skips templates that fail to build.
     */
    private Collection<Template> getTemplates(final TemplateFilter templateFilter,
                                              final boolean options,
                                              final PacketErrorHandler packetErrorHandler) {
        ValidationUtils.checkNull(packetErrorHandler);

        return new AbstractCollection<Template>() {
            // The options flag picks the source collection once, when this collection is built.
            private final Collection<TemplateSource> templateSources = options ? getOptionsTemplateSources(
                    packetErrorHandler) : getFlowTemplateSources(packetErrorHandler);

            @Override
            public Iterator<Template> iterator() {
                return new AbstractIterator<Template>() {
                    private final Iterator<TemplateSource> templateSourceIter = templateSources.iterator();
                    // The most recent source seen for each template id, kept per iterator, so
                    // every new iteration starts with no history.
                    private final Map<Integer, TemplateSource> seenTemplateSources = new HashMap<Integer, TemplateSource>();

                    @Override
                    protected ImmutableSingleton<Template> fetchNext() {
                        while (templateSourceIter.hasNext()) {
                            try {
                                final TemplateSource templateSource = templateSourceIter.next();

                                // Example: sources A, A, B, A for template id 256, where B differs
                                // from A, yield A, B, A. Only the second A is dropped, because it
                                // equals the source stored just before it.
                                if (!isNewTemplate(templateSource)) {continue;}

                                // createTemplate may throw InvalidDataException. The source has
                                // already been recorded as seen, so an identical copy that follows
                                // is skipped without a second error.
                                final Template template = templateSource.createTemplate();

                                // skip the template if it doesn't match the filter
                                if (templateFilter != null && !templateFilter.accept(template.getBareTemplate())) {continue;}

                                // The filter tested the bare template, but the full template is
                                // what is returned.
                                return ImmutableSingleton.makeSingleton(template);
                            } catch (final InvalidDataException ide) {
                                // Reports the failure and moves on to the next source within the
                                // same fetchNext call.
                                packetErrorHandler.handleError("skipping invalid template", ide);
                            }
                        }

                        return null;
                    }

                    // Stores the source under its id on every call, so the map always holds the
                    // latest source for each id, not the first one.
                    private boolean isNewTemplate(final TemplateSource templateSource) {
                        if (templateSource == null) {throw new IllegalArgumentException("templateSource is null");}

                        // a template is new unless an identical source with the same id was already seen
                        final TemplateSource old = seenTemplateSources.put(
                                templateSource.getTemplateId(),
                                templateSource);
                        return old == null || !old.equals(templateSource);
                    }
                };
            }

            @Override
            public int size() {
                // Counting runs the whole dedup and filter pipeline again, including template
                // construction.
                return CollectionUtils.count(iterator());
            }
        };
    }

    @Override
    public void processFlowTemplates(final ExporterTemplateCache templateCache,
                                     final TemplateFilter templateFilter,
                                     final PacketErrorHandler packetErrorHandler) {
        // Eagerly pushes every flow template source in this packet into the cache in packet order,
        // so a later source with the same id reaches updateTemplate after an earlier one.
        ValidationUtils.checkNull(packetErrorHandler);

        final int sourceId = getSourceId();

        for (final TemplateSource templateSource : getFlowTemplateSources(packetErrorHandler)) {
            templateCache.updateTemplate(FlowVersion.NETFLOW_V9, sourceId, templateSource, templateFilter);
        }
    }

    @Override
    public void processOptionsTemplates(final ExporterTemplateCache templateCache,
                                        final TemplateFilter templateFilter,
                                        final PacketErrorHandler packetErrorHandler) {
        // Same eager pass as processFlowTemplates, but over options template sources.
        ValidationUtils.checkNull(packetErrorHandler);

        final int sourceId = getSourceId();

        for (final TemplateSource templateSource : getOptionsTemplateSources(packetErrorHandler)) {
            templateCache.updateTemplate(FlowVersion.NETFLOW_V9, sourceId, templateSource, templateFilter);
        }
    }

    @Override
    public Collection<DataRecord> getFlowRecords(final ExporterTemplateCache templateCache,
                                                 final TemplateFilter templateFilter,
                                                 final RecordFilter recordFilter,
                                                 final BandPath<String, ExporterId> bandPath,
                                                 final long timeMillis,
                                                 final PacketErrorHandler packetErrorHandler) {
        // Flow-only view of getDataRecords, which also updates the cache while it is iterated.
        return getDataRecords(templateCache,
                templateFilter,
                recordFilter,
                bandPath,
                timeMillis,
                false,
                packetErrorHandler);
    }

    @Override
    public Collection<DataRecord> getOptionsRecords(final ExporterTemplateCache templateCache,
                                                    final TemplateFilter templateFilter,
                                                    final RecordFilter recordFilter,
                                                    final BandPath<String, ExporterId> bandPath,
                                                    final long timeMillis,
                                                    final PacketErrorHandler packetErrorHandler) {
        // Options-only view of getDataRecords.
        return getDataRecords(templateCache,
                templateFilter,
                recordFilter,
                bandPath,
                timeMillis,
                true,
                packetErrorHandler);
    }

    /**
     * Lazily walks the sets once per iterator. It updates the template cache from every template
     * set it passes and decodes the data sets whose cached template kind matches options.
     * Iterating therefore changes exporterTemplateCache, and templates defined earlier in the
     * packet apply to the data sets after them.
     */
    private Collection<DataRecord> getDataRecords(final ExporterTemplateCache exporterTemplateCache,
                                                  final TemplateFilter templateFilter,
                                                  final RecordFilter recordFilter,
                                                  final BandPath<String, ExporterId> bandPath,
                                                  final long timeMillis,
                                                  final boolean options,
                                                  final PacketErrorHandler packetErrorHandler) {
        ValidationUtils.checkNull(packetErrorHandler);

        final int sourceId = getSourceId();

        return new AbstractCollection<DataRecord>() {
            @Override
            public Iterator<DataRecord> iterator() {
                return new AbstractIterator<DataRecord>() {
                    // Each iterator has its own set walk, so iterating twice sends the same
                    // templates to the cache twice.
                    private final Iterator<FlexibleSet> sets = getSets(packetErrorHandler).iterator();
                    private Iterator<DataRecord> records;

                    @Override
                    protected ImmutableSingleton<DataRecord> fetchNext() {
                        while (true) {
                            while (records == null || !records.hasNext()) {
                                if (!sets.hasNext()) { return null; }

                                final FlexibleSet set = sets.next();

                                // update the cache with new template recoreds
                                if (set instanceof FlexibleTemplateSet) {
                                    // Template sets of both kinds are cached whatever the options
                                    // flag is, so a flow-record iteration still records options
                                    // templates; records stays used up, so the loop continues.
                                    final FlexibleTemplateSet templateSet = (FlexibleTemplateSet) set;
                                    for (final TemplateSource templateSource : templateSet.getTemplateSources(sourceId,
                                            packetErrorHandler)) {
                                        exporterTemplateCache.updateTemplate(FlowVersion.NETFLOW_V9,
                                                sourceId,
                                                templateSource,
                                                templateFilter);
                                    }
                                }

                                // interpret the data
                                else if (set instanceof FlexibleDataSet) {
                                    final FlexibleDataSet dataSet = (FlexibleDataSet) set;
                                    // The data set's id serves as the template id for the cache
                                    // lookup, together with this packet's source id.
                                    final int templateId = dataSet.getSetId();
                                    final Template template = exporterTemplateCache.getTemplate(FlowVersion.NETFLOW_V9,
                                            sourceId,
                                            templateId);

                                    // A data set with no cached template, or with a template of
                                    // the other kind, leaves records used up and is skipped
                                    // without an error. Example: with options false and a template
                                    // whose isOptionsTemplate is true, the set is passed over.
                                    if (template != null && template.isOptionsTemplate() == options) {
                                        records = dataSet.getDataRecords(template,
                                                bandPath,
                                                timeMillis,
                                                packetErrorHandler).iterator();
                                    }
                                }
                            }

                            // The inner loop guarantees that records has a next element. A record
                            // rejected by recordFilter falls back to the outer loop, which may
                            // move on to later sets.
                            final DataRecord flowRecord = records.next();

                            // skip the record if it doesn't match the filter
                            if (recordFilter == null || recordFilter.accept(flowRecord)) {
                                return ImmutableSingleton.makeSingleton(flowRecord);
                            }
                        }
                    }
                };
            }

            @Override
            public int size() {
                return CollectionUtils.count(iterator());
            }
        };
    }

    @Override
    public void processPacket(final FlowPacketProcessor processor,
                              final Set<StructureType> structureTypes,
                              final ExporterTemplateCache templateCache,
                              final TemplateFilter templateFilter,
                              final RecordFilter recordFilter,
                              final BandPath<String, ExporterId> bandPath,
                              final long timeMillis,
                              final PacketErrorHandler packetErrorHandler) {
        if (processor == null) {throw new IllegalArgumentException("processor is null");}
        if (structureTypes == null) {throw new IllegalArgumentException("structureTypes is null");}
        if (templateCache == null) {throw new IllegalArgumentException("templateCache is null");}
        if (bandPath == null) {throw new IllegalArgumentException("bandPath is null");}
        if (packetErrorHandler == null) {
            throw new IllegalArgumentException("packetErrorHandler is null");
        }

        // nothing to do if no structure types are specified
        if (structureTypes.isEmpty()) { return; }

        // cache the source id as it is used all throughout this method
        final int sourceId = getSourceId();

        // get parameters to speed up testing
        final boolean processFlowTemplateRecords = structureTypes.contains(StructureType.FLOW_TEMPLATE_RECORD);
        final boolean processFlowTemplates = structureTypes.contains(StructureType.FLOW_TEMPLATE);
        final boolean processFlowRecords = structureTypes.contains(StructureType.FLOW_RECORD);

        final boolean processOptionsTemplateRecords = structureTypes.contains(StructureType.OPTIONS_TEMPLATE_RECORD);
        final boolean processOptionsTemplates = structureTypes.contains(StructureType.OPTIONS_TEMPLATE);
        final boolean processOptionsRecords = structureTypes.contains(StructureType.OPTIONS_RECORD);

        // iterate through all the sets in the packet
        for (final FlexibleSet set : getSets(packetErrorHandler)) {
            // process templates
            if (set instanceof FlexibleTemplateSet) {
                final FlexibleTemplateSet templateSet = (FlexibleTemplateSet) set;
                // Decides whether the three flow flags or the three options flags govern this set.
                final boolean isFlowTemplateSet = templateSet.isFlowTemplateSet();

                // skip templates that're not needed
                if (isFlowTemplateSet) {
                    // Records need their templates in the cache, so a template set is still read
                    // when only records are wanted.
                    if (!processFlowTemplateRecords && !processFlowTemplates && !processFlowRecords) {continue;}
                } else {
                    if (!processOptionsTemplateRecords &&
                            !processOptionsTemplates &&
                            !processOptionsRecords) {continue;}
                }

                // process the template records within the set
                for (final TemplateRecord record : templateSet.getTemplateRecords(packetErrorHandler)) {
                    // process template record
                    if (isFlowTemplateSet ? processFlowTemplateRecords : processOptionsTemplateRecords) {
                        // Raw template records reach the processor before any filter or
                        // validation, including records that later fail createTemplate.
                        processor.processTemplateRecord(record);
                    }

                    // nothing can be done if the other parameters aren't specified
                    if (isFlowTemplateSet ? !processFlowTemplates && !processFlowRecords : !processOptionsTemplates &&
                            !processOptionsRecords) {continue;}

                    // update the cache with the new template record
                    templateCache.updateTemplate(FlowVersion.NETFLOW_V9,
                            sourceId,
                            new TemplateRecordTemplateSource(record, sourceId),
                            templateFilter);

                    // create a template from the record
                    final Template template;
                    // By this point the cache has already been offered the record, even when
                    // building the template below fails.
                    try {
                        template = record.createTemplate(sourceId);
                    } catch (final InvalidDataException ide) {
                        // Only this record is skipped; the loop continues with the next record in
                        // the set.
                        packetErrorHandler.handleError("skipping invalid flow template", ide);
                        continue;
                    }

                    // skip the template if it doesn't match the filter
                    if ((templateFilter == null || templateFilter.accept(template.getBareTemplate())) &&
                            (isFlowTemplateSet ? processFlowTemplates : processOptionsTemplates)) {
                        // A template is emitted only when the filter accepts its bare form and
                        // templates of this kind were requested; when only records were requested,
                        // processing stops after the cache update.
                        processor.processTemplate(template);
                    }
                }
            }

            // process data
            else if (set instanceof FlexibleDataSet) {
                // When no record kind is wanted, data sets are skipped before any cache lookup.
                if (!processFlowRecords && !processOptionsRecords) {continue;}

                final FlexibleDataSet dataSet = (FlexibleDataSet) set;
                final int setId = dataSet.getSetId();

                // A data set whose template this source has not yet supplied is dropped without an
                // error report.
                final Template template = templateCache.getTemplate(FlowVersion.NETFLOW_V9, sourceId, setId);

                // if the template is known
                if (template != null) {
                    // skip the template if it isn't being processed
                    final boolean isFlowTemplate = template.isFlowTemplate();
                    // Flow versus options is decided by the cached template, not by the set. For
                    // example, an options-only request skips data sets decoded by a flow template.
                    if (!(isFlowTemplate ? processFlowRecords : processOptionsRecords)) {continue;}

                    for (final DataRecord record : dataSet.getDataRecords(template,
                            bandPath,
                            timeMillis,
                            packetErrorHandler)) {
                        // skip the record if it doesn't match the filter
                        if (recordFilter == null || recordFilter.accept(record)) {
                            // Records rejected by recordFilter are dropped without notice.
                            processor.processDataRecord(record);
                        }
                    }
                }
            } else {
                // Sets that are neither template nor data sets are reported but do not stop the
                // pass.
                packetErrorHandler.handleError("unhandled set type: " + set);
            }
        }
    }

    @Override
    public boolean matches(final TemplateFilter templateFilter,
                           final ExporterTemplateCache templateCache,
                           final PacketErrorHandler packetErrorHandler) {
        if (templateFilter == null) {throw new IllegalArgumentException("templateFilter is null");}
        if (templateCache == null) {throw new IllegalArgumentException("templateCache is null");}
        if (packetErrorHandler == null) {
            throw new IllegalArgumentException("packetErrorHandler is null");
        }

        final int sourceId = getSourceId();
        boolean matches = false;

        for (final FlexibleSet set : getSets(packetErrorHandler)) {
            // test templates
            if (set instanceof FlexibleTemplateSet) {
                final FlexibleTemplateSet templateSet = (FlexibleTemplateSet) set;

                // update the cache with new template recoreds
                for (final TemplateSource templateSource : templateSet.getTemplateSources(sourceId,
                        packetErrorHandler)) {
                    // update cache
                    templateCache.updateTemplate(FlowVersion.NETFLOW_V9, sourceId, templateSource, templateFilter);

                    // test the template
                    try {
                        // Every template source is tested, and build failures are reported and
                        // skipped; a match does not end the loop.
                        if (templateFilter.accept(templateSource.createTemplate().getBareTemplate())) {
                            matches = true;
                        }
                    } catch (final InvalidDataException ide) {
                        packetErrorHandler.handleError("skipping invalid flow template", ide);
                    }
                }
            }

            // test data
            else if (set instanceof FlexibleDataSet) {
                // skip the data set if the packet has already been matched
                if (matches) {continue;}

                final FlexibleDataSet dataSet = (FlexibleDataSet) set;
                final int setId = dataSet.getSetId();
                // Uses the cache as earlier template sets left it; the data set's records are
                // never decoded here.
                final Template template = templateCache.getTemplate(FlowVersion.NETFLOW_V9, sourceId, setId);

                if (template != null && templateFilter.accept(template.getBareTemplate())) {matches = true;}
            } else {
                // Unknown set types are reported and the scan continues.
                packetErrorHandler.handleError("unhandled set type: " + set);
            }
        }

        return matches;
    }

    @Override
    public StructureCount getStructureCount(final ExporterTemplateCache templateCache,
                                            final ExporterId exporterId,
                                            final PacketErrorHandler packetErrorHandler) {
        if (templateCache == null) {throw new IllegalArgumentException("templateCache is null");}
        if (exporterId == null) {throw new IllegalArgumentException("exporterId is null");}
        if (packetErrorHandler == null) {
            throw new IllegalArgumentException("packetErrorHandler is null");
        }

        final int sourceId = getSourceId();
        final StructureCount structureCount = new StructureCount();

        for (final FlexibleSet set : getSets(packetErrorHandler)) {
            // count data
            if (set instanceof FlexibleDataSet) {
                final FlexibleDataSet dataSet = (FlexibleDataSet) set;
                final int templateId = dataSet.getSetId();
                final Template template = templateCache.getTemplate(FlowVersion.NETFLOW_V9, sourceId, templateId);

                if (template != null) {
                    // The count comes from the template, without decoding any record.
                    final int recordCount = dataSet.getRecordCount(template);

                    if (template.isFlowTemplate()) {
                        structureCount.addFlowRecordCount(recordCount);
                    } else {
                        structureCount.addOptionsRecordCount(recordCount);
                    }
                }
            }

            // count templates
            else if (set instanceof FlexibleTemplateSet) {
                final FlexibleTemplateSet templateSet = (FlexibleTemplateSet) set;
                // Counts template records as the set lists them, without building templates.
                final int templateCount = templateSet.getTemplateRecords(packetErrorHandler).size();

                if (templateSet.isFlowTemplateSet()) {
                    structureCount.addFlowTemplateCount(templateCount);
                } else {
                    structureCount.addOptionsTemplateCount(templateCount);
                }

                // update the cache with new template recoreds
                for (final TemplateSource templateSource : templateSet.getTemplateSources(sourceId,
                        packetErrorHandler)) {
                    // update cache
                    templateCache.updateTemplate(FlowVersion.NETFLOW_V9, sourceId, templateSource, null);
                }
            }
        }

        return structureCount;
    }

    /**
     * Equality and hashCode both depend on the buffer alone, so they stay consistent; all other
     * state is read from it.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) { return true; }
        if (!(o instanceof NF9Packet)) { return false; }

        final NF9Packet p = (NF9Packet) o;
        return buffer.equals(p.buffer);
    }

    @Override
    public int hashCode() {
        // Hashes only the buffer, matching equals.
        return buffer.hashCode();
    }
}
