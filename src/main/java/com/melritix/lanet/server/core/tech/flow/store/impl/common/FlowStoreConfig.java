/*
 * Holds the settings of a flow store as an immutable value: a store directory plus size limits,
 * time intervals, concurrency caps, cache bounds, compression choices and duplicate-suppression
 * flags. The one-argument constructor fills every other setting from the class's default constants
 * and delegates to the full constructor. The full constructor is the only place where arguments
 * are checked and fields assigned. Each set method leaves the receiver untouched and returns a new
 * instance that copies all current fields with one value replaced. That way validation runs again
 * on every change, and a rejected value throws IllegalArgumentException while the original
 * configuration stays usable.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.common;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.epic.impl.compressor.Compressor;
import com.melritix.epic.impl.compressor.Compressors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.io.File;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The jcip annotation only documents intent. Immutability here comes from every field being final
 * and every set method returning a fresh instance instead of assigning.
 */
@Immutable
public class FlowStoreConfig {

	/**
	 * 5 × 1024 × 1024 × 1024 = 5,368,709,120. The L on the first factor makes the whole product
	 * long arithmetic; as int arithmetic it would pass 2,147,483,647 and wrap to a wrong value.
	 */
	private final static long DEFAULT_MAX_DATA_FILE_LENGTH = 5L * 1024 * 1024 * 1024;
	/**
	 * 32 × 1024 × 1024 = 33,554,432. Like the file length, it must stay above zero or the full
	 * constructor rejects it.
	 */
	private final static long DEFAULT_MAX_DATA_SEGMENT_LENGTH = 32L * 1024 * 1024;
	/**
	 * Long.MAX_VALUE passes the strict greater-than-zero check. Read as milliseconds, it is about
	 * 292 million years.
	 */
	private final static long DEFAULT_MAX_SEGMENT_INTERVAL_MILLIS = Long.MAX_VALUE;
	/**
	 * Also Long.MAX_VALUE, so it passes the same strict positive check as the segment interval.
	 */
	private final static long DEFAULT_SEGMENT_RECOVERY_LOG_WRITE_INTERVAL_MILLIS = Long.MAX_VALUE;
	/**
	 * The constructor accepts zero for this setting and rejects only negatives, unlike the length
	 * and interval settings above it.
	 */
	private final static int DEFAULT_SEGMENT_RECOVERY_LOG_EXPORTER_SEGMENT_FLUSH_INTERVAL = 1;
	/**
	 * The concurrency defaults here and on the next two lines all meet the constructor's lower
	 * bound of one.
	 */
	private final static int DEFAULT_MAX_CONCURRENT_WRITE_SEGMENTS = 2;
	private final static int DEFAULT_MAX_CONCURRENT_READ_SEGMENTS = 1;
	private final static int DEFAULT_MAX_CONCURRENT_QUERIES = 100;
	/**
	 * 16 × 1024 × 1024 = 16,777,216, computed in long arithmetic because of the L suffix.
	 */
	private final static long DEFAULT_MAX_META_INDEX_CACHE_SIZE = 16L * 1024 * 1024;
	/**
	 * 64 × 1024 × 1024 = 67,108,864. As with the meta index cache, the constructor allows zero but
	 * not negatives.
	 */
	private final static long DEFAULT_MAX_INDEX_CACHE_SIZE = 64L * 1024 * 1024;
	/**
	 * 100_000 is an int literal widened to long on assignment; the underscore is only a digit
	 * separator.
	 */
	private final static long DEFAULT_MAX_UNIT_EXPORTER_CACHE_SIZE = 100_000;
	private final static int DEFAULT_MAX_ESI_INDEX_CACHE_SIZE = 16;
	private final static int DEFAULT_MAX_CACHED_SOURCE_PORTS = 50;
	/**
	 * The constructor rejects only negatives here, so zero is accepted, unlike the segment
	 * interval, which must be strictly positive.
	 */
	private final static long DEFAULT_MAX_QUERY_AGE_MILLIS = Long.MAX_VALUE;
	private final static int DEFAULT_MAX_OPTIONS_RECORD_CACHE_SIZE = 10_000;
	/**
	 * This default can only be replaced through the full constructor, since no set method takes
	 * this value.
	 */
	private final static int DEFAULT_MAX_TEMPLATE_INDEX_SIZE = 100;
	private final static boolean DEFAULT_COMPRESS_SAMPLE_TIMES = true;
	private final static boolean DEFAULT_COMPRESS_SAMPLE_VALUE_LENGTHS = true;
	/**
	 * Evaluated once when the class initializes. Every configuration built with the one-argument
	 * constructor therefore holds this same Compressor reference.
	 */
	private final static Compressor DEFAULT_COMPRESSOR = Compressors.getDefaultCompressor();
	/**
	 * Both duplicate-suppression flags and the cache statistics flag start false.
	 */
	private final static boolean DEFAULT_SUPPRESS_DUPLICATE_TEMPLATE_RECORDS = false;
	private final static boolean DEFAULT_SUPPRESS_DUPLICATE_OPTIONS_RECORDS = false;
	private final static boolean DEFAULT_RECORD_CACHE_STATS = false;

