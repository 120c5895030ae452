package com.melritix.lanet.server.core.tech.flow.data.ipfix;

import com.melritix.commons.collection.AbstractIterator;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordReader;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.flexible.FlexibleDataSet;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * IPFIX data set.
 */
@Immutable
public final class IpfixDataSet implements FlexibleDataSet {

    // offset from start of buffer
    public static final int SET_ID_POSITION = 0;

    // offset from start of buffer
    public static final int LENGTH_POSITION = 2;

    /**
     * The set header is a 2-byte set id followed by a 2-byte length, so the first data record
     * starts at offset 4.
     */
    public static final int HEADER_SIZE = 4;

    private final ImmutableByteBuffer buffer;

    /**
     * The system time (ms since epoch) when this datarecord was received and parsed
     */
    private final long systemTimeMillis;

    /**
     * Only reached through interpret, which validates the header before the instance is handed
     * out.
     */
    private IpfixDataSet(final ImmutableByteBuffer buffer, final long systemTimeMillis) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        this.buffer = buffer;
        this.systemTimeMillis = systemTimeMillis;
    }

    /**
     * Interpret data set.
     * <p>
     * The buffer should be positioned at the start of the data set. The
     * buffer provided is used directly, not copied, so should not be reused.
     *
     * @param buffer the underlying buffer
     * @return interpreted data set
     * @throws InvalidDataException if the data set is invalid
     * @throws IllegalArgumentException if {@code buffer} is null
     */
    public static IpfixDataSet interpret(final ImmutableByteBuffer buffer, final long systemTimeMillis)
    throws InvalidDataException {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        final IpfixDataSet dataSet = new IpfixDataSet(buffer, systemTimeMillis);
        dataSet.checkValid();
        return dataSet;
    }

    @Override
    public FlowVersion getFlowVersion() {
        return FlowVersion.IPFIX;
    }

    @Override
    public ImmutableByteBuffer getBuffer() {
        return buffer;
    }

    private void checkValid()
    throws InvalidDataException {
        // The header length must equal the buffer length exactly. A buffer that is cut short, or
        // that runs into the next set, is rejected here rather than during record parsing.
        if (getLength() != buffer.length()) {
            throw new InvalidDataException("malformed ipfix data set");
        }
    }

    /**
     * Return data set id.
     *
     * @return the id
     */
    @Override
    public int getSetId() {
        return buffer.getUnsignedShort(SET_ID_POSITION);
    }

    /**
     * @return {@link #getSetId()}
     */
    @Override
    public int getTemplateId() {
        return getSetId();
    }

    /**
     * Return data set length
     *
     * @return the length
     */
    @Override
    public int getLength() {
        return buffer.getUnsignedShort(LENGTH_POSITION);
    }

    /**
     * Return the number of DataRecords contained in this DataSet for the provided Template
     * Note : If the DataSet does not match the Template, 0 is returned.
     * @param template the template used to read the records
     * @throws IllegalArgumentException if {@code template} is null
     * @return the number of records
     */
    @Override
    public int getRecordCount(final Template template) {
        if (template == null) {
            throw new IllegalArgumentException("template is null");
        }
        try {
            // This parses every record and checks the trailing padding. Any mismatch, including
            // non-zero padding, yields 0 rather than a partial count.
            return getDataRecordReaders(template).size();
        } catch (InvalidDataException ide) {
            // the DataSet does not match the Template
            return 0;
        }
    }

    /**
     * Return data records using values of {@code template}.
     *
     * @param template the template used to read the records
     * @param bandPath the band path passed to each data record
     * @param timeMillis the time, in ms since epoch, passed to each data record
     * @param packetErrorHandler the handler for any packet errors
     * @return the collection of data records
     * @throws IllegalArgumentException if {@code template}, {@code bandPath}, or {@code packetErrorHandler} is null
     */
    @Override
    public Collection<DataRecord> getDataRecords(
        final Template template,
        final BandPath<String, ExporterId> bandPath,
        final long timeMillis,
        final PacketErrorHandler packetErrorHandler
    ) {
        if (template == null) {
            throw new IllegalArgumentException("template is null");
        }
        if (bandPath == null) {
            throw new IllegalArgumentException("bandPath is null");
        }
        if (packetErrorHandler == null) {
            throw new IllegalArgumentException("packetErrorHandler is null");
        }
        try {
            // Readers are computed eagerly. A template mismatch is therefore reported once, here,
            // and an empty list is returned instead of a collection that fails partway through.
            final List<DataRecordReader> readers = getDataRecordReaders(template);
            final int bufferLength = buffer.length();
            return new AbstractCollection<DataRecord>() {

                @Override
                public Iterator<DataRecord> iterator() {
                    return new AbstractIterator<DataRecord>() {
                        private Iterator<DataRecordReader> readerIterator = readers.iterator();
                        // Each iterator keeps its own offset, so the returned collection can be
                        // iterated more than once. Each pass re-interprets the records.
                        private int position = HEADER_SIZE;

                        @Override
                        protected ImmutableSingleton<DataRecord> fetchNext() {
                            if (readerIterator != null && readerIterator.hasNext()) {
                                final DataRecordReader reader = readerIterator.next();
                                final int position = this.position;
                                final int length = reader.getRecordLength();
                                this.position += length; //assumes recordLength does not return 0
                                // The record must end inside the set. For example, at position 4
                                // with length 20 and bufferLength 22, the end is 24 > 22, so the
                                // error is reported.
                                if (this.position <= bufferLength) {
                                    try {
                                        return new ImmutableSingleton<DataRecord>(DataRecord.interpret(
                                                template,
                                                reader,
                                                buffer.view(position, length),
                                                bandPath,
                                                timeMillis,
                                                null,
                                                systemTimeMillis));
                                    } catch (InvalidDataException ide) {
                                        packetErrorHandler.handleError("invalid flow record", ide);
                                    }
                                } else {
                                    packetErrorHandler.handleError(String.format(
                                        "data record offset/length exceeds dataset bounds: %s + %s > %s",
                                        position, length, bufferLength));
                                }
                            }
                            // don't retry
                            readerIterator = null;
                            // A null result ends the iteration. After a bad record the reader
                            // iterator is dropped, so later records in the set are not returned.
                            return null;
                        }
                    };
                }

                @Override
                public int size() {
                    // This is the number of readers, not the number of records actually yielded.
                    // Iteration can stop early on a bad record.
                    return readers.size();
                }
            };
        } catch (InvalidDataException ide) {
            packetErrorHandler.handleError("failed to parse records", ide);
            return Collections.emptyList();
        }
    }

    private List<DataRecordReader> getDataRecordReaders(Template template) throws InvalidDataException {
        if (template == null) {
            throw new IllegalArgumentException("template is null");
        }
        // Trailing bytes shorter than the smallest record are treated as padding. For example,
        // with a minimum record length of 8, up to 7 bytes remain; for a 30-byte set, records are
        // read only while position < 23. A minimum length of 0 gives no padding allowance instead
        // of -1.
        final int maxPaddingSize = Math.max(0, template.getMinRecordLength() - 1);
        final List<DataRecordReader> readers = new ArrayList<>();
        int position = HEADER_SIZE;
        while (position < buffer.length() - maxPaddingSize) {
            final DataRecordReader reader = template.getDataRecordReader(buffer, position);
            readers.add(reader);
            position += reader.getRecordLength();
        }
        // Whatever follows the last record must be all zero bytes. Any non-zero byte means the
        // records were not laid out as the template describes.
        while (position < buffer.length()) {
            if (buffer.getByte(position) != 0) {
                throw new InvalidDataException("record data doesn't match template");
            }
            position += 1;
        }
        return readers;
    }

}
