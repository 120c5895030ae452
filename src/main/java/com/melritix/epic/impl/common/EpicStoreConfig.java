/*
 * Holds the checked settings for an Epic store: data directory, file and segment size limits,
 * segment and recovery-log timing, concurrency limits, cache sizes, query age limit, compression
 * choices and cache-statistics recording. The one-argument constructor takes every setting but the
 * directory from the class defaults and delegates to the full constructor, which checks every
 * argument before assigning it. Each set method copies the current values, swaps in one, and
 * passes them all back through that same constructor, so a new value is checked just as at
 * construction and the receiver is left unchanged. Calls can be chained, each step yielding a
 * fresh instance.
 */
package com.melritix.epic.impl.common;

import com.melritix.epic.impl.compressor.Compressor;
import com.melritix.epic.impl.compressor.Compressors;

import java.io.File;

import net.jcip.annotations.Immutable;

/**
 * Epic store configuration parameters such as data directory and segment sizing.
 * Immutable, so "set" methods return a new EpicStoreConfig instance.
 *
 * <p>
 * <ul>
 *  <li>storeDir - base directory for data files.</li>
 *  <li>maxDataFileLength - maximum length a data file may grow before a new one is started.</li>
 *  <li>maxDataSegmentLength - maximum length a segment may grow before closing it and starting a new one.</li>
 *  <li>maxSegmentIntervalMillis - maximum wall-clock time in ms for which a data segment may contain samples.
 *         Once a segment begins, samples will be written until the time has elapsed or the memory
 *         segment length has been hit, whichever one comes first.</li>
 *  <li>segmentRecoveryLogWriteIntervalMillis - interval at which to write a segment recovery log.</li>
 *  <li>segmentRecoveryLogBandSegmentFlushInterval - number of band segments partially written after which to force segment recovery log write.</li>
 *  <li>maxConcurrentWriteSegments - maximum number of concurrent segments written at any given time</li>
 *  <li>maxConcurrentReadSegments - maximum number of concurrent segments read per query.</li>
 *  <li>maxConcurrentQueries - maximum number of concurrent queries.</li>
 *  <li>maxMetaIndexCacheSize - meta index cache size in bytes.</li>
 *  <li>maxIndexCacheSize - full index cache size in bytes.</li>
 *  <li>maxUnitBandCacheSize - maximum number of unit band caches for all parsed index buffers</li>
 *  <li>maxBsiIndexCacheSize - maximum number of entries in bsi index (node|signature) cache</li>
 *  <li>maxQueryAgeMillis - maximum age of a query data to pull in.</li>
 *  <li>compressSampleTimes - whether to compress sample times.</li>
 *  <li>compressSampleValueLengths - whether to compress sample value lengths.</li>
 *  <li>compressor - a Compressor to use.</li>
 *  <li>recordCacheStats - whether to call recordStats on the cache we create. Default false.</li>
 * </ul>
 * </p>
 */
@Immutable
public class EpicStoreConfig {