	/**
	 * Checked only for null; the constructor does not touch the filesystem.
	 */
	private final File storeDir;
	/**
	 * Must be greater than zero; set by the full constructor or by setMaxDataFileLength.
	 */
	private final long maxDataFileLength;
	/**
	 * Must be greater than zero, enforced with the same strict check as the data file length.
	 */
	private final long maxDataSegmentLength;
	/**
	 * Must be greater than zero, so a zero or negative interval cannot be stored.
	 */
	private final long maxSegmentIntervalMillis;
	/**
	 * Must be greater than zero, checked with the same strict bound as the segment interval.
	 */
	private final long segmentRecoveryLogWriteIntervalMillis;
	/**
	 * May be zero; only negatives are rejected.
	 */
	private final int segmentRecoveryLogExporterSegmentFlushInterval;
	/**
	 * At least one, as are the read-segment and query limits below.
	 */
	private final int maxConcurrentWriteSegments;
	private final int maxConcurrentReadSegments;
	private final int maxConcurrentQueries;
	/**
	 * The cache bounds from here through maxTemplateIndexSize may each be zero, but never
	 * negative.
	 */
	private final long maxMetaIndexCacheSize;
	private final long maxIndexCacheSize;
	private final long maxUnitExporterCacheSize;
	private final int maxEsiIndexCacheSize;
	private final int maxCachedSourcePorts;
	/**
	 * May be zero; only negatives are rejected.
	 */
	private final long maxQueryAgeMillis;
	private final int maxOptionsRecordCacheSize;
	private final int maxTemplateIndexSize;
	/**
	 * Never null after construction, because a null list is rejected before assignment. It may be
	 * empty, which is the default.
	 */
	private final ImmutableList<InfoElementId> optionsRecordCacheKeyFields;
	private final boolean compressSampleTimes;
	private final boolean compressSampleValueLengths;
	/**
	 * Stored exactly as passed, either DEFAULT_COMPRESSOR or the value given to setCompressor or
	 * the full constructor.
	 */
	private final Compressor compressor;
	private final boolean suppressDuplicateTemplateRecords;
	private final boolean suppressDuplicateOptionsRecords;
	private final boolean recordCacheStats;

	/**
	 * Starts every setting but the directory at its default, with an empty key-field list. A null
	 * storeDir still fails, because the checks live in the delegated constructor.
	 */
	public FlowStoreConfig(final File storeDir) {
		this(storeDir,
				DEFAULT_MAX_DATA_FILE_LENGTH,
				DEFAULT_MAX_DATA_SEGMENT_LENGTH,
				DEFAULT_MAX_SEGMENT_INTERVAL_MILLIS,
				DEFAULT_SEGMENT_RECOVERY_LOG_WRITE_INTERVAL_MILLIS,
				DEFAULT_SEGMENT_RECOVERY_LOG_EXPORTER_SEGMENT_FLUSH_INTERVAL,
				DEFAULT_MAX_CONCURRENT_WRITE_SEGMENTS,
				DEFAULT_MAX_CONCURRENT_READ_SEGMENTS,
				DEFAULT_MAX_CONCURRENT_QUERIES,
				DEFAULT_MAX_META_INDEX_CACHE_SIZE,
				DEFAULT_MAX_INDEX_CACHE_SIZE,
				DEFAULT_MAX_UNIT_EXPORTER_CACHE_SIZE,
				DEFAULT_MAX_ESI_INDEX_CACHE_SIZE,
				DEFAULT_MAX_CACHED_SOURCE_PORTS,
				DEFAULT_MAX_QUERY_AGE_MILLIS,
				DEFAULT_MAX_OPTIONS_RECORD_CACHE_SIZE,
				DEFAULT_MAX_TEMPLATE_INDEX_SIZE,
				CollectionUtils.emptyImmutableList(),
				DEFAULT_COMPRESS_SAMPLE_TIMES,
				DEFAULT_COMPRESS_SAMPLE_VALUE_LENGTHS,
				DEFAULT_COMPRESSOR,
				DEFAULT_SUPPRESS_DUPLICATE_TEMPLATE_RECORDS,
				DEFAULT_SUPPRESS_DUPLICATE_OPTIONS_RECORDS,
				DEFAULT_RECORD_CACHE_STATS
		);
	}

