/*
 * Describes a segment being written: its id, time range, bands and sample count, the sizes of its
 * processed index and data, methods that write each to a DataOutput, and per-band index
 * information.
 */
package com.melritix.epic.impl.v3;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.epic.InvalidDataException;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

interface SegmentWriter<B> {

    long getSegmentId();

    long getStartTimeMillis();

    long getEndTimeMillis();

    boolean isEmpty();

    List<BandIdentity<B>> getBands();

    int getSampleCount();

    int getProcessedIndexSize() throws InvalidDataException, IOException;

    int getProcessedDataSize() throws IOException;

    void writeSegmentIndex(DataOutput out, long segmentDumpPosition) throws InvalidDataException, IOException;

    void writeSegmentData(DataOutput out) throws IOException;

    Collection<? extends BandSegmentInfo<B>> getBandSegments();

    /**
     * Per-band view giving the band's identity, its serialized symbol and its segment index bytes.
     */
    interface BandSegmentInfo<B> {

        BandIdentity<B> getBandIdentity();

        ByteBuffer getBandSymbol();

        ByteBuffer getBandSegmentIndexData() throws InvalidDataException;
    }
}