    /**
     * Five gibibytes, 5368709120 bytes; the L on the first factor makes the whole product long
     * arithmetic, which is needed because the result is larger than Integer.MAX_VALUE (2147483647)
     * and int multiplication would overflow.
     */
    private static final long DEFAULT_MAX_DATA_FILE_LENGTH = 1024L * 1024 * 1024 * 5;
    /**
     * Thirty-two mebibytes, 33554432 bytes; computed in int, where it fits, then widened to long
     * on assignment.
     */
    private static final long DEFAULT_MAX_DATA_SEGMENT_LENGTH = 1024 * 1024 * 32;
    /**
     * Long.MAX_VALUE puts no practical time bound on how long a segment may keep taking samples.
     */
    private static final long DEFAULT_MAX_SEGMENT_INTERVAL_MILLIS = Long.MAX_VALUE;
    /**
     * Long.MAX_VALUE here means no practical time-based interval between recovery log writes.
     */
    private static final long DEFAULT_SEGMENT_RECOVERY_LOG_WRITE_INTERVAL_MILLIS = Long.MAX_VALUE;
    /**
     * The constructor accepts this default of 1 and also accepts 0; only negative values fail.
     */
    private static final int DEFAULT_SEGMENT_RECOVERY_LOG_BAND_SEGMENT_FLUSH_INTERVAL = 1;
    /**
     * Passes the constructor's rule that write, read and query concurrency limits are at least 1.
     */
    private static final int DEFAULT_MAX_CONCURRENT_WRITE_SEGMENTS = 2;
    private static final int DEFAULT_MAX_CONCURRENT_READ_SEGMENTS = 1;
    private static final int DEFAULT_MAX_CONCURRENT_QUERIES = 100;
    /**
     * Sixteen mebibytes, 16777216 bytes; the L keeps the product in long arithmetic.
     */
    private static final long DEFAULT_MAX_META_INDEX_CACHE_SIZE = 1024L * 1024 * 16;
    /**
     * Sixty-four mebibytes, 67108864 bytes.
     */
    private static final long DEFAULT_MAX_INDEX_CACHE_SIZE = 1024L * 1024 * 64;
    /**
     * A count rather than a byte size, unlike the two cache limits above it.
     */
    private static final long DEFAULT_MAX_UNIT_BAND_CACHE_SIZE = 100000;
    /**
     * An entry count held as int, while the unit band limit above is a long.
     */
    private static final int DEFAULT_MAX_BSI_INDEX_CACHE_SIZE = 16;
    /**
     * Long.MAX_VALUE places no practical bound on query age.
     */
    private static final long DEFAULT_MAX_QUERY_AGE_MILLIS = Long.MAX_VALUE;
    private static final boolean DEFAULT_COMPRESS_SAMPLE_TIMES = true;
    private static final boolean DEFAULT_COMPRESS_SAMPLE_VALUE_LENGTHS = true;
    /**
     * Obtained from Compressors once, when this class is initialized, and the same reference is
     * handed to every config built by the one-argument constructor.
     */
    private static final Compressor DEFAULT_COMPRESSOR = Compressors.getDefaultCompressor();
    private static final boolean DEFAULT_RECORD_CACHE_STATS = false;

    /**
     * Every field is final and assigned only in the full constructor after all its checks pass, so
     * any instance that exists holds values within the ranges enforced there.
     */
    private final File storeDir;
    private final long maxDataFileLength;
    private final long maxDataSegmentLength;
    private final long maxSegmentIntervalMillis;
    private final long segmentRecoveryLogWriteIntervalMillis;
    private final int segmentRecoveryLogBandSegmentFlushInterval;
    private final int maxConcurrentWriteSegments;
    private final int maxConcurrentReadSegments;
    private final int maxConcurrentQueries;
    private final long maxMetaIndexCacheSize;
    private final long maxIndexCacheSize;
    private final long maxUnitBandCacheSize;
    private final int maxBsiIndexCacheSize;
    private final long maxQueryAgeMillis;
    private final boolean compressSampleTimes;
    private final boolean compressSampleValueLengths;
    /**
     * Never null, since the constructor rejects a null compressor.
     */
    private final Compressor compressor;
    private final boolean recordCacheStats;

    /**
     * Default configuration.
     */
    public EpicStoreConfig(File storeDir) {
        // Delegates rather than assigning fields itself, so the null check on storeDir still runs
        // and a null directory throws IllegalArgumentException here too.
        this(storeDir, DEFAULT_MAX_DATA_FILE_LENGTH, DEFAULT_MAX_DATA_SEGMENT_LENGTH,
                DEFAULT_MAX_SEGMENT_INTERVAL_MILLIS,
                DEFAULT_SEGMENT_RECOVERY_LOG_WRITE_INTERVAL_MILLIS,
                DEFAULT_SEGMENT_RECOVERY_LOG_BAND_SEGMENT_FLUSH_INTERVAL,
                DEFAULT_MAX_CONCURRENT_WRITE_SEGMENTS,
                DEFAULT_MAX_CONCURRENT_READ_SEGMENTS,
                DEFAULT_MAX_CONCURRENT_QUERIES,
                DEFAULT_MAX_META_INDEX_CACHE_SIZE, DEFAULT_MAX_INDEX_CACHE_SIZE,
                DEFAULT_MAX_UNIT_BAND_CACHE_SIZE, DEFAULT_MAX_BSI_INDEX_CACHE_SIZE,
                DEFAULT_MAX_QUERY_AGE_MILLIS, DEFAULT_COMPRESS_SAMPLE_TIMES, DEFAULT_COMPRESS_SAMPLE_VALUE_LENGTHS,
                DEFAULT_COMPRESSOR, DEFAULT_RECORD_CACHE_STATS);
    }