	/**
	 * Arguments are positional, and several neighbours share a type, such as the four longs at the
	 * front. Swapped arguments would therefore still compile, so any new field must be added in
	 * the same slot in this signature and in every set method. Checks run in order and the first
	 * one that fails throws.
	 */
	public FlowStoreConfig(
			final File storeDir,
			final long maxDataFileLength,
			final long maxDataSegmentLength,
			final long maxSegmentIntervalMillis,
			final long segmentRecoveryLogWriteIntervalMillis,
			final int segmentRecoveryLogExporterSegmentFlushInterval,
			final int maxConcurrentWriteSegments,
			final int maxConcurrentReadSegments,
			final int maxConcurrentQueries,
			final long maxMetaIndexCacheSize,
			final long maxIndexCacheSize,
			final long maxUnitExporterCacheSize,
			final int maxEsiIndexCacheSize,
			final int maxCachedSourcePorts,
			final long maxQueryAgeMillis,
			final int maxOptionsRecordCacheSize,
			final int maxTemplateIndexSize,
			final List<InfoElementId> optionsRecordCacheKeyFields,
			final boolean compressSampleTimes,
			final boolean compressSampleValueLengths,
			final Compressor compressor,
			final boolean suppressDuplicateTemplateRecords,
			final boolean suppressDuplicateOptionsRecords,
			final boolean recordCacheStats) {

		// storeDir is the only setting with no default, so null is refused outright.
		if (storeDir == null) {
			throw new IllegalArgumentException("storeDir is null");
		}

		// The next four checks are strict: zero fails as well as negatives. For example, a
		// maxDataFileLength of 0 throws here.
		if (maxDataFileLength <= 0) {
			throw new IllegalArgumentException("maxDataFileLength must be greater than zero");
		}
		if (maxDataSegmentLength <= 0) {
			throw new IllegalArgumentException("maxDataSegmentLength must be greater than zero");
		}
		if (maxSegmentIntervalMillis <= 0) {
			throw new IllegalArgumentException("maxSegmentIntervalMillis must be greater than zero");
		}
		if (segmentRecoveryLogWriteIntervalMillis <= 0) {
			throw new IllegalArgumentException("segmentRecoveryLogWriteIntervalMillis must be greater than zero");
		}
		// Zero is a legal value for this flush interval, so this check uses < 0 rather than <= 0.
		if (segmentRecoveryLogExporterSegmentFlushInterval < 0) {
			throw new IllegalArgumentException("segmentRecoveryLogExporterSegmentFlushInterval is negative");
		}
		// The three concurrency limits use < 1, so a value of 0 throws, e.g.
		// setMaxConcurrentQueries(0).
		if (maxConcurrentWriteSegments < 1) {
			throw new IllegalArgumentException("maxConcurrentWriteSegments must be greater than zero");
		}
		if (maxConcurrentReadSegments < 1) {
			throw new IllegalArgumentException("maxConcurrentReadSegments must be greater than zero");
		}
		if (maxConcurrentQueries < 1) {
			throw new IllegalArgumentException("maxConcurrentQueries must be greater than zero");
		}
		// From here on, cache bounds and counts may be zero. Only negative values throw.
		if (maxMetaIndexCacheSize < 0) {
			throw new IllegalArgumentException("maxMetaIndexCacheSize is negative");
		}
		if (maxIndexCacheSize < 0) {
			throw new IllegalArgumentException("maxIndexCacheSize is negative");
		}
		if (maxUnitExporterCacheSize < 0) {
			throw new IllegalArgumentException("maxUnitExporterCacheSize is negative");
		}
		if (maxEsiIndexCacheSize < 0) {
			throw new IllegalArgumentException("maxEsiIndexCacheSize is negative");
		}
		if (maxCachedSourcePorts < 0) {
			throw new IllegalArgumentException("maxCachedSourcePorts is negative");
		}
		// Unlike maxSegmentIntervalMillis, a query age of zero is accepted.
		if (maxQueryAgeMillis < 0) {
			throw new IllegalArgumentException("maxQueryAgeMillis is negative");
		}
		// These two messages append the rejected value, e.g. "maxOptionsRecordCacheSize is
		// negative: -1".
		if (maxOptionsRecordCacheSize < 0) {
			throw new IllegalArgumentException("maxOptionsRecordCacheSize is negative: " + maxOptionsRecordCacheSize);
		}
		if (maxTemplateIndexSize < 0) {
			throw new IllegalArgumentException("maxTemplateIndexSize is negative: " + maxTemplateIndexSize);
		}
		// An empty list is allowed; only null throws.
		if (optionsRecordCacheKeyFields == null) {
			throw new IllegalArgumentException("optionsRecordCacheKeyFields is null");
		}

		// Fields are assigned only after every check has passed, so a throwing constructor never
		// yields a partly filled object.
		this.storeDir = storeDir;
		this.maxDataFileLength = maxDataFileLength;
		this.maxDataSegmentLength = maxDataSegmentLength;
		this.maxSegmentIntervalMillis = maxSegmentIntervalMillis;
		this.segmentRecoveryLogWriteIntervalMillis = segmentRecoveryLogWriteIntervalMillis;
		this.segmentRecoveryLogExporterSegmentFlushInterval = segmentRecoveryLogExporterSegmentFlushInterval;
		this.maxConcurrentWriteSegments = maxConcurrentWriteSegments;
		this.maxConcurrentReadSegments = maxConcurrentReadSegments;
		this.maxConcurrentQueries = maxConcurrentQueries;
		this.maxMetaIndexCacheSize = maxMetaIndexCacheSize;
		this.maxIndexCacheSize = maxIndexCacheSize;
		this.maxUnitExporterCacheSize = maxUnitExporterCacheSize;
		this.maxEsiIndexCacheSize = maxEsiIndexCacheSize;
		// These assignments run in a different order from the parameters, but each value goes to
		// its own field, so the order has no effect.
		this.maxOptionsRecordCacheSize = maxOptionsRecordCacheSize;
		this.maxTemplateIndexSize = maxTemplateIndexSize;
		this.maxCachedSourcePorts = maxCachedSourcePorts;
		this.maxQueryAgeMillis = maxQueryAgeMillis;
		// The incoming List is run through CollectionUtils.toImmutableList, so the field and its
		// getter carry the ImmutableList type. Set methods pass the stored list back through this
		// same call.
		this.optionsRecordCacheKeyFields = CollectionUtils.toImmutableList(optionsRecordCacheKeyFields);
		this.compressSampleTimes = compressSampleTimes;
		this.compressSampleValueLengths = compressSampleValueLengths;
		this.compressor = compressor;
		this.suppressDuplicateTemplateRecords = suppressDuplicateTemplateRecords;
		this.suppressDuplicateOptionsRecords = suppressDuplicateOptionsRecords;
		this.recordCacheStats = recordCacheStats;
	}

	/**
	 * Copies every current field into a new instance with only storeDir replaced. A null directory
	 * throws from the constructor, and the receiver keeps its old directory.
	 */
	public FlowStoreConfig setStoreDir(final File storeDir) {
		return new FlowStoreConfig(
				storeDir,
				this.maxDataFileLength,
				this.maxDataSegmentLength,
				this.maxSegmentIntervalMillis,
				this.segmentRecoveryLogWriteIntervalMillis,
				this.segmentRecoveryLogExporterSegmentFlushInterval,
				this.maxConcurrentWriteSegments,
				this.maxConcurrentReadSegments,
				this.maxConcurrentQueries,
				this.maxMetaIndexCacheSize,
				this.maxIndexCacheSize,
				this.maxUnitExporterCacheSize,
				this.maxEsiIndexCacheSize,
				this.maxCachedSourcePorts,
				this.maxQueryAgeMillis,
				this.maxOptionsRecordCacheSize,
				this.maxTemplateIndexSize,
				this.optionsRecordCacheKeyFields,
				this.compressSampleTimes,
				this.compressSampleValueLengths,
				this.compressor,
				this.suppressDuplicateTemplateRecords,
				this.suppressDuplicateOptionsRecords,
				this.recordCacheStats
		);
	}

