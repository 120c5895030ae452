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
import com.melritix.lanet.commons.core.tech.flow.data.ipfix.IpfixFlowTemplateRecord;
import com.melritix.lanet.commons.core.tech.flow.data.ipfix.IpfixTemplateRecord;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;

import java.nio.BufferUnderflowException;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

import net.jcip.annotations.Immutable;

/**
 * IPFIX flow template set.
 */
@Immutable
public final class IpfixFlowTemplateSet implements IpfixTemplateSet {

    // offset from start of buffer
    public static final int SET_ID_POSITION = 0;

    // offset from start of buffer
    public static final int LENGTH_POSITION = 2;

    /**
     * The 2-byte set id plus the 2-byte length; template records start at offset 4.
     */
    public static final int HEADER_SIZE = 4;

    private final ImmutableByteBuffer buffer;

    private IpfixFlowTemplateSet(ImmutableByteBuffer buffer) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        this.buffer = buffer;
    }

    /**
     * Interpret flow template set.
     * <p>
     * The buffer should be positioned at the start of the flow template set.
     * The buffer provided is used directly, not copied, so should not be
     * reused.
     *
     * @param buffer the underlying buffer
     * @return interpreted flow template set
     * @throws InvalidDataException if flow template set is invalid
     * @throws IllegalArgumentException if buffer is null
     */
    public static IpfixFlowTemplateSet interpret(ImmutableByteBuffer buffer)
            throws InvalidDataException {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        IpfixFlowTemplateSet flowTemplateSet = new IpfixFlowTemplateSet(buffer);
        flowTemplateSet.checkValid();
        return flowTemplateSet;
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
        return true;
    }

    @Override
    public boolean isOptionsTemplateSet() {
        return false;
    }

    private void checkValid()
            throws InvalidDataException {
        // In IPFIX, set id 2 marks a template set. Any other id is rejected, so options sets (id
        // 3) and data sets cannot be read as flow templates.
        if (getSetId() != 2) {
            throw new InvalidDataException("not an ipfix flow template set");
        }
        // The header length must match the buffer exactly, so the iterator below can stop at
        // buffer.length() without reading past the set.
        if (getLength() != buffer.length()) {
            throw new InvalidDataException("malformed ipfix flow template set");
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
                        // Fewer bytes than a 4-byte record header left (end of set or padding)
                        // ends iteration. The error paths below set the position to
                        // buffer.length() so that the next call ends here.
                        if (buffer.length() - position < 4) {
                            return null;
                        }

                        try {
                            // The record length is derived from the field specifiers before the
                            // record is interpreted, so the view covers exactly one record.
                            final int recordLength = getRecordLength(buffer, position);

                            final ImmutableByteBuffer recordBuffer =
                                buffer.view(position, recordLength);

                            // The position advances before interpretation. If interpret throws,
                            // the catch below still discards the rest of the set.
                            position += recordLength;
                            return new ImmutableSingleton<IpfixTemplateRecord>(
                                    IpfixFlowTemplateRecord.interpret(recordBuffer));
                        } catch (InvalidDataException ide) {
                            packetErrorHandler.handleError(
                                    "invalid flow template record; ignoring remainder of flow " +
                                    "template set", ide);
                            // Once one record is bad, the offsets of the records after it can't be
                            // trusted, so the remainder of the set is skipped.
                            position = buffer.length();
                            return null;
                        } catch (BufferUnderflowException bue) {
                            packetErrorHandler.handleError("unexpected end of flow template set", bue);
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
     * A template record starts with a 2-byte template id and a 2-byte field count, followed by
     * 4-byte field specifiers. A specifier is 8 bytes when the enterprise bit is set. For example,
     * 3 fields with one enterprise field give 4 + 4 + 4 + 8 = 20 bytes.
     */
    private static int getRecordLength(ByteBuffer buffer, int position)
            throws InvalidDataException {
        try {
            final int start = position;
            final int fieldCount = buffer.getUnsignedShort(position + 2);
            position += 4;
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
     * Return the template sources for the flow template records
     * contained in this flow template set.
     * <p>
     * Flow template records which cannot be parsed are skipped.
     *
     * @param sourceId the source id of the template sources
     * @param packetErrorHandler handler for any packet errors which occur
     * @return template sources
     */
    @Override
    public Collection<TemplateSource> getTemplateSources(
        final int sourceId, final PacketErrorHandler packetErrorHandler
    ) {
        ValidationUtils.checkNull(packetErrorHandler);
        return new AbstractCollection<TemplateSource>() {

            // Created once per returned collection. Iterating it and calling size both re-parse
            // the records.
            private final Collection<IpfixTemplateRecord> records = getTemplateRecords(packetErrorHandler);

            @Override
            public Iterator<TemplateSource> iterator() {
                return new ConvertingIterator<IpfixTemplateRecord, TemplateSource>(
                        records.iterator(),
                        record -> new TemplateRecordTemplateSource(record, sourceId));
            }

            @Override
            public int size() {
                // Counts every template record that parses. This matches iteration, because
                // conversion to a template source cannot fail here.
                return records.size();
            }

        };
    }

    /**
     * Return the flow templates for the flow template records contained in
     * this flow template set.
     * <p>
     * Flow templates which cannot be parsed are skipped.
     *
     * @param sourceId the source id of the templates
     * @param packetErrorHandler handler for any packet errors which occur
     * @return flow templates
     */
    @Override
    public Collection<Template> getTemplates(
        final int sourceId, final PacketErrorHandler packetErrorHandler
    ) {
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
                                return ImmutableSingleton.makeSingleton(
                                        iter.next().createTemplate(sourceId));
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
                // This counts parsed template records. It can exceed the number of templates
                // iterated when createTemplate fails for some of them.
                return records.size();
            }

        };
    }

}