    /**
     * Checks run in argument order and the first failure throws IllegalArgumentException, so with
     * several bad arguments only the earliest is reported. The two lengths and two intervals must
     * be at least 1, as must the three concurrency limits, while the flush interval, the four
     * cache sizes and the query age may be zero.
     */
    public EpicStoreConfig(File storeDir, long maxDataFileLength, long maxDataSegmentLength,
            long maxSegmentIntervalMillis, long segmentRecoveryLogWriteIntervalMillis, int segmentRecoveryLogBandSegmentFlushInterval,
            int maxConcurrentWriteSegments, int maxConcurrentReadSegments, int maxConcurrentQueries,
            long maxMetaIndexCacheSize, long maxIndexCacheSize, long maxUnitBandCacheSize, int maxBsiIndexCacheSize,
            long maxQueryAgeMillis, boolean compressSampleTimes, boolean compressSampleValueLengths, Compressor compressor,
            boolean recordCacheStats) {
        if (storeDir == null) {
            throw new IllegalArgumentException("storeDir is null");
        }
        if (maxDataFileLength <= 0) {
            throw new IllegalArgumentException("maxDataFileLength must be greater than zero");
        }
        if (maxDataSegmentLength <= 0) {
            throw new IllegalArgumentException("maxDataSegmentLength must be greater than zero");
        }
        // Zero is refused here, so an unbounded interval is written as Long.MAX_VALUE, as the
        // default does.
        if (maxSegmentIntervalMillis <= 0) {
            throw new IllegalArgumentException("maxSegmentIntervalMillis must be greater than zero");
        }
        if (segmentRecoveryLogWriteIntervalMillis <= 0) {
            throw new IllegalArgumentException("segmentRecoveryLogWriteIntervalMillis must be greater than zero");
        }
        // Unlike the length and interval checks above, this one lets zero through; only negatives
        // fail.
        if (segmentRecoveryLogBandSegmentFlushInterval < 0) {
            throw new IllegalArgumentException("segmentRecoveryLogBandSegmentFlushInterval is negative");
        }
        // For an int, less than 1 is the same test as zero or below, matching the message.
        if (maxConcurrentWriteSegments < 1) {
            throw new IllegalArgumentException("maxConcurrentWriteSegments must be greater than zero");
        }
        if (maxConcurrentReadSegments < 1) {
            throw new IllegalArgumentException("maxConcurrentReadSegments must be greater than zero");
        }
        if (maxConcurrentQueries < 1) {
            throw new IllegalArgumentException("maxConcurrentQueries must be greater than zero");
        }
        // Cache sizes may be zero; only negative values are rejected, for example -1 throws while
        // 0 passes.
        if (maxMetaIndexCacheSize < 0) {
            throw new IllegalArgumentException("maxMetaIndexCacheSize is negative");
        }
        if (maxIndexCacheSize < 0) {
            throw new IllegalArgumentException("maxIndexCacheSize is negative");
        }
        if (maxUnitBandCacheSize < 0) {
            throw new IllegalArgumentException("maxUnitBandCacheSize is negative");
        }
        if (maxBsiIndexCacheSize < 0) {
            throw new IllegalArgumentException("maxBsiIndexCacheSize is negative");
        }
        // Zero passes here, unlike the segment interval check above.
        if (maxQueryAgeMillis < 0) {
            throw new IllegalArgumentException("maxQueryAgeMillis is negative");
        }
        // The last check; the three boolean flags need none, since every value is valid.
        if (compressor == null) {
            throw new IllegalArgumentException("compressor is null");
        }

        // Assignment begins only once every check has passed, so a rejected argument produces no
        // instance at all.
        this.storeDir = storeDir;
        this.maxDataFileLength = maxDataFileLength;
        this.maxDataSegmentLength = maxDataSegmentLength;
        this.maxSegmentIntervalMillis = maxSegmentIntervalMillis;
        this.segmentRecoveryLogWriteIntervalMillis = segmentRecoveryLogWriteIntervalMillis;
        this.segmentRecoveryLogBandSegmentFlushInterval = segmentRecoveryLogBandSegmentFlushInterval;
        this.maxConcurrentWriteSegments = maxConcurrentWriteSegments;
        this.maxConcurrentReadSegments = maxConcurrentReadSegments;
        this.maxConcurrentQueries = maxConcurrentQueries;
        this.maxMetaIndexCacheSize = maxMetaIndexCacheSize;
        this.maxIndexCacheSize = maxIndexCacheSize;
        this.maxUnitBandCacheSize = maxUnitBandCacheSize;
        this.maxBsiIndexCacheSize = maxBsiIndexCacheSize;
        this.maxQueryAgeMillis = maxQueryAgeMillis;
        this.compressSampleTimes = compressSampleTimes;
        this.compressSampleValueLengths = compressSampleValueLengths;
        this.compressor = compressor;
        this.recordCacheStats = recordCacheStats;
    }