	/**
	 * Replaces only maxDataFileLength. A value of 0 or below throws, e.g. setMaxDataFileLength(0).
	 */
	public FlowStoreConfig setMaxDataFileLength(final long maxDataFileLength) {
		return new FlowStoreConfig(
				this.storeDir,
				maxDataFileLength,
				this.maxDataSegmentLength,
				this.maxSegmentIntervalMillis,
				this.segmentRecoveryLogWriteIntervalMillis,
				this.segmentRecoveryLogExporterSegmentFlushInterval,
				this.maxConcurrentWriteSegments,
				this.maxConcurrentReadSegments,
				this.maxConcurrentQueries,
				this.maxMetaIndexCacheSize,
				this.maxIndexCacheSize,
				this.maxUnitExporterCacheSize,
				this.maxEsiIndexCacheSize,
				this.maxCachedSourcePorts,
				this.maxQueryAgeMillis,
				this.maxOptionsRecordCacheSize,
				this.maxTemplateIndexSize,
				this.optionsRecordCacheKeyFields,
				this.compressSampleTimes,
				this.compressSampleValueLengths,
				this.compressor,
				this.suppressDuplicateTemplateRecords,
				this.suppressDuplicateOptionsRecords,
				this.recordCacheStats
		);
	}

	/**
	 * Replaces only maxDataSegmentLength. Zero or negative throws, and the receiver is left as it
	 * was.
	 */
	public FlowStoreConfig setMaxDataSegmentLength(final long maxDataSegmentLength) {
		return new FlowStoreConfig(
				this.storeDir,
				this.maxDataFileLength,
				maxDataSegmentLength,
				this.maxSegmentIntervalMillis,
				this.segmentRecoveryLogWriteIntervalMillis,
				this.segmentRecoveryLogExporterSegmentFlushInterval,
				this.maxConcurrentWriteSegments,
				this.maxConcurrentReadSegments,
				this.maxConcurrentQueries,
				this.maxMetaIndexCacheSize,
				this.maxIndexCacheSize,
				this.maxUnitExporterCacheSize,
				this.maxEsiIndexCacheSize,
				this.maxCachedSourcePorts,
				this.maxQueryAgeMillis,
				this.maxOptionsRecordCacheSize,
				this.maxTemplateIndexSize,
				this.optionsRecordCacheKeyFields,
				this.compressSampleTimes,
				this.compressSampleValueLengths,
				this.compressor,
				this.suppressDuplicateTemplateRecords,
				this.suppressDuplicateOptionsRecords,
				this.recordCacheStats
		);
	}

	/**
	 * Replaces only maxSegmentIntervalMillis. Because the check is strict, 0 throws, while
	 * Long.MAX_VALUE is accepted.
	 */
	public FlowStoreConfig setMaxSegmentIntervalMillis(final long maxSegmentIntervalMillis) {
		return new FlowStoreConfig(
				this.storeDir,
				this.maxDataFileLength,
				this.maxDataSegmentLength,
				maxSegmentIntervalMillis,
				this.segmentRecoveryLogWriteIntervalMillis,
				this.segmentRecoveryLogExporterSegmentFlushInterval,
				this.maxConcurrentWriteSegments,
				this.maxConcurrentReadSegments,
				this.maxConcurrentQueries,
				this.maxMetaIndexCacheSize,
				this.maxIndexCacheSize,
				this.maxUnitExporterCacheSize,
				this.maxEsiIndexCacheSize,
				this.maxCachedSourcePorts,
				this.maxQueryAgeMillis,
				this.maxOptionsRecordCacheSize,
				this.maxTemplateIndexSize,
				this.optionsRecordCacheKeyFields,
				this.compressSampleTimes,
				this.compressSampleValueLengths,
				this.compressor,
				this.suppressDuplicateTemplateRecords,
				this.suppressDuplicateOptionsRecords,
				this.recordCacheStats
		);
	}

	/**
	 * Replaces only segmentRecoveryLogWriteIntervalMillis. It must be greater than zero to pass
	 * the constructor check.
	 */
	public FlowStoreConfig setSegmentRecoveryLogWriteIntervalMillis(final long segmentRecoveryLogWriteIntervalMillis) {
		return new FlowStoreConfig(
				this.storeDir,
				this.maxDataFileLength,
				this.maxDataSegmentLength,
				this.maxSegmentIntervalMillis,
				segmentRecoveryLogWriteIntervalMillis,
				this.segmentRecoveryLogExporterSegmentFlushInterval,
				this.maxConcurrentWriteSegments,
				this.maxConcurrentReadSegments,
				this.maxConcurrentQueries,
				this.maxMetaIndexCacheSize,
				this.maxIndexCacheSize,
				this.maxUnitExporterCacheSize,
				this.maxEsiIndexCacheSize,
				this.maxCachedSourcePorts,
				this.maxQueryAgeMillis,
				this.maxOptionsRecordCacheSize,
				this.maxTemplateIndexSize,
				this.optionsRecordCacheKeyFields,
				this.compressSampleTimes,
				this.compressSampleValueLengths,
				this.compressor,
				this.suppressDuplicateTemplateRecords,
				this.suppressDuplicateOptionsRecords,
				this.recordCacheStats
		);
	}

	/**
	 * Replaces only segmentRecoveryLogExporterSegmentFlushInterval. Zero is accepted and any
	 * negative value throws.
	 */
	public FlowStoreConfig setSegmentRecoveryLogExporterSegmentFlushInterval(final int segmentRecoveryLogExporterSegmentFlushInterval) {
		return new FlowStoreConfig(
				this.storeDir,
				this.maxDataFileLength,
				this.maxDataSegmentLength,
				this.maxSegmentIntervalMillis,
				this.segmentRecoveryLogWriteIntervalMillis,
				segmentRecoveryLogExporterSegmentFlushInterval,
				this.maxConcurrentWriteSegments,
				this.maxConcurrentReadSegments,
				this.maxConcurrentQueries,
				this.maxMetaIndexCacheSize,
				this.maxIndexCacheSize,
				this.maxUnitExporterCacheSize,
				this.maxEsiIndexCacheSize,
				this.maxCachedSourcePorts,
				this.maxQueryAgeMillis,
				this.maxOptionsRecordCacheSize,
				this.maxTemplateIndexSize,
				this.optionsRecordCacheKeyFields,
				this.compressSampleTimes,
				this.compressSampleValueLengths,
				this.compressor,
				this.suppressDuplicateTemplateRecords,
				this.suppressDuplicateOptionsRecords,
				this.recordCacheStats
		);
	}

