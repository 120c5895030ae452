package com.melritix.epic.impl.v4;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.epic.InvalidDataException;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import net.jcip.annotations.NotThreadSafe;

/**
 * Writes one segment's index and data. Not thread safe; callers must serialize access.
 */
@NotThreadSafe
interface SegmentWriter<N, B> {

    /**
     * Gets the segment id.
     *
     * @return the segment id
     */
    long getSegmentId();

    /**
     * Gets the start time in milliseconds.
     *
     * @return the start time
     */
    long getStartTimeMillis();

    /**
     * Gets the end time in milliseconds.
     *
     * @return the end time
     */
    long getEndTimeMillis();

    /**
     * Returns {@code true} if the segment is empty.
     *
     * @return a boolean value.
     */
    boolean isEmpty();

    /**
     * Gets the written bands in this segment.
     *
     * @return The bands in the segment.
     */
    List<BandIdentity<N, B>> getBands();

    /**
     * Returns the number of samples written.
     *
     * @return the number of written samples
     */
    int getSampleCount();

    /**
     * Gets the processed index size.
     *
     * @param nodeFilter A filter for matching nodes.
     * @param bandFilter A filter for matching bands.
     * @return The processed index size.
     * @throws InvalidDataException if the segment data is invalid
     */
    int getProcessedIndexSize(Predicate<NodeIdentity<N>> nodeFilter, Predicate<BandIdentity<N, B>> bandFilter)
            throws InvalidDataException;

    /**
     * Gets the processed data size.
     *
     * @return The processed data size.
     * @throws IOException if an I/O error occurs
     */
    int getProcessedDataSize() throws IOException;

    /**
     * Writes the segment index to the output stream.
     *
     * @param out The output stream.
     * @param dataOffset The data offset.
     * @throws InvalidDataException if the segment data is invalid
     * @throws IOException if an I/O error occurs
     */
    void writeSegmentIndex(DataOutput out, long dataOffset) throws InvalidDataException, IOException;

    /**
     * Writes the segment data to the output stream.
     *
     * @param out The output stream.
     * @throws IOException if an I/O error occurs
     */
    void writeSegmentData(DataOutput out) throws IOException;

    /**
     * Nodes of this segment, each paired with its serialized symbol.
     */
    Collection<? extends NodeInfo<N>> getNodeInfos();

    /**
     * Band segments of this segment, each with its band symbol and encoded index data.
     */
    Collection<? extends BandSegmentInfo<N, B>> getBandSegments();

    interface NodeInfo<N> {

        NodeIdentity<N> getNodeIdentity();

        ByteBuffer getNodeSymbol();

    }

    interface BandSegmentInfo<N, B> {

        BandIdentity<N, B> getBandIdentity();

        ByteBuffer getBandSymbol();

        /**
         * Throws InvalidDataException when the segment data is invalid.
         */
        ByteBuffer getBandSegmentIndexData() throws InvalidDataException;

    }

}