    /**
     * Returns a new config with only the directory replaced; a null directory throws
     * IllegalArgumentException from the constructor, and this instance keeps its values either
     * way.
     */
    public EpicStoreConfig setStoreDir(File storeDir) {
        return new EpicStoreConfig(storeDir, maxDataFileLength, maxDataSegmentLength,
                maxSegmentIntervalMillis,
                segmentRecoveryLogWriteIntervalMillis, segmentRecoveryLogBandSegmentFlushInterval,
                maxConcurrentWriteSegments, maxConcurrentReadSegments,
                maxConcurrentQueries, maxMetaIndexCacheSize,
                maxIndexCacheSize, maxUnitBandCacheSize,
                maxBsiIndexCacheSize, maxQueryAgeMillis,
                compressSampleTimes, compressSampleValueLengths,
                compressor,
                recordCacheStats);
    }

    /**
     * Passes every other field through unchanged; for example setMaxDataFileLength(0) throws,
     * while setMaxDataFileLength(1024) returns a copy whose only difference is the file length.
     */
    public EpicStoreConfig setMaxDataFileLength(long maxDataFileLength) {
        return new EpicStoreConfig(storeDir, maxDataFileLength, maxDataSegmentLength,
                maxSegmentIntervalMillis,
                segmentRecoveryLogWriteIntervalMillis, segmentRecoveryLogBandSegmentFlushInterval,
                maxConcurrentWriteSegments, maxConcurrentReadSegments,
                maxConcurrentQueries, maxMetaIndexCacheSize, maxIndexCacheSize,
                maxUnitBandCacheSize, maxBsiIndexCacheSize,
                maxQueryAgeMillis,
                compressSampleTimes, compressSampleValueLengths,
                compressor,
                recordCacheStats);
    }

    /**
     * The new length must be at least 1, or the constructor throws and no copy is returned.
     */
    public EpicStoreConfig setMaxDataSegmentLength(long maxDataSegmentLength) {
        return new EpicStoreConfig(storeDir, maxDataFileLength, maxDataSegmentLength,
                maxSegmentIntervalMillis,
                segmentRecoveryLogWriteIntervalMillis, segmentRecoveryLogBandSegmentFlushInterval,
                maxConcurrentWriteSegments, maxConcurrentReadSegments,
                maxConcurrentQueries, maxMetaIndexCacheSize, maxIndexCacheSize,
                maxUnitBandCacheSize, maxBsiIndexCacheSize,
                maxQueryAgeMillis,
                compressSampleTimes, compressSampleValueLengths,
                compressor,
                recordCacheStats);
    }

    /**
     * Passing Long.MAX_VALUE gives back the default behaviour; 0 or any negative value throws.
     */
    public EpicStoreConfig setMaxSegmentIntervalMillis(long maxSegmentIntervalMillis) {
        return new EpicStoreConfig(storeDir, maxDataFileLength, maxDataSegmentLength,
                maxSegmentIntervalMillis,
                segmentRecoveryLogWriteIntervalMillis, segmentRecoveryLogBandSegmentFlushInterval,
                maxConcurrentWriteSegments, maxConcurrentReadSegments,
                maxConcurrentQueries, maxMetaIndexCacheSize, maxIndexCacheSize,
                maxUnitBandCacheSize, maxBsiIndexCacheSize,
                maxQueryAgeMillis,
                compressSampleTimes, compressSampleValueLengths,
                compressor,
                recordCacheStats);
    }

    /**
     * The interval must be at least 1; Long.MAX_VALUE matches the default.
     */
    public EpicStoreConfig setSegmentRecoveryLogWriteIntervalMillis(long segmentRecoveryLogWriteIntervalMillis) {
        return new EpicStoreConfig(storeDir, maxDataFileLength, maxDataSegmentLength,
                maxSegmentIntervalMillis,
                segmentRecoveryLogWriteIntervalMillis, segmentRecoveryLogBandSegmentFlushInterval,
                maxConcurrentWriteSegments, maxConcurrentReadSegments,
                maxConcurrentQueries, maxMetaIndexCacheSize, maxIndexCacheSize,
                maxUnitBandCacheSize, maxBsiIndexCacheSize,
                maxQueryAgeMillis,
                compressSampleTimes, compressSampleValueLengths,
                compressor,
                recordCacheStats);
    }