	/**
	 * Replaces only maxQueryAgeMillis. Zero is accepted, while -1 throws.
	 */
	public FlowStoreConfig setMaxQueryAgeMillis(final long maxQueryAgeMillis) {
		return new FlowStoreConfig(
				this.storeDir,
				this.maxDataFileLength,
				this.maxDataSegmentLength,
				this.maxSegmentIntervalMillis,
				this.segmentRecoveryLogWriteIntervalMillis,
				this.segmentRecoveryLogExporterSegmentFlushInterval,
				this.maxConcurrentWriteSegments,
				this.maxConcurrentReadSegments,
				this.maxConcurrentQueries,
				this.maxMetaIndexCacheSize,
				this.maxIndexCacheSize,
				this.maxUnitExporterCacheSize,
				this.maxEsiIndexCacheSize,
				this.maxCachedSourcePorts,
				maxQueryAgeMillis,
				this.maxOptionsRecordCacheSize,
				this.maxTemplateIndexSize,
				this.optionsRecordCacheKeyFields,
				this.compressSampleTimes,
				this.compressSampleValueLengths,
				this.compressor,
				this.suppressDuplicateTemplateRecords,
				this.suppressDuplicateOptionsRecords,
				this.recordCacheStats
		);
	}

	/**
	 * Replaces only maxOptionsRecordCacheSize. A negative value throws with the value in the
	 * message.
	 */
	public FlowStoreConfig setMaxOptionsRecordCacheSize(final int maxOptionsRecordCacheSize) {
		return new FlowStoreConfig(
				this.storeDir,
				this.maxDataFileLength,
				this.maxDataSegmentLength,
				this.maxSegmentIntervalMillis,
				this.segmentRecoveryLogWriteIntervalMillis,
				this.segmentRecoveryLogExporterSegmentFlushInterval,
				this.maxConcurrentWriteSegments,
				this.maxConcurrentReadSegments,
				this.maxConcurrentQueries,
				this.maxMetaIndexCacheSize,
				this.maxIndexCacheSize,
				this.maxUnitExporterCacheSize,
				this.maxEsiIndexCacheSize,
				this.maxCachedSourcePorts,
				this.maxQueryAgeMillis,
				maxOptionsRecordCacheSize,
				this.maxTemplateIndexSize,
				this.optionsRecordCacheKeyFields,
				this.compressSampleTimes,
				this.compressSampleValueLengths,
				this.compressor,
				this.suppressDuplicateTemplateRecords,
				this.suppressDuplicateOptionsRecords,
				this.recordCacheStats
		);
	}

	/**
	 * Replaces only the key-field list, which is then converted to an ImmutableList in the
	 * constructor. Passing null throws; an empty list is accepted.
	 */
	public FlowStoreConfig setOptionsRecordCacheKeyFields(final List<InfoElementId> optionsRecordCacheKeyFields) {
		return new FlowStoreConfig(
				this.storeDir,
				this.maxDataFileLength,
				this.maxDataSegmentLength,
				this.maxSegmentIntervalMillis,
				this.segmentRecoveryLogWriteIntervalMillis,
				this.segmentRecoveryLogExporterSegmentFlushInterval,
				this.maxConcurrentWriteSegments,
				this.maxConcurrentReadSegments,
				this.maxConcurrentQueries,
				this.maxMetaIndexCacheSize,
				this.maxIndexCacheSize,
				this.maxUnitExporterCacheSize,
				this.maxEsiIndexCacheSize,
				this.maxCachedSourcePorts,
				this.maxQueryAgeMillis,
				this.maxOptionsRecordCacheSize,
				this.maxTemplateIndexSize,
				optionsRecordCacheKeyFields,
				this.compressSampleTimes,
				this.compressSampleValueLengths,
				this.compressor,
				this.suppressDuplicateTemplateRecords,
				this.suppressDuplicateOptionsRecords,
				this.recordCacheStats
		);
	}

	/**
	 * Replaces only the compressor reference. All other settings, including the two compression
	 * flags, are carried over unchanged.
	 */
	public FlowStoreConfig setCompressor(final Compressor compressor) {
		return new FlowStoreConfig(
				this.storeDir,
				this.maxDataFileLength,
				this.maxDataSegmentLength,
				this.maxSegmentIntervalMillis,
				this.segmentRecoveryLogWriteIntervalMillis,
				this.segmentRecoveryLogExporterSegmentFlushInterval,
				this.maxConcurrentWriteSegments,
				this.maxConcurrentReadSegments,
				this.maxConcurrentQueries,
				this.maxMetaIndexCacheSize,
				this.maxIndexCacheSize,
				this.maxUnitExporterCacheSize,
				this.maxEsiIndexCacheSize,
				this.maxCachedSourcePorts,
				this.maxQueryAgeMillis,
				this.maxOptionsRecordCacheSize,
				this.maxTemplateIndexSize,
				this.optionsRecordCacheKeyFields,
				this.compressSampleTimes,
				this.compressSampleValueLengths,
				compressor,
				this.suppressDuplicateTemplateRecords,
				this.suppressDuplicateOptionsRecords,
				this.recordCacheStats
		);
	}

	/**
	 * Replaces only maxConcurrentReadSegments. Values below 1 throw.
	 */
	public FlowStoreConfig setMaxConcurrentReadSegments(final int maxConcurrentReadSegments) {
		return new FlowStoreConfig(
				this.storeDir,
				this.maxDataFileLength,
				this.maxDataSegmentLength,
				this.maxSegmentIntervalMillis,
				this.segmentRecoveryLogWriteIntervalMillis,
				this.segmentRecoveryLogExporterSegmentFlushInterval,
				this.maxConcurrentWriteSegments,
				maxConcurrentReadSegments,
				this.maxConcurrentQueries,
				this.maxMetaIndexCacheSize,
				this.maxIndexCacheSize,
				this.maxUnitExporterCacheSize,
				this.maxEsiIndexCacheSize,
				this.maxCachedSourcePorts,
				this.maxQueryAgeMillis,
				this.maxOptionsRecordCacheSize,
				this.maxTemplateIndexSize,
				this.optionsRecordCacheKeyFields,
				this.compressSampleTimes,
				this.compressSampleValueLengths,
				this.compressor,
				this.suppressDuplicateTemplateRecords,
				this.suppressDuplicateOptionsRecords,
				this.recordCacheStats
		);
	}

