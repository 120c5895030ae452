/*
 * Shared helpers for the store's on-disk layout. They map file ids to data and index file names
 * and back, and build filters that pick such files out of a directory. They also pack option flags
 * into int or byte codes, and build CRC32 checksums and long ranges. They narrow units and unit
 * indexes to a segment id range, and render a node's ancestry as a string of ids.
 */
package com.melritix.epic.impl.v4;

import com.melritix.commons.collection.ConvertingIterator;
import com.melritix.commons.collection.tuple.LongRange;
import com.melritix.commons.io.FileFilters;
import com.melritix.commons.text.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

final class EpicStoreUtils {
	
	private EpicStoreUtils() { }
	
	public static final String SEGMENT_RECOVERY_LOG_FILENAME = "srlog";
	
	/**
	 * Returns a new CRC32 per call; Checksum objects hold running state, so each stream of bytes
	 * needs its own.
	 */
	public static Checksum createChecksum() {
		return new CRC32();
	}
	
	public static Supplier<Checksum> getChecksumFactory() {
		return EpicStoreUtils::createChecksum;
	}
	
	/**
	 * Segment-id and time ranges are built with the same flag pair, so both kinds of range treat
	 * their two ends the same way.
	 */
	public static LongRange createSegmentIdRange(long startSegmentId, long endSegmentId) {
		return new LongRange(startSegmentId, endSegmentId, false, true);
	}
	
	public static LongRange createTimeRange(long startTime, long endTime) {
		return new LongRange(startTime, endTime, false, true);
	}
	
	public static final Pattern INDEX_FILE_PATTERN;
	private static final String INDEX_FILE_SUFFIX = ".idx";
	public static final Pattern DATA_FILE_PATTERN;
	private static final String DATA_FILE_SUFFIX = ".dat";
	static {
		// Exactly eight lowercase hex digits, captured as group 1, then the suffix; quote() makes
		// the dot literal. For example "0000001a.idx" matches, but "1a.idx" and "0000001A.idx" do
		// not.
		INDEX_FILE_PATTERN = Pattern.compile("([0-9a-f]{8})" + Pattern.quote(".idx"));
		DATA_FILE_PATTERN = Pattern.compile("([0-9a-f]{8})" + Pattern.quote(".dat"));
	}
	
	/**
	 * Combines the name pattern with a plain-file check, so a directory named like an index file
	 * is left out.
	 */
	public static FileFilter getIndexFileFilter() {
		return FileFilters.andFilter(
				FileFilters.isFileFilter(),
				FileFilters.regexFilter(INDEX_FILE_PATTERN));
	}
	
	public static FileFilter getDataFileFilter() {
		return FileFilters.andFilter(
				FileFilters.isFileFilter(),
				FileFilters.regexFilter(DATA_FILE_PATTERN));
	}
	
	/**
	 * Pairs an index file with the data file of the same id in the same directory; for example
	 * ".../0000001a.idx" gives ".../0000001a.dat".
	 */
	public static File getDataFileForIndexFile(File indexFile) {
		if(indexFile == null) {
			throw new IllegalArgumentException("indexFile is null");
		}
		final int fileId = getIndexFileId(indexFile);
		return getDataFile(indexFile.getParentFile(), fileId);
	}
	
	/**
	 * matches() requires the whole name to fit the pattern; group 1 is read as base-16, so
	 * "0000001a.idx" yields 26.
	 */
	public static int getIndexFileId(File indexFile) {
		final Matcher m = INDEX_FILE_PATTERN.matcher(indexFile.getName());
		if(!m.matches()) {
			throw new RuntimeException("invalid index filename: " + indexFile.getName());
		}
		return Integer.parseInt(m.group(1), 16);
	}
	
	public static int getDataFileId(File dataFile) {
		final Matcher m = DATA_FILE_PATTERN.matcher(dataFile.getName());
		if(!m.matches()) {
			throw new RuntimeException("invalid data filename: " + dataFile.getName());
		}
		return Integer.parseInt(m.group(1), 16);
	}
	
	public static File getDataFile(File dbDir, int fileId) {
		if(dbDir == null) {
			throw new IllegalArgumentException("dbDir is null");
		}
		// "%08x" zero-pads to eight lowercase hex digits, the form the patterns accept, so id 26
		// becomes "0000001a.dat".
		return new File(dbDir, String.format("%08x", fileId) + DATA_FILE_SUFFIX);
	}
	
