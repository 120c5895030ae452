package com.melritix.lanet.server.core.tech.flow.data.ipfix;

import com.melritix.commons.collection.AbstractIterator;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ConvertingIterator;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.data.TemplateSource;
import com.melritix.lanet.commons.core.tech.flow.data.flexible.TemplateRecordTemplateSource;
import com.melritix.lanet.commons.core.tech.flow.data.ipfix.IpfixOptionsTemplateRecord;
import com.melritix.lanet.commons.core.tech.flow.data.ipfix.IpfixTemplateRecord;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;

import java.nio.BufferUnderflowException;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

import net.jcip.annotations.Immutable;

/**
 * IPFIX options template set.
 */
@Immutable
public final class IpfixOptionsTemplateSet implements IpfixTemplateSet {

    private static final int SET_ID_POSITION = 0;

    private static final int LENGTH_POSITION = 2;

    /**
     * The 2-byte set id plus the 2-byte length; options template records start at offset 4.
     */
    private static final int HEADER_SIZE = 4;

    private final ImmutableByteBuffer buffer;

    private IpfixOptionsTemplateSet(ImmutableByteBuffer buffer) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        this.buffer = buffer;
    }

    /**
     * Interpret options template set.
     * <p>
     * The buffer should be positioned at the start of the options template
     * set.  The buffer provided is used directly, not copied, so should not
     * be reused.
     *
     * @param buffer the underlying buffer
     * @return interpreted options template set
     * @throws InvalidDataException if options template set is invalid
     * @throws IllegalArgumentException if buffer is null
     */
    public static IpfixOptionsTemplateSet interpret(ImmutableByteBuffer buffer)
            throws InvalidDataException {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        IpfixOptionsTemplateSet optionsTemplateSet =
            new IpfixOptionsTemplateSet(buffer);
        optionsTemplateSet.checkValid();
        return optionsTemplateSet;
    }

    @Override
    public FlowVersion getFlowVersion() {
        return FlowVersion.IPFIX;
    }

    @Override
    public ImmutableByteBuffer getBuffer() {
        return buffer;
    }

    @Override
    public boolean isFlowTemplateSet() {
        return false;
    }

    @Override
    public boolean isOptionsTemplateSet() {
        return true;
    }

    private void checkValid()
            throws InvalidDataException {
        // In IPFIX, set id 3 marks an options template set. Flow template sets (id 2) and data
        // sets are rejected.
        if (getSetId() != 3) {
            throw new InvalidDataException("not an options template set");
        }
        // The header length must match the buffer exactly, so iteration can stop at
        // buffer.length() without reading past the set.
        if (getLength() != buffer.length()) {
            throw new InvalidDataException("malformed ipfix options template set");
        }
    }

    @Override
    public int getSetId() {
        return buffer.getUnsignedShort(SET_ID_POSITION);
    }

    @Override
    public int getLength() {
        return buffer.getUnsignedShort(LENGTH_POSITION);
    }

    @Override
    public Collection<IpfixTemplateRecord> getTemplateRecords(
            final PacketErrorHandler packetErrorHandler) {
        // The handler is checked when the collection is created, not on first iteration.
        ValidationUtils.checkNull(packetErrorHandler);
        return new AbstractCollection<IpfixTemplateRecord>() {

            @Override
            public Iterator<IpfixTemplateRecord> iterator() {
                return new AbstractIterator<IpfixTemplateRecord>() {

                    private int position = HEADER_SIZE;

                    @Override
                    protected ImmutableSingleton<IpfixTemplateRecord> fetchNext() {
                        // Iteration ends when fewer bytes remain than a 6-byte record header;
                        // such trailing bytes are set padding. The error paths set the position
                        // to buffer.length() so that the next call ends here.
                        if (buffer.length() - position < 6) {
                            return null;
                        }
                        try {
                            final int recordLength = getRecordLength(buffer, position);
                            final ImmutableByteBuffer recordBuffer = buffer.view(position, recordLength);
                            // The position advances before interpretation. If interpret throws,
                            // the catch still discards the rest of the set.
                            position += recordLength;
                            return new ImmutableSingleton<>(IpfixOptionsTemplateRecord.interpret(recordBuffer));
                        } catch (InvalidDataException ide) {
                            packetErrorHandler.handleError(
                                "invalid options template record; ignoring remainder of options template set", ide);
                            // After one bad record, the offsets of the following records can't be
                            // trusted, so the remainder of the set is skipped.
                            position = buffer.length();
                            return null;
                        } catch (BufferUnderflowException bue) {
                            packetErrorHandler.handleError("unexpected end of options template set", bue);
                            position = buffer.length();
                            return null;
                        }
                    }

                };
            }

            @Override
            public int size() {
                // Each call re-parses the whole set. Errors are reported to the handler again on
                // every call.
                return CollectionUtils.count(iterator());
            }

        };
    }

    /**
     * An options template record starts with a 6-byte header: template id, field count and scope
     * field count. The field count covers the scope fields too, so a single loop over fieldCount
     * walks every specifier. For example, 2 fields with no enterprise bits give 6 + 4 + 4 = 14
     * bytes.
     */
    private static int getRecordLength(ByteBuffer buffer, int position)
        throws InvalidDataException {
        try {
            final int start = position;
            final int fieldCount = buffer.getUnsignedShort(position + 2);
            position += 6;
            for (int i = 0; i < fieldCount; ++i) {
                final int fieldTypeId = buffer.getUnsignedShort(position);
                // enterprise bit set: the field specifier carries an extra 4-byte enterprise number
                position += fieldTypeId >>> 15 == 1 ? 8 : 4;
            }
            // This catches the last specifier running past the set, including when only its type
            // id fell inside the buffer.
            if (position > buffer.length()) {
                throw new InvalidDataException("invalid ipfix template record");
            }
            return position - start;
        } catch (BufferUnderflowException bue) {
            // Reads past the end are turned into InvalidDataException so callers handle a single
            // failure type.
            throw new InvalidDataException("invalid ipfix template record", bue);
        }
    }

    /**
     * Return the template sources for the options template records contained
     * in this IPFIX options template set.
     * <p>
     * Options template records which cannot be parsed are skipped.
     *
     * @param sourceId the source id of the template sources
     * @param packetErrorHandler handler for any packet errors which occur
     * @return template sources
     */
    @Override
    public Collection<TemplateSource> getTemplateSources(
            final int sourceId, final PacketErrorHandler packetErrorHandler) {
        ValidationUtils.checkNull(packetErrorHandler);
        return new AbstractCollection<TemplateSource>() {

            // Created once per returned collection. Iterating it and calling size both re-parse
            // the records.
            private final Collection<IpfixTemplateRecord> records =
                getTemplateRecords(packetErrorHandler);

            @Override
            public Iterator<TemplateSource> iterator() {
                return new ConvertingIterator<IpfixTemplateRecord, TemplateSource>(
                        records.iterator(),
                        record -> new TemplateRecordTemplateSource(record, sourceId));
            }

            @Override
            public int size() {
                return records.size();
            }

        };
    }

    /**
     * Return the templates for the options template records contained in
     * this IPFIX options template set.
     * <p>
     * Templates which cannot be parsed are skipped.
     *
     * @param sourceId the source id of the templates
     * @param packetErrorHandler handler for any packet errors which occur
     * @return templates
     */
    @Override
    public Collection<Template> getTemplates(
            final int sourceId, final PacketErrorHandler packetErrorHandler) {
        ValidationUtils.checkNull(packetErrorHandler);
        return new AbstractCollection<Template>() {

            private final Collection<IpfixTemplateRecord> records =
                    getTemplateRecords(packetErrorHandler);

            @Override
            public Iterator<Template> iterator() {
                return new AbstractIterator<Template>() {

                    private final Iterator<IpfixTemplateRecord> iter =
                            records.iterator();

                    @Override
                    protected ImmutableSingleton<Template> fetchNext() {
                        // A record whose template cannot be created is reported and skipped, and
                        // the loop moves on to the next record instead of ending iteration.
                        while (iter.hasNext()) {
                            try {
                                return ImmutableSingleton.makeSingleton(iter.next().createTemplate(sourceId));
                            } catch (InvalidDataException ide) {
                                packetErrorHandler.handleError("invalid template record", ide);
                            }
                        }
                        return null;
                    }

                };
            }

            @Override
            public int size() {
                // This counts parsed records. It can exceed the number of templates iterated when
                // createTemplate fails for some of them.
                return records.size();
            }

        };
    }

}