	/**
	 * Replaces only maxConcurrentWriteSegments. Values below 1 throw, e.g. 0.
	 */
	public FlowStoreConfig setMaxConcurrentWriteSegments(final int maxConcurrentWriteSegments) {
		return new FlowStoreConfig(
				this.storeDir,
				this.maxDataFileLength,
				this.maxDataSegmentLength,
				this.maxSegmentIntervalMillis,
				this.segmentRecoveryLogWriteIntervalMillis,
				this.segmentRecoveryLogExporterSegmentFlushInterval,
				maxConcurrentWriteSegments,
				this.maxConcurrentReadSegments,
				this.maxConcurrentQueries,
				this.maxMetaIndexCacheSize,
				this.maxIndexCacheSize,
				this.maxUnitExporterCacheSize,
				this.maxEsiIndexCacheSize,
				this.maxCachedSourcePorts,
				this.maxQueryAgeMillis,
				this.maxOptionsRecordCacheSize,
				this.maxTemplateIndexSize,
				this.optionsRecordCacheKeyFields,
				this.compressSampleTimes,
				this.compressSampleValueLengths,
				this.compressor,
				this.suppressDuplicateTemplateRecords,
				this.suppressDuplicateOptionsRecords,
				this.recordCacheStats
		);
	}

	/**
	 * Replaces only maxConcurrentQueries. It must be at least 1.
	 */
	public FlowStoreConfig setMaxConcurrentQueries(final int maxConcurrentQueries) {
		return new FlowStoreConfig(
				this.storeDir,
				this.maxDataFileLength,
				this.maxDataSegmentLength,
				this.maxSegmentIntervalMillis,
				this.segmentRecoveryLogWriteIntervalMillis,
				this.segmentRecoveryLogExporterSegmentFlushInterval,
				this.maxConcurrentWriteSegments,
				this.maxConcurrentReadSegments,
				maxConcurrentQueries,
				this.maxMetaIndexCacheSize,
				this.maxIndexCacheSize,
				this.maxUnitExporterCacheSize,
				this.maxEsiIndexCacheSize,
				this.maxCachedSourcePorts,
				this.maxQueryAgeMillis,
				this.maxOptionsRecordCacheSize,
				this.maxTemplateIndexSize,
				this.optionsRecordCacheKeyFields,
				this.compressSampleTimes,
				this.compressSampleValueLengths,
				this.compressor,
				this.suppressDuplicateTemplateRecords,
				this.suppressDuplicateOptionsRecords,
				this.recordCacheStats
		);
	}

	/**
	 * Replaces only maxMetaIndexCacheSize. Zero passes and negatives throw.
	 */
	public FlowStoreConfig setMaxMetaIndexCacheSize(final long maxMetaIndexCacheSize) {
		return new FlowStoreConfig(
				this.storeDir,
				this.maxDataFileLength,
				this.maxDataSegmentLength,
				this.maxSegmentIntervalMillis,
				this.segmentRecoveryLogWriteIntervalMillis,
				this.segmentRecoveryLogExporterSegmentFlushInterval,
				this.maxConcurrentWriteSegments,
				this.maxConcurrentReadSegments,
				this.maxConcurrentQueries,
				maxMetaIndexCacheSize,
				this.maxIndexCacheSize,
				this.maxUnitExporterCacheSize,
				this.maxEsiIndexCacheSize,
				this.maxCachedSourcePorts,
				this.maxQueryAgeMillis,
				this.maxOptionsRecordCacheSize,
				this.maxTemplateIndexSize,
				this.optionsRecordCacheKeyFields,
				this.compressSampleTimes,
				this.compressSampleValueLengths,
				this.compressor,
				this.suppressDuplicateTemplateRecords,
				this.suppressDuplicateOptionsRecords,
				this.recordCacheStats
		);
	}

	/**
	 * Replaces only maxIndexCacheSize. Zero passes and negatives throw.
	 */
	public FlowStoreConfig setMaxIndexCacheSize(final long maxIndexCacheSize) {
		return new FlowStoreConfig(
				this.storeDir,
				this.maxDataFileLength,
				this.maxDataSegmentLength,
				this.maxSegmentIntervalMillis,
				this.segmentRecoveryLogWriteIntervalMillis,
				this.segmentRecoveryLogExporterSegmentFlushInterval,
				this.maxConcurrentWriteSegments,
				this.maxConcurrentReadSegments,
				this.maxConcurrentQueries,
				this.maxMetaIndexCacheSize,
				maxIndexCacheSize,
				this.maxUnitExporterCacheSize,
				this.maxEsiIndexCacheSize,
				this.maxCachedSourcePorts,
				this.maxQueryAgeMillis,
				this.maxOptionsRecordCacheSize,
				this.maxTemplateIndexSize,
				this.optionsRecordCacheKeyFields,
				this.compressSampleTimes,
				this.compressSampleValueLengths,
				this.compressor,
				this.suppressDuplicateTemplateRecords,
				this.suppressDuplicateOptionsRecords,
				this.recordCacheStats
		);
	}

	/**
	 * Replaces only maxUnitExporterCacheSize. Zero passes and negatives throw.
	 */
	public FlowStoreConfig setMaxUnitExporterCacheSize(final long maxUnitExporterCacheSize) {
		return new FlowStoreConfig(
				this.storeDir,
				this.maxDataFileLength,
				this.maxDataSegmentLength,
				this.maxSegmentIntervalMillis,
				this.segmentRecoveryLogWriteIntervalMillis,
				this.segmentRecoveryLogExporterSegmentFlushInterval,
				this.maxConcurrentWriteSegments,
				this.maxConcurrentReadSegments,
				this.maxConcurrentQueries,
				this.maxMetaIndexCacheSize,
				this.maxIndexCacheSize,
				maxUnitExporterCacheSize,
				this.maxEsiIndexCacheSize,
				this.maxCachedSourcePorts,
				this.maxQueryAgeMillis,
				this.maxOptionsRecordCacheSize,
				this.maxTemplateIndexSize,
				this.optionsRecordCacheKeyFields,
				this.compressSampleTimes,
				this.compressSampleValueLengths,
				this.compressor,
				this.suppressDuplicateTemplateRecords,
				this.suppressDuplicateOptionsRecords,
				this.recordCacheStats
		);
	}