	public static File getIndexFile(File dbDir, int fileId) {
		if(dbDir == null) {
			throw new IllegalArgumentException("dbDir is null");
		}
		return new File(dbDir, String.format("%08x", fileId) + INDEX_FILE_SUFFIX);
	}
	
	/**
	 * Only the recovered flag is encoded; it sets bit 0, so the code is 1 when recovered and 0
	 * otherwise.
	 */
	public static int encodeUnitOptions(UnitOptions options) {
		int code = 0;
		if(options.isRecovered()) {
			code |= UNIT_OPTIONS_RECOVERED_MASK;
		}
		return code;
	}
	
	public static UnitOptions decodeUnitOptions(int code) {
		boolean recovered = false;
		if((code & UNIT_OPTIONS_RECOVERED_MASK) != 0) {
			recovered = true;
		}
		return new UnitOptions(recovered);
	}
	
	private static final int BSDO_COMPRESS_SAMPLE_TIMES_MASK = 1;
	private static final int BSDO_COMPRESS_SAMPLE_VALUE_LENGTHS_MASK = 2;
	
	public static byte encodeBandSegmentDataOptions(BandSegmentDataOptions options) {
		int code = 0;
		if(options.isCompressSampleTimes()) {
			code |= BSDO_COMPRESS_SAMPLE_TIMES_MASK;
		}
		if(options.isCompressSampleValueLengths()) {
			code |= BSDO_COMPRESS_SAMPLE_VALUE_LENGTHS_MASK;
		}
		return (byte)code;
	}
	
	public static BandSegmentDataOptions decodeBandSegmentDataOptions(byte b) {
		// Masking with 0xff stops a negative byte from sign-extending. Only bits 0 and 1 are read,
		// so a byte of 3 sets both flags and 2 sets only value-length compression.
		final int code = (0x000000ff & b);
		boolean compressSampleTimes = false;
		if((code & BSDO_COMPRESS_SAMPLE_TIMES_MASK) != 0) {
			compressSampleTimes = true;
		}
		boolean compressSampleValueLengths = false;
		if((code & BSDO_COMPRESS_SAMPLE_VALUE_LENGTHS_MASK) != 0) {
			compressSampleValueLengths = true;
		}
		return new BandSegmentDataOptions(compressSampleTimes, compressSampleValueLengths);
	}
	
	/**
	 * Lazy: each iterator() call wraps a fresh iterator from the source, so the result can be
	 * iterated more than once if the source can.
	 */
	public static <N, B, V, M> Iterable<Unit<N, B, V, M>> filterBySegmentIdRange(
			Iterable<Unit<N, B, V, M>> units, long startSegmentId, long endSegmentId) {
		return () -> filterBySegmentIdRange(units.iterator(), startSegmentId, endSegmentId);
	}
	
	public static <N, B, V, M> Iterator<Unit<N, B, V, M>> filterBySegmentIdRange(
			Iterator<Unit<N, B, V, M>> units, long startSegmentId, long endSegmentId) {
		// Each unit is turned into its sub-unit for the segment range as it is pulled.
		return new ConvertingIterator<>(units, (i) -> i.subUnitBySegmentIdRange(startSegmentId, endSegmentId));
	}
	
	
	public static <N, B, M> UnitIndex<N, B, M> filterBySegmentIdRange(UnitIndex<N, B, M> unitIndex, long startSegmentId, long endSegmentId) {
		return new SubUnitIndex<N, B, M>(unitIndex, startSegmentId, endSegmentId);
	}
	
	/**
	 * Walks parent links until one is null, collecting ids child-first, then reverses them to
	 * root-first; a root 0 with child 3 and grandchild 7 gives "0/3/7".
	 */
	public static String getNodeIdPathString(NodeIdentity<?> nodeIdentity) {
		final List<Integer> nodeIds = new ArrayList<Integer>();
		NodeIdentity<?> nodeId = nodeIdentity;
		while(nodeId != null) {
			nodeIds.add(nodeId.getNodeId());
			nodeId = nodeId.getParentNodeIdentity();
		}
		Collections.reverse(nodeIds);
		return StringUtils.join(nodeIds, "/");
	}
	
	public static final int UNIT_OPTIONS_RECOVERED_MASK = 1;
	
}
