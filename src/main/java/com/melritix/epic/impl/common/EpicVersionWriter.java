package com.melritix.epic.impl.common;

import com.melritix.epic.EpicStoreException;
import com.melritix.epic.Sample;

import java.util.List;

/**
 * A writer is also a reader, so queries can run against the store it writes. closeSegment keeps
 * the file open for more writes, while closeFile ends reads of that file through this store.
 */
public interface EpicVersionWriter<N, B, V, M> extends EpicVersionReader<N, B, V, M> {
    
    /**
     * Inserts samples into an {@code El} store. None of the samples are added if any of the samples are
     * unsupported, for example because the column for a sample has not been configured yet.
     *
     * @param samples
     *            the samples to insert
     * @param metadata
     *            the pre-initialized metadata for the samples, if any
     * @throws EpicStoreException
     *             if an exception occurs while inserting the samples
     */
    public void insertSamples(List<Sample<N, B, V>> samples, Object metadata) throws EpicStoreException;

    /**
     * If not already closed, closes the segment for this {@code El} writer to flush all data to the file, but does not close the file for writing.
     */
    public void closeSegment();

    /**
     * Closes the segment and file for the most recently started segment. The file will no longer be available for read access by this {@code El} store.
     */
    public void closeFile() ;
    
}