    /**
     * Zero and positive counts pass the constructor; a negative count throws
     * IllegalArgumentException.
     */
    public EpicStoreConfig setSegmentRecoveryLogBandSegmentFlushInterval(int segmentRecoveryLogBandSegmentFlushInterval) {
        return new EpicStoreConfig(storeDir, maxDataFileLength, maxDataSegmentLength,
                maxSegmentIntervalMillis,
                segmentRecoveryLogWriteIntervalMillis, segmentRecoveryLogBandSegmentFlushInterval,
                maxConcurrentWriteSegments, maxConcurrentReadSegments,
                maxConcurrentQueries, maxMetaIndexCacheSize, maxIndexCacheSize,
                maxUnitBandCacheSize, maxBsiIndexCacheSize,
                maxQueryAgeMillis,
                compressSampleTimes, compressSampleValueLengths,
                compressor,
                recordCacheStats);
    }

    /**
     * A null compressor throws, so every instance reached through setters still holds a non-null
     * one.
     */
    public EpicStoreConfig setCompressor(Compressor compressor) {
        return new EpicStoreConfig(storeDir, maxDataFileLength, maxDataSegmentLength,
                maxSegmentIntervalMillis,
                segmentRecoveryLogWriteIntervalMillis, segmentRecoveryLogBandSegmentFlushInterval,
                maxConcurrentWriteSegments, maxConcurrentReadSegments,
                maxConcurrentQueries, maxMetaIndexCacheSize, maxIndexCacheSize,
                maxUnitBandCacheSize, maxBsiIndexCacheSize,
                maxQueryAgeMillis,
                compressSampleTimes, compressSampleValueLengths,
                compressor,
                recordCacheStats);
    }

    /**
     * Values below 1 throw; the default for reads is 1.
     */
    public EpicStoreConfig setMaxConcurrentReadSegments(int maxConcurrentReadSegments) {
        return new EpicStoreConfig(storeDir, maxDataFileLength, maxDataSegmentLength,
                maxSegmentIntervalMillis,
                segmentRecoveryLogWriteIntervalMillis, segmentRecoveryLogBandSegmentFlushInterval,
                maxConcurrentWriteSegments, maxConcurrentReadSegments,
                maxConcurrentQueries, maxMetaIndexCacheSize, maxIndexCacheSize,
                maxUnitBandCacheSize, maxBsiIndexCacheSize,
                maxQueryAgeMillis,
                compressSampleTimes, compressSampleValueLengths,
                compressor,
                recordCacheStats);
    }

    /**
     * Values below 1 throw; the default for writes is 2.
     */
    public EpicStoreConfig setMaxConcurrentWriteSegments(int maxConcurrentWriteSegments) {
        return new EpicStoreConfig(storeDir, maxDataFileLength, maxDataSegmentLength,
                maxSegmentIntervalMillis,
                segmentRecoveryLogWriteIntervalMillis, segmentRecoveryLogBandSegmentFlushInterval,
                maxConcurrentWriteSegments, maxConcurrentReadSegments,
                maxConcurrentQueries, maxMetaIndexCacheSize, maxIndexCacheSize,
                maxUnitBandCacheSize, maxBsiIndexCacheSize,
                maxQueryAgeMillis,
                compressSampleTimes, compressSampleValueLengths,
                compressor,
                recordCacheStats);
    }

    /**
     * Values below 1 throw; the default is 100.
     */
    public EpicStoreConfig setMaxConcurrentQueries(int maxConcurrentQueries) {
        return new EpicStoreConfig(storeDir, maxDataFileLength, maxDataSegmentLength,
                maxSegmentIntervalMillis,
                segmentRecoveryLogWriteIntervalMillis, segmentRecoveryLogBandSegmentFlushInterval,
                maxConcurrentWriteSegments, maxConcurrentReadSegments,
                maxConcurrentQueries, maxMetaIndexCacheSize, maxIndexCacheSize,
                maxUnitBandCacheSize, maxBsiIndexCacheSize,
                maxQueryAgeMillis,
                compressSampleTimes, compressSampleValueLengths,
                compressor,
                recordCacheStats);
    }