	/**
	 * Replaces only maxEsiIndexCacheSize. Zero passes and negatives throw.
	 */
	public FlowStoreConfig setMaxEsiIndexCacheSize(final int maxEsiIndexCacheSize) {
		return new FlowStoreConfig(
				this.storeDir,
				this.maxDataFileLength,
				this.maxDataSegmentLength,
				this.maxSegmentIntervalMillis,
				this.segmentRecoveryLogWriteIntervalMillis,
				this.segmentRecoveryLogExporterSegmentFlushInterval,
				this.maxConcurrentWriteSegments,
				this.maxConcurrentReadSegments,
				this.maxConcurrentQueries,
				this.maxMetaIndexCacheSize,
				this.maxIndexCacheSize,
				this.maxUnitExporterCacheSize,
				maxEsiIndexCacheSize,
				this.maxCachedSourcePorts,
				this.maxQueryAgeMillis,
				this.maxOptionsRecordCacheSize,
				this.maxTemplateIndexSize,
				this.optionsRecordCacheKeyFields,
				this.compressSampleTimes,
				this.compressSampleValueLengths,
				this.compressor,
				this.suppressDuplicateTemplateRecords,
				this.suppressDuplicateOptionsRecords,
				this.recordCacheStats
		);
	}

	/**
	 * Replaces only maxCachedSourcePorts. Zero passes and negatives throw.
	 */
	public FlowStoreConfig setMaxCachedSourcePorts(final int maxCachedSourcePorts) {
		return new FlowStoreConfig(
				this.storeDir,
				this.maxDataFileLength,
				this.maxDataSegmentLength,
				this.maxSegmentIntervalMillis,
				this.segmentRecoveryLogWriteIntervalMillis,
				this.segmentRecoveryLogExporterSegmentFlushInterval,
				this.maxConcurrentWriteSegments,
				this.maxConcurrentReadSegments,
				this.maxConcurrentQueries,
				this.maxMetaIndexCacheSize,
				this.maxIndexCacheSize,
				this.maxUnitExporterCacheSize,
				this.maxEsiIndexCacheSize,
				maxCachedSourcePorts,
				this.maxQueryAgeMillis,
				this.maxOptionsRecordCacheSize,
				this.maxTemplateIndexSize,
				this.optionsRecordCacheKeyFields,
				this.compressSampleTimes,
				this.compressSampleValueLengths,
				this.compressor,
				this.suppressDuplicateTemplateRecords,
				this.suppressDuplicateOptionsRecords,
				this.recordCacheStats
		);
	}

	/**
	 * Replaces only compressSampleTimes. Boolean settings have no check, so this copy cannot fail
	 * on the new value.
	 */
	public FlowStoreConfig setCompressSampleTimes(final boolean compressSampleTimes) {
		return new FlowStoreConfig(
				this.storeDir,
				this.maxDataFileLength,
				this.maxDataSegmentLength,
				this.maxSegmentIntervalMillis,
				this.segmentRecoveryLogWriteIntervalMillis,
				this.segmentRecoveryLogExporterSegmentFlushInterval,
				this.maxConcurrentWriteSegments,
				this.maxConcurrentReadSegments,
				this.maxConcurrentQueries,
				this.maxMetaIndexCacheSize,
				this.maxIndexCacheSize,
				this.maxUnitExporterCacheSize,
				this.maxEsiIndexCacheSize,
				this.maxCachedSourcePorts,
				this.maxQueryAgeMillis,
				this.maxOptionsRecordCacheSize,
				this.maxTemplateIndexSize,
				this.optionsRecordCacheKeyFields,
				compressSampleTimes,
				this.compressSampleValueLengths,
				this.compressor,
				this.suppressDuplicateTemplateRecords,
				this.suppressDuplicateOptionsRecords,
				this.recordCacheStats
		);
	}

	/**
	 * Replaces only compressSampleValueLengths; the compressSampleTimes flag is carried over as it
	 * is.
	 */
	public FlowStoreConfig setCompressSampleValueLengths(final boolean compressSampleValueLengths) {
		return new FlowStoreConfig(
				this.storeDir,
				this.maxDataFileLength,
				this.maxDataSegmentLength,
				this.maxSegmentIntervalMillis,
				this.segmentRecoveryLogWriteIntervalMillis,
				this.segmentRecoveryLogExporterSegmentFlushInterval,
				this.maxConcurrentWriteSegments,
				this.maxConcurrentReadSegments,
				this.maxConcurrentQueries,
				this.maxMetaIndexCacheSize,
				this.maxIndexCacheSize,
				this.maxUnitExporterCacheSize,
				this.maxEsiIndexCacheSize,
				this.maxCachedSourcePorts,
				this.maxQueryAgeMillis,
				this.maxOptionsRecordCacheSize,
				this.maxTemplateIndexSize,
				this.optionsRecordCacheKeyFields,
				this.compressSampleTimes,
				compressSampleValueLengths,
				this.compressor,
				this.suppressDuplicateTemplateRecords,
				this.suppressDuplicateOptionsRecords,
				this.recordCacheStats
		);
	}

