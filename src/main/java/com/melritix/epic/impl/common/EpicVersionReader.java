package com.melritix.epic.impl.common;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.epic.BandSegment;
import com.melritix.epic.EpicQueryTracer;
import com.melritix.epic.EpicStoreException;
import com.melritix.epic.Path;
import com.melritix.epic.TimeFilter;

import java.io.File;
import java.util.List;

/**
 * Read side of one store version. The type parameters pass straight through to DataManager and
 * EpicCustomizer. Every writer extends this, so a writer also answers these queries.
 */
public interface EpicVersionReader<N, B, V, M> {

    /**
     * Returns the instance name used to distinguish between instances of {@code El} stores.
     *
     * @return the instance name used to distinguish between instances of {@code El} stores, or null if the name was not specified
     */
    public String getInstanceName();
    
    /**
     * Queries a {@code El} store for paths that exist under the specified source path. The node segments that create the prefix of all of the query result
     * paths must equal the source path exactly.
     *
     * @param sourcePath
     *            the source path that specifies what paths match the query
     * @param startTime
     *            the time in millis (inclusive) after which paths must exist; 0 for all paths that exist prior to {@code endTime}
     * @param endTime
     *            the time in millis (exclusive) before which paths must exist; 0 for all paths that exist after {@code startTime}
     * @param timeFilter
     *            a time filter that limits the bands and buckets queried, or null for none
     * @param reverse
     *            whether to query paths backwards relative to the time boundaries
     * @param tracer
     *            query tracer or null
     * @return the list of paths, or an empty list if there are none
     */
    public List<Path<N>> queryNodePaths(Path<N> sourcePath, long startTime, long endTime, TimeFilter timeFilter, boolean reverse,
            EpicQueryTracer tracer);

    /**
     * Queries a {@code El} store for paths that exist under the specified source path. The node segments that create the prefix of all of the query result
     * paths must equal the source path exactly.
     *
     * @param sourcePath
     *            the source path that specifies what paths match the query
     * @param startTime
     *            the time in millis (inclusive) after which paths must exist; 0 for all paths that exist prior to {@code endTime}
     * @param endTime
     *            the time in millis (exclusive) before which paths must exist; 0 for all paths that exist after {@code startTime}
     * @param timeFilter
     *            a time filter that restricts the buckets searched within bands, or null for none
     * @param reverse
     *            whether to query paths backwards from {@code endTime} to {@code startTime}
     * @param tracer
     *            query tracer or null
     * @return the list of paths, or an empty list if there are none
     */
    public List<BandPath<N, B>> queryBandPaths(Path<N> sourcePath, long startTime, long endTime, TimeFilter timeFilter, boolean reverse,
            EpicQueryTracer tracer);

    /**
     * Returns the inclusive start time of the time range for {@code El} bands in this store.
     *
     * @return the inclusive start time in milliseconds since the Epoch for the range of data times for {@code El} bands in this store
     */
    public Long queryBandTimeRangeStart();

    /**
     * Returns the exclusive end time of the time range for {@code El} bands in this store.
     *
     * @return the exclusive end time in milliseconds since the Epoch for the range of data times for {@code El} bands in this store
     */
    public Long queryBandTimeRangeEnd();

    /**
     * Returns the inclusive start time of the time range for {@code El} band segments related to the specified band path. If a null path is specified, then
     * the start time represents the first band segment in this store.
     *
     * @param path
     *            The band path. May not contain wildcards. May be null, in which case the start time of the first band segment in any band is returned.
     * @param reverse
     *            whether to return the time for the latest band segment in the specified time boundaries
     * @param tracer
     *            query tracer or null
     * @return The inclusive start time in milliseconds since the Epoch for the specified band path, or null if not found
     */
    public Long queryBandTimeRangeStart(Path<N> path, boolean reverse, EpicQueryTracer tracer);

    /**
     * Returns the exclusive end time of the time range for {@code El} band segments related to the specified band path. If a null path is specified, then
     * the end time represents the end of the last band segment in this store.
     *
     * @param path
     *            The band path. May not contain wildcards. May be null, in which case the end time of the last band segment in any band is returned.
     * @param reverse
     *            whether to return the time for the oldest band segment in the specified time boundaries
     * @param tracer
     *            query tracer or null
     * @return The exclusive end time in milliseconds since the Epoch for the specified band path, or null if not found
     */
    public Long queryBandTimeRangeEnd(Path<N> path, boolean reverse, EpicQueryTracer tracer);

    /**
     * Queries a {@code El} store for band segments that exist under the specified path and that have data stored within the specified time range.
     *
     * @param path
     *            the source path that specifies what band segments to return
     * @param startTime
     *            the time in millis (inclusive) after which band segments must exist; 0 for all band segments that exist prior to {@code endTime}
     * @param endTime
     *            the time in millis (exclusive) before which band segments must exist; 0 for all band segments that exist after {@code startTime}
     * @param reverse
     *            whether to query band segments backwards using the boundaries specified by {@code startTime} and {@code endTime}
     * @param timeFilter
     *            filters the bucket samples
     * @param tracer
     *            query tracer or null
     * @return the (possibly empty) iterator
     */
    public ResourceIterator<BandSegment<N, B, V, M>> queryBandSegments(BandPath<N, B> path, long startTime, long endTime, boolean reverse,
            TimeFilter timeFilter, EpicQueryTracer tracer);

    /**
     * Returns the sum of the sizes in bytes of the files within this {@code El} store that might be purged.
     *
     * @return the sum of the sizes in bytes of the files within this {@code El} store that might be purged
     */
    public long getPurgeableStoredSize();

    /**
     * Closes the current file and returns the list of files (including the closed file) since that may be needed to reconstruct this {@code El} store at the
     * time that this method was invoked.
     *
     * @return the list of files possibly needed to reconstruct the data at the time that this method was invoked
     * @throws EpicStoreException
     *             if there was an I/O failure or a {@code El} failure
     */
    public List<File> backup() throws EpicStoreException;

    /**
     * Purges files stored before the specified cutoff time.
     *
     * @param purgeCutoffTime
     *            purge to only keep the specified amount of timed data
     * @return File list of files unused from this {@code El} store after purging; may be empty
     */
    public List<File> purgeBefore(long purgeCutoffTime);

    /**
     * Purges the oldest files.
     *
     * @param maxToKeep
     *            purge to only keep the specified amount of files (all non-oldest ones are pruned)
     * @return File list of files unused from this {@code El} store after purging; may be empty
     */
    public List<File> purgeOldest(long maxToKeep);

    
    
    /**
     * Declares no checked exception, unlike backup, so implementations must handle their own close
     * failures.
     */
    public void close();

}