    /**
     * Zero passes and negatives throw, as for the other cache sizes.
     */
    public EpicStoreConfig setMaxMetaIndexCacheSize(long maxMetaIndexCacheSize) {
        return new EpicStoreConfig(storeDir, maxDataFileLength, maxDataSegmentLength,
                maxSegmentIntervalMillis,
                segmentRecoveryLogWriteIntervalMillis, segmentRecoveryLogBandSegmentFlushInterval,
                maxConcurrentWriteSegments, maxConcurrentReadSegments,
                maxConcurrentQueries, maxMetaIndexCacheSize,
                maxIndexCacheSize, maxUnitBandCacheSize,
                maxBsiIndexCacheSize, maxQueryAgeMillis,
                compressSampleTimes, compressSampleValueLengths,
                compressor,
                recordCacheStats);
    }

    /**
     * Zero passes and negatives throw; the default is 64 mebibytes.
     */
    public EpicStoreConfig setMaxIndexCacheSize(long maxIndexCacheSize) {
        return new EpicStoreConfig(storeDir, maxDataFileLength, maxDataSegmentLength,
                maxSegmentIntervalMillis,
                segmentRecoveryLogWriteIntervalMillis, segmentRecoveryLogBandSegmentFlushInterval,
                maxConcurrentWriteSegments, maxConcurrentReadSegments,
                maxConcurrentQueries, maxMetaIndexCacheSize,
                maxIndexCacheSize, maxUnitBandCacheSize,
                maxBsiIndexCacheSize, maxQueryAgeMillis,
                compressSampleTimes, compressSampleValueLengths,
                compressor,
                recordCacheStats);
    }

    /**
     * Zero passes and negatives throw; the value is an entry count, defaulting to 100000.
     */
    public EpicStoreConfig setMaxUnitBandCacheSize(long maxUnitBandCacheSize) {
        return new EpicStoreConfig(storeDir, maxDataFileLength, maxDataSegmentLength,
                maxSegmentIntervalMillis,
                segmentRecoveryLogWriteIntervalMillis, segmentRecoveryLogBandSegmentFlushInterval,
                maxConcurrentWriteSegments, maxConcurrentReadSegments,
                maxConcurrentQueries, maxMetaIndexCacheSize,
                maxIndexCacheSize, maxUnitBandCacheSize,
                maxBsiIndexCacheSize, maxQueryAgeMillis,
                compressSampleTimes, compressSampleValueLengths,
                compressor,
                recordCacheStats);
    }

    /**
     * Takes an int, matching the field; zero passes and negatives throw.
     */
    public EpicStoreConfig setMaxBsiIndexCacheSize(int maxBsiIndexCacheSize) {
        return new EpicStoreConfig(storeDir, maxDataFileLength, maxDataSegmentLength,
                maxSegmentIntervalMillis,
                segmentRecoveryLogWriteIntervalMillis, segmentRecoveryLogBandSegmentFlushInterval,
                maxConcurrentWriteSegments, maxConcurrentReadSegments,
                maxConcurrentQueries, maxMetaIndexCacheSize,
                maxIndexCacheSize, maxUnitBandCacheSize,
                maxBsiIndexCacheSize, maxQueryAgeMillis,
                compressSampleTimes, compressSampleValueLengths,
                compressor,
                recordCacheStats);
    }

    /**
     * Zero passes and negatives throw; Long.MAX_VALUE matches the default.
     */
    public EpicStoreConfig setMaxQueryAgeMillis(long maxQueryAgeMillis) {
        return new EpicStoreConfig(storeDir, maxDataFileLength, maxDataSegmentLength,
                maxSegmentIntervalMillis,
                segmentRecoveryLogWriteIntervalMillis, segmentRecoveryLogBandSegmentFlushInterval,
                maxConcurrentWriteSegments, maxConcurrentReadSegments,
                maxConcurrentQueries, maxMetaIndexCacheSize,
                maxIndexCacheSize, maxUnitBandCacheSize,
                maxBsiIndexCacheSize, maxQueryAgeMillis,
                compressSampleTimes, compressSampleValueLengths,
                compressor,
                recordCacheStats);
    }