	/**
	 * Replaces only recordCacheStats, the last constructor argument.
	 */
	public FlowStoreConfig setRecordCacheStats(final boolean recordCacheStats) {
		return new FlowStoreConfig(
				this.storeDir,
				this.maxDataFileLength,
				this.maxDataSegmentLength,
				this.maxSegmentIntervalMillis,
				this.segmentRecoveryLogWriteIntervalMillis,
				this.segmentRecoveryLogExporterSegmentFlushInterval,
				this.maxConcurrentWriteSegments,
				this.maxConcurrentReadSegments,
				this.maxConcurrentQueries,
				this.maxMetaIndexCacheSize,
				this.maxIndexCacheSize,
				this.maxUnitExporterCacheSize,
				this.maxEsiIndexCacheSize,
				this.maxCachedSourcePorts,
				this.maxQueryAgeMillis,
				this.maxOptionsRecordCacheSize,
				this.maxTemplateIndexSize,
				this.optionsRecordCacheKeyFields,
				this.compressSampleTimes,
				this.compressSampleValueLengths,
				this.compressor,
				this.suppressDuplicateTemplateRecords,
				this.suppressDuplicateOptionsRecords,
				recordCacheStats
		);
	}

	/**
	 * Replaces only suppressDuplicateTemplateRecords. The options-record flag next to it keeps its
	 * current value.
	 */
	public FlowStoreConfig setSuppressDuplicateTemplateRecords(final boolean suppressDuplicateTemplateRecords) {
		return new FlowStoreConfig(
				this.storeDir,
				this.maxDataFileLength,
				this.maxDataSegmentLength,
				this.maxSegmentIntervalMillis,
				this.segmentRecoveryLogWriteIntervalMillis,
				this.segmentRecoveryLogExporterSegmentFlushInterval,
				this.maxConcurrentWriteSegments,
				this.maxConcurrentReadSegments,
				this.maxConcurrentQueries,
				this.maxMetaIndexCacheSize,
				this.maxIndexCacheSize,
				this.maxUnitExporterCacheSize,
				this.maxEsiIndexCacheSize,
				this.maxCachedSourcePorts,
				this.maxQueryAgeMillis,
				this.maxOptionsRecordCacheSize,
				this.maxTemplateIndexSize,
				this.optionsRecordCacheKeyFields,
				this.compressSampleTimes,
				this.compressSampleValueLengths,
				this.compressor,
				suppressDuplicateTemplateRecords,
				this.suppressDuplicateOptionsRecords,
				this.recordCacheStats
		);
	}

	/**
	 * Replaces only suppressDuplicateOptionsRecords, the second to last constructor argument.
	 */
	public FlowStoreConfig setSuppressDuplicateOptionsRecords(final boolean suppressDuplicateOptionsRecords) {
		return new FlowStoreConfig(
				this.storeDir,
				this.maxDataFileLength,
				this.maxDataSegmentLength,
				this.maxSegmentIntervalMillis,
				this.segmentRecoveryLogWriteIntervalMillis,
				this.segmentRecoveryLogExporterSegmentFlushInterval,
				this.maxConcurrentWriteSegments,
				this.maxConcurrentReadSegments,
				this.maxConcurrentQueries,
				this.maxMetaIndexCacheSize,
				this.maxIndexCacheSize,
				this.maxUnitExporterCacheSize,
				this.maxEsiIndexCacheSize,
				this.maxCachedSourcePorts,
				this.maxQueryAgeMillis,
				this.maxOptionsRecordCacheSize,
				this.maxTemplateIndexSize,
				this.optionsRecordCacheKeyFields,
				this.compressSampleTimes,
				this.compressSampleValueLengths,
				this.compressor,
				this.suppressDuplicateTemplateRecords,
				suppressDuplicateOptionsRecords,
				this.recordCacheStats
		);
	}

	/**
	 * Never null, since the constructor rejects a null directory.
	 */
	public File getStoreDir() {
		return storeDir;
	}

	/**
	 * Always greater than zero.
	 */
	public long getMaxDataFileLength() {
		return maxDataFileLength;
	}

	public long getMaxDataSegmentLength() {
		return maxDataSegmentLength;
	}

	public long getMaxSegmentIntervalMillis() {
		return maxSegmentIntervalMillis;
	}

	/**
	 * Always greater than zero.
	 */
	public long getSegmentRecoveryLogWriteIntervalMillis() {
		return segmentRecoveryLogWriteIntervalMillis;
	}

	/**
	 * Zero or greater.
	 */
	public int getSegmentRecoveryLogExporterSegmentFlushInterval() {
		return segmentRecoveryLogExporterSegmentFlushInterval;
	}

	/**
	 * At least 1, as are the read-segment and query limits returned by the next two getters.
	 */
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

	public long getMaxUnitExporterCacheSize() {
		return maxUnitExporterCacheSize;
	}

	public int getMaxEsiIndexCacheSize() {
		return maxEsiIndexCacheSize;
	}

	public int getMaxCachedSourcePorts() {
		return maxCachedSourcePorts;
	}

	/**
	 * Zero or greater; the default is Long.MAX_VALUE.
	 */
	public long getMaxQueryAgeMillis() {
		return maxQueryAgeMillis;
	}

	public int getMaxOptionsRecordCacheSize() {
		return maxOptionsRecordCacheSize;
	}

	public int getMaxTemplateIndexSize() {
		return maxTemplateIndexSize;
	}

	/**
	 * Returns the stored list itself, never null and possibly empty.
	 */
	public ImmutableList<InfoElementId> getOptionsRecordCacheKeyFields() {
		return optionsRecordCacheKeyFields;
	}

	public boolean isCompressSampleTimes() {
		return compressSampleTimes;
	}

	public boolean isCompressSampleValueLengths() {
		return compressSampleValueLengths;
	}

	/**
	 * Returns the reference held since construction: DEFAULT_COMPRESSOR unless replaced through
	 * setCompressor or the full constructor.
	 */
	public Compressor getCompressor() {
		return compressor;
	}

	/**
	 * Defaults to false, as do the two duplicate-suppression getters below.
	 */
	public boolean isRecordCacheStats() {
		return recordCacheStats;
	}

	public boolean isSuppressDuplicateTemplateRecords() {
		return suppressDuplicateTemplateRecords;
	}

	public boolean isSuppressDuplicateOptionsRecords() {
		return suppressDuplicateOptionsRecords;
	}

}
