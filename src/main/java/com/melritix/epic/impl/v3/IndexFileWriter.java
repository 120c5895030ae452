/*
 * Collects per-band segment index records in memory and serialises them into one index file, while
 * also serving them back as BandUnitIndex views. addBandSegment files each record under its band's
 * BandUnitInfo, which enforces increasing segment ids and times and tracks the band's id and time
 * bounds. write() first computes every section's size and each band's byte offsets, then writes
 * the header, band unit index table, band symbol table and per-band data. After each section it
 * checks the writer position against the computed size. getBandUnitIndex reads through a second,
 * concurrent map that holds the same BandUnitInfo objects.
 */
package com.melritix.epic.impl.v3;

import com.melritix.commons.collection.AbstractIterator;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.collection.tuple.LongRange;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.epic.InvalidDataException;
import com.melritix.epic.TimeFilter;
import com.melritix.epic.impl.common.FileWriter;
import com.melritix.epic.impl.datahandler.DataHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@NotThreadSafe
final class IndexFileWriter<N, B, M> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Options handed to FileWriter.Builder in write(): buffered, unthreaded output with a 16 MiB
	 * buffer, synced on close.
	 */
	private static final boolean ENABLE_BUFFERING = true;
	private static final boolean ENABLE_SYNC = true;
	private static final boolean ENABLE_THREADED_WRITE = false;
	private static final int BUFFER_SIZE_BYTES = 16 * 1024 * 1024;

	private final File file;
	private final int dataMagicNumber;
	private final DataHandler<N, B, ?, M> dataHandler;
	private final int compressionTypeId;
	private final UnitOptions unitOptions;
	/**
	 * Sorted by BandIdentity, so the size pass and every write pass in write() visit bands in the
	 * same order; the offsets computed in the first pass depend on that.
	 */
	private final Map<BandIdentity<B>, BandUnitInfo> bandUnitInfoMap = new TreeMap<BandIdentity<B>, BandUnitInfo>();

	/**
	 * Holds the same BandUnitInfo objects as bandUnitInfoMap; getBandUnitIndex reads only this
	 * map, and addBandSegment puts each new band into both.
	 */
	private final Map<BandIdentity<B>, BandUnitInfo> sharedBandUnitInfoMap =
			new ConcurrentHashMap<BandIdentity<B>, BandUnitInfo>(16, 0.75f, 1);

	public IndexFileWriter(final File file, final int dataMagicNumber,
			final DataHandler<N, B, ?, M> dataHandler, final int compressionTypeId,
			final UnitOptions unitOptions) {
		if (file == null) throw new IllegalArgumentException("file is null");
		if (dataHandler == null) throw new IllegalArgumentException("dataHandler is null");
		if (unitOptions == null) throw new IllegalArgumentException("unitOptions is null");
		this.file = file;
		this.dataMagicNumber =dataMagicNumber;
		this.dataHandler = dataHandler;
		this.compressionTypeId = compressionTypeId;
		this.unitOptions = unitOptions;
	}

	/**
	 * Appends one segment's index data to the band's entry, creating the entry the first time the
	 * band is seen; bandSymbol is used only for a new band, so a later call's symbol is ignored.
	 * Throws InvalidDataException when the segment is out of order for its band.
	 */
	public void addBandSegment(final BandIdentity<B> bandIdentity, final ByteBuffer bandSymbol,
			final long segmentId, final ByteBuffer bandSegmentIndexData) throws InvalidDataException {
		if (bandIdentity == null) throw new IllegalArgumentException("bandIdentity is null");
		if (bandSymbol == null) throw new IllegalArgumentException("bandSymbol is null");
		if (bandSegmentIndexData == null) throw new IllegalArgumentException("bandSegmentIndexData is null");
		BandUnitInfo bandUnitInfo = bandUnitInfoMap.get(bandIdentity);
		if (bandUnitInfo == null) {
			bandUnitInfo = new BandUnitInfo(bandIdentity, bandSymbol);
			bandUnitInfo.addBandSegmentIndex(segmentId, bandSegmentIndexData);
			bandUnitInfoMap.put(bandIdentity, bandUnitInfo);
			sharedBandUnitInfoMap.put(bandIdentity, bandUnitInfo);
		}
		else {
			bandUnitInfo.addBandSegmentIndex(segmentId, bandSegmentIndexData);
		}
	}

	/**
	 * write() throws IOException when this is false.
	 */
	public boolean hasData() {
		return !bandUnitInfoMap.isEmpty();
	}

	/**
	 * Works in two passes over bandUnitInfoMap: the first sums the file length and assigns each
	 * band's start and end offsets, the second writes the bytes.
	 */
	public void write() throws IOException {
		if (bandUnitInfoMap.isEmpty()) throw new IOException("no data added to index");
		// Header: seven ints (28 bytes) and four longs (32 bytes) make 60; the remaining 8 of the
		// 68 are the checksum written at the end of the header.
		long fileLength = 0;
		// header
		fileLength += 68;
		final long expectedAfterHeaderPosition = fileLength;
		// band unit index table
		fileLength += 12;
		// Band unit index table: a 4-byte band count plus an 8-byte checksum, then 12 bytes per
		// band for its id, start offset and end offset; three bands give 12 + 36 = 48 bytes.
		fileLength += bandUnitInfoMap.size() * 12;
		final long expectedAfterBandUnitIndexTablePosition = fileLength;
		// band symbol table
		for (final BandUnitInfo bandUnitInfo : bandUnitInfoMap.values()) {
			// Each symbol entry is a band id int and a length int, followed by the symbol bytes.
			fileLength += 8;
			fileLength += bandUnitInfo.getBandSymbol().length();
		}
		// Checksum that closes the band symbol table.
		fileLength += 8;
		final long expectedAfterBandSymbolTablePosition = fileLength;
		long startSegmentId = 0;
		long endSegmentId = 0;
		long startTimeMillis = 0;
		long endTimeMillis = 0;
		boolean first = true;
		// band unit data
		for (final BandUnitInfo bandUnitInfo : bandUnitInfoMap.values()) {
			// The file's bounds are the union over bands: bands spanning segments 5 to 9 and 3 to
			// 7 give start 3 and end 9, and the time bounds combine the same way through min and
			// max.
			if (first) {
				startSegmentId = bandUnitInfo.getStartSegmentId();
				endSegmentId = bandUnitInfo.getEndSegmentId();
				startTimeMillis = bandUnitInfo.getStartTimeMillis();
				endTimeMillis = bandUnitInfo.getEndTimeMillis();
				first = false;
			}
			else {
				startSegmentId = Math.min(startSegmentId, bandUnitInfo.getStartSegmentId());
				endSegmentId = Math.max(endSegmentId, bandUnitInfo.getEndSegmentId());
				startTimeMillis = Math.min(startTimeMillis, bandUnitInfo.getStartTimeMillis());
				endTimeMillis = Math.max(endTimeMillis, bandUnitInfo.getEndTimeMillis());
			}
			// A band's data block opens with its band id int and ends with an 8-byte checksum,
			// hence the 12 added next; both offsets are kept for the index table.
			bandUnitInfo.setStartOffset(fileLength);
			fileLength += 12;
			for (final ImmutablePair<Long, ByteBuffer> bandSegmentIndex : bandUnitInfo.getBandSegmentIndexes()) {
				// Each segment record is the segment id long, the index data, and a trailing
				// length int.
				fileLength += 8 + 4;
				fileLength += bandSegmentIndex.getSecond().length();
			}
			bandUnitInfo.setEndOffset(fileLength);
		}
		// footer
		fileLength += 8;
		// file
		if ((fileLength & ~0x7fffffffL) != 0) throw new RuntimeException(String.format("file length out of range: %x", fileLength));
		// The check above rejects lengths outside 0 to 0x7fffffff because the header stores the
		// length as an int. Write counting is enabled so getBytesWritten can be compared with the
		// computed length at the end.
		final FileWriter writer = new FileWriter.Builder(file)
				.setEnableBuffering(ENABLE_BUFFERING)
				.setEnableThreadedWrite(ENABLE_THREADED_WRITE)
				.setBufferSizeBytes(BUFFER_SIZE_BYTES)
				.setSyncOnClose(ENABLE_SYNC)
				.setEnableWriteCount(true)
				.setChecksumFactory(EpicStoreUtils.getChecksumFactory())
				.build();
		boolean success = false;
		try {
		// Opens a checksum over the whole file, closed by the last writeChecksum, which produces
		// the 8-byte footer; each section below opens and writes its own checksum inside it.
		writer.startChecksum();
		// header
		writer.startChecksum();
		writer.writeInt(1198722208); // index file magic number
		writer.writeInt(3); // file format version
		writer.writeInt(dataMagicNumber);
		writer.writeInt((int)fileLength);
		writer.writeInt(dataHandler.getDataHandlerId());
		writer.writeInt(compressionTypeId);
		writer.writeInt(EpicStoreUtils.encodeUnitOptions(unitOptions));
		writer.writeLong(startSegmentId);
		writer.writeLong(endSegmentId);
		writer.writeLong(startTimeMillis);
		writer.writeLong(endTimeMillis);
		writer.writeChecksum();
		// If the bytes written differ from the size pass, the write aborts here and the file is
		// deleted in the finally block.
		if (writer.getPosition() != expectedAfterHeaderPosition) throw new RuntimeException(String.format("unexpected index file header length: %s != %s", writer.getPosition(), expectedAfterHeaderPosition));
		// band unit index tables
		writer.startChecksum();
		writer.writeInt(bandUnitInfoMap.size());
		for (final BandUnitInfo bandUnitInfo : bandUnitInfoMap.values()) {
			writer.writeInt(bandUnitInfo.getBandIdentity().getBandId());
			// These offsets were set during the size pass, which is why they can be written before
			// the data they point to.
			writer.writeInt(bandUnitInfo.getStartOffset());
			writer.writeInt(bandUnitInfo.getEndOffset());
		}
		writer.writeChecksum();
		if (writer.getPosition() != expectedAfterBandUnitIndexTablePosition) throw new RuntimeException(String.format("unexpected band unit index table length: %s != %s", writer.getPosition(), expectedAfterBandUnitIndexTablePosition));
		// band symbol tables
		writer.startChecksum();
		for (final BandUnitInfo bandUnitInfo : bandUnitInfoMap.values()) {
			final ByteBuffer bandSymbol = bandUnitInfo.getBandSymbol();
			writer.writeInt(bandUnitInfo.getBandIdentity().getBandId());
			writer.writeInt(bandSymbol.length());
			bandSymbol.writeTo(writer);
		}
		writer.writeChecksum();
		if (writer.getPosition() != expectedAfterBandSymbolTablePosition) throw new RuntimeException(String.format("unexpected band symbol table length: %s != %s", writer.getPosition(), expectedAfterBandSymbolTablePosition));
		// band unit data
		for (final BandUnitInfo bandUnitInfo : bandUnitInfoMap.values()) {
			writer.startChecksum();
			writer.writeInt(bandUnitInfo.getBandIdentity().getBandId());
			for (final ImmutablePair<Long, ByteBuffer> bandSegmentIndex : bandUnitInfo.getBandSegmentIndexes()) {
				final long buiStartOffset = writer.getPosition();
				writer.writeLong(bandSegmentIndex.getFirst());
				bandSegmentIndex.getSecond().writeTo(writer);
				// The trailer holds the whole record length including itself: 40 bytes of index
				// data give 8 + 40 = 48, written as 52.
				final int buiLength = (int)(writer.getPosition() - buiStartOffset);
				writer.writeInt(buiLength + 4);
			}
			writer.writeChecksum();
		}
		writer.writeChecksum();
		if (writer.getBytesWritten() != fileLength) throw new RuntimeException(String.format("unexpected index file length: %s != %s", writer.getBytesWritten(), fileLength));
		success = true;
		} finally {
			writer.close();
			// If any step above threw, the partly written file is deleted after closing.
			if (!success) file.delete();
		}
	}

	/**
	 * Returns a view of the band's records as they stand at call time, or null for an unknown
	 * band. Records are parsed on each iteration, in segment order or in reverse, and only those
	 * whose range overlaps startMillis to endMillis and that timeFilter accepts are yielded.
	 */
	public BandUnitIndex<N, B, M> getBandUnitIndex(final BandIdentity<B> bandIdentity) {
		if (bandIdentity == null) throw new IllegalArgumentException("bandIdentity is null");
		try {
			final BandUnitInfo bandUnitInfo = sharedBandUnitInfoMap.get(bandIdentity);
			if (bandUnitInfo == null) return null;
			final List<ImmutablePair<Long, ByteBuffer>> data = new ArrayList<ImmutablePair<Long, ByteBuffer>>(bandUnitInfo.getBandSegmentIndexes()); // create copy for safety
			return new BandUnitIndex<N, B, M>() {
				@Override public BandIdentity<B> getBandIdentity() {
					return bandIdentity;
				}
				@Override public Iterable<BandSegmentIndex<N, B, M>> getBandSegmentIndexes(final long startMillis, final long endMillis, final boolean reverse, final TimeFilter timeFilter) {
					return new Iterable<BandSegmentIndex<N, B, M>>() {
						@Override public Iterator<BandSegmentIndex<N, B, M>> iterator() {
							return new AbstractIterator<BandSegmentIndex<N, B, M>>() {
								private Iterator<ImmutablePair<Long, ByteBuffer>> iter = reverse ? CollectionUtils.reverseIterator(data) : data.iterator();
								@Override protected ImmutableSingleton<BandSegmentIndex<N, B, M>> fetchNext() {
									while (iter.hasNext()) {
										final ImmutablePair<Long, ByteBuffer> pair = iter.next();
										final long segmentId = pair.getFirst();
										final CursorByteBuffer buffer = pair.getSecond().cursor();
										try {
											final BandSegmentIndex<N, B, M> bandSegmentIndex =
													BandSegmentIndexStruct.interpret(dataHandler, segmentId, bandIdentity, buffer);
											// Non-matching records are skipped rather than ending
											// the loop, so scanning continues to the last record.
											if (!LongRange.overlaps(bandSegmentIndex.getRange(), startMillis, endMillis, false, true)) {
												continue;
											}
											if (timeFilter != null && !timeFilter.accept(bandSegmentIndex.getStartMillis(), bandSegmentIndex.getEndMillis())) {
												continue;
											}
											return new ImmutableSingleton<BandSegmentIndex<N, B, M>>(bandSegmentIndex);
										} catch (final InvalidDataException ide) {
											LOGGER.warn("failed to parse band segment index data", ide);
										}
									}
									// Reached only when the records are exhausted; null marks the
									// end of iteration.
									return null;
								}
							};
						}
					};
				}
			};
		} catch (final NoSuchObjectException nsoe) {
			return null;
		}
	}

	/**
	 * Per-band accumulator holding the band's symbol, its records in arrival order, the segment id
	 * and time bounds over them, and the byte offsets write() assigns to its data block.
	 */
	private class BandUnitInfo {
		private final BandIdentity<B> bandIdentity;
		private final ByteBuffer bandSymbol;
		/**
		 * Copy-on-write list, so getBandUnitIndex can copy it while records are still being
		 * appended.
		 */
		private final List<ImmutablePair<Long, ByteBuffer>> bandSegmentIndexes = new CopyOnWriteArrayList<ImmutablePair<Long, ByteBuffer>>();
		private int startOffset;
		private int endOffset;
		private long startSegmentId;
		private long endSegmentId;
		private long startTimeMillis;
		private long endTimeMillis;

		public BandUnitInfo(final BandIdentity<B> bandIdentity, final ByteBuffer bandSymbol) {
			if (bandIdentity == null) throw new IllegalArgumentException("bandIdentity is null");
			if (bandSymbol == null) throw new IllegalArgumentException("bandSymbol is null");
			this.bandIdentity = bandIdentity;
			this.bandSymbol = bandSymbol;
		}

		public BandIdentity<B> getBandIdentity() {
			return bandIdentity;
		}

		public ByteBuffer getBandSymbol() {
			return bandSymbol;
		}

		public void addBandSegmentIndex(final long segmentId, final ByteBuffer bandSegmentIndexData) throws InvalidDataException {
			if (bandSegmentIndexData == null) throw new IllegalArgumentException("bandSegmentIndexData is null");
			// start and end time of the band segment index
			final long start = bandSegmentIndexData.getLong(20);
			final long end = bandSegmentIndexData.getLong(28);
			if (bandSegmentIndexes.isEmpty()) {
				startSegmentId = segmentId;
				startTimeMillis = start;
			}
			else {
				// endSegmentId is the previous id plus one, so ids must strictly increase. A start
				// time may precede the previous end by at most 1 ms: after an end of 1000, a start
				// of 999 passes and 998 is rejected.
				if (segmentId < endSegmentId) throw new InvalidDataException("out-of-order segment (by segment id)");
				if (start + 1 < endTimeMillis) throw new InvalidDataException("out-of-order segment (by sample time range)");
			}
			// The segment id end bound is exclusive (last id + 1); the end time comes from the
			// latest record.
			endSegmentId = segmentId + 1;
			endTimeMillis = end;
			bandSegmentIndexes.add(new ImmutablePair<Long, ByteBuffer>(segmentId, bandSegmentIndexData));
		}

		public long getStartSegmentId() {
			return startSegmentId;
		}

		public long getEndSegmentId() {
			return endSegmentId;
		}

		public long getStartTimeMillis() {
			return startTimeMillis;
		}

		public long getEndTimeMillis() {
			// Unlike the other bounds, the end time cannot be read before the first record has
			// been added.
			if (bandSegmentIndexes.isEmpty()) throw new IllegalStateException("no band segment indexes have been added");
			return endTimeMillis;
		}

		public List<ImmutablePair<Long, ByteBuffer>> getBandSegmentIndexes() {
			return bandSegmentIndexes;
		}

		public int getStartOffset() {
			return startOffset;
		}

		public int getEndOffset() {
			return endOffset;
		}

		public void setStartOffset(long startOffset) {
			// Offsets must fit a non-negative int because the index table writes them as ints.
			if ((startOffset & ~0x7fffffffL) != 0) throw new RuntimeException(String.format("startOffset out-of-range: %x", startOffset));
			this.startOffset = (int) startOffset;
		}

		public void setEndOffset(long endOffset) {
			if ((endOffset & ~0x7fffffffL) != 0) throw new RuntimeException(String.format("endOffset out-of-range: %x", endOffset));
			this.endOffset = (int) endOffset;
		}
	}
}