    /**
     * Any boolean is accepted, so validation cannot fail here: the copy re-runs every check, but
     * on values that already passed them.
     */
    public EpicStoreConfig setCompressSampleTimes(boolean compressSampleTimes) {
        return new EpicStoreConfig(storeDir, maxDataFileLength, maxDataSegmentLength,
                maxSegmentIntervalMillis,
                segmentRecoveryLogWriteIntervalMillis, segmentRecoveryLogBandSegmentFlushInterval,
                maxConcurrentWriteSegments, maxConcurrentReadSegments,
                maxConcurrentQueries, maxMetaIndexCacheSize,
                maxIndexCacheSize, maxUnitBandCacheSize,
                maxBsiIndexCacheSize, maxQueryAgeMillis,
                compressSampleTimes, compressSampleValueLengths,
                compressor,
                recordCacheStats);
    }

    /**
     * Any boolean is accepted; the result differs from this instance only in the value-length
     * flag.
     */
    public EpicStoreConfig setCompressSampleValueLengths(boolean compressSampleValueLengths) {
        return new EpicStoreConfig(storeDir, maxDataFileLength, maxDataSegmentLength,
                maxSegmentIntervalMillis,
                segmentRecoveryLogWriteIntervalMillis, segmentRecoveryLogBandSegmentFlushInterval,
                maxConcurrentWriteSegments, maxConcurrentReadSegments,
                maxConcurrentQueries, maxMetaIndexCacheSize,
                maxIndexCacheSize, maxUnitBandCacheSize,
                maxBsiIndexCacheSize, maxQueryAgeMillis,
                compressSampleTimes, compressSampleValueLengths,
                compressor,
                recordCacheStats);
    }

    /**
     * Any boolean is accepted; the default from the one-argument constructor is false.
     */
    public EpicStoreConfig setRecordCacheStats(boolean recordCacheStats) {
        return new EpicStoreConfig(storeDir, maxDataFileLength, maxDataSegmentLength,
                maxSegmentIntervalMillis,
                segmentRecoveryLogWriteIntervalMillis, segmentRecoveryLogBandSegmentFlushInterval,
                maxConcurrentWriteSegments, maxConcurrentReadSegments,
                maxConcurrentQueries, maxMetaIndexCacheSize,
                maxIndexCacheSize, maxUnitBandCacheSize,
                maxBsiIndexCacheSize, maxQueryAgeMillis,
                compressSampleTimes, compressSampleValueLengths,
                compressor,
                recordCacheStats);
    }

    /**
     * Never null, since the constructor rejects a null directory.
     */
    public File getStoreDir() {
        return storeDir;
    }

    public long getMaxDataFileLength() {
        return maxDataFileLength;
    }

    public long getMaxDataSegmentLength() {
        return maxDataSegmentLength;
    }

    /**
     * Always at least 1; Long.MAX_VALUE unless changed.
     */
    public long getMaxSegmentIntervalMillis() {
        return maxSegmentIntervalMillis;
    }

    public long getSegmentRecoveryLogWriteIntervalMillis() {
        return segmentRecoveryLogWriteIntervalMillis;
    }

    /**
     * Zero or more, never negative.
     */
    public int getSegmentRecoveryLogBandSegmentFlushInterval() {
        return segmentRecoveryLogBandSegmentFlushInterval;
    }

    public int getMaxConcurrentWriteSegments() {
        return maxConcurrentWriteSegments;
    }

    public int getMaxConcurrentReadSegments() {
        return maxConcurrentReadSegments;
    }

    public int getMaxConcurrentQueries() {
        return maxConcurrentQueries;
    }

    public long getMaxMetaIndexCacheSize() {
        return maxMetaIndexCacheSize;
    }

    public long getMaxIndexCacheSize() {
        return maxIndexCacheSize;
    }

    public long getMaxUnitBandCacheSize() {
        return maxUnitBandCacheSize;
    }

    public int getMaxBsiIndexCacheSize() {
        return maxBsiIndexCacheSize;
    }

    /**
     * Zero or more; Long.MAX_VALUE unless changed.
     */
    public long getMaxQueryAgeMillis() {
        return maxQueryAgeMillis;
    }

    public boolean isCompressSampleTimes() {
        return compressSampleTimes;
    }

    public boolean isCompressSampleValueLengths() {
        return compressSampleValueLengths;
    }

    /**
     * Never null; the shared default compressor unless replaced through setCompressor or the full
     * constructor.
     */
    public Compressor getCompressor() {
        return compressor;
    }

    public boolean isRecordCacheStats() {
        return recordCacheStats;
    }

}
