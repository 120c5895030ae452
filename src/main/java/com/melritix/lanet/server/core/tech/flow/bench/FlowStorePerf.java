/*
 * Benchmarks a flow store by writing recorded flow packets into it while reader threads query it,
 * then logs throughput. At class load, packets are read from a data file and trimmed to those of a
 * fixed-seed random pick of exporters. Each write test replays that list cyclically and restamps
 * every packet with the current time, so readers querying a window relative to now see fresh
 * records. Each read/write run creates a fresh numbered directory under the test root, opens a
 * store built by makeFlowStoreConfig, and closes it before reporting. Readers and the writer hand
 * off through two latches: readers loop until the writer's latch reaches zero, and the writing
 * thread waits on the readers' latch before counting stored structures.
 */
package com.melritix.lanet.server.core.tech.flow.bench;

import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.text.MetricSystemFormat;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixInfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.NetflowInfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;
import com.melritix.lanet.server.core.tech.flow.store.StructureType;
import com.melritix.lanet.server.core.tech.flow.store.impl.FlowStoreWorkingUtils;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreConfig;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreImpl;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreVersionDesc;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreVersions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlowStorePerf {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final File RAW_FLOW_DATA_DIR = new File("c:\\dev\\collector");
	private static final File RAW_FLOW_DATA_FILE = new File(RAW_FLOW_DATA_DIR, "flows2.dat");

	private static final File ROOT_TEST_DIR = new File("c:\\dev\\flowstoreperf\\01_native_test");

	/**
	 * Number of distinct exporters kept from the data file; loadFlowPackets fails if the file has
	 * fewer.
	 */
	private static final int EXPORTER_COUNT = 1;

	private static final FlowStoreVersionDesc VERSION = FlowStoreVersions.EPIC_V4;

	/**
	 * Passed as the second and third constructor arguments of every packet rebuilt in
	 * readWriteTest, in place of the recorded values.
	 */
	private static final int SOURCE_PORT = 0;
	private static final int DEST_PORT = 0;

	/**
	 * Loaded once in the static initializer, so a missing, empty or short data file fails class
	 * initialization before main runs.
	 */
	private static final List<RawFlowPacket> RAW_FLOW_DATA;

	/**
	 * Options-record cache key: the IPFIX field ids of the application id and interface index
	 * elements, rewrapped as NetFlow element ids. If either SNMP element does not carry an IPFIX
	 * id, the cast fails during class initialization.
	 */
	private static final List<InfoElementId> OPTIONS_RECORD_CACHE_KEY_FIELDS =
			Arrays.asList(NetflowInfoElementId.create(((IpfixInfoElementId) SnmpInfoElements.APPLICATION_ID.getId()).getFieldId()),
						  NetflowInfoElementId.create(((IpfixInfoElementId) SnmpInfoElements.INTERFACE_INDEX.getId()).getFieldId()));
	static {
		RAW_FLOW_DATA = loadFlowPackets();
	}

	public static void main(String... args) throws Exception {
		Log4jUtils.configureConsoleAppender();

		try {
			readWriteTests();
		} catch (Throwable t) {
			LOGGER.error("", t);
		} finally {
			LOGGER.info("done.");
			// Exits with status 0 whether the tests finished or threw; a failure is only logged
			// above.
			System.exit(0);
		}
	}

	/**
	 * Every store opened here uses this config: the options-record cache keyed on the two fields
	 * above, with segment limits of three for writing and one for reading.
	 */
	public static FlowStoreConfig makeFlowStoreConfig(File storeDir) {
		return new FlowStoreConfig(storeDir)
				.setOptionsRecordCacheKeyFields(OPTIONS_RECORD_CACHE_KEY_FIELDS)
				.setMaxConcurrentWriteSegments(3)
				.setMaxConcurrentReadSegments(1);
	}

	/**
	 * Requires at least one packet and at least EXPORTER_COUNT distinct exporters, then keeps only
	 * packets from EXPORTER_COUNT exporters chosen by a seeded shuffle. Any failure, including
	 * both checks, is rethrown wrapped in a RuntimeException.
	 */
	private static List<RawFlowPacket> loadFlowPackets() {
		try {
			List<RawFlowPacket> packets = FlowStoreWorkingUtils.loadRawData(RAW_FLOW_DATA_FILE);
			if (packets.isEmpty())
				throw new RuntimeException("no packets");

			Set<ExporterId> exporterIds = new HashSet<ExporterId>();
			for (RawFlowPacket packet : packets)
				exporterIds.add(packet.getExporterId());

			if (exporterIds.size() < EXPORTER_COUNT)
				throw new RuntimeException(String.format("not enough exporters; require %s but have %s", EXPORTER_COUNT, exporterIds.size()));

			List<ExporterId> exporterIdList = new ArrayList<ExporterId>(exporterIds);
			// The fixed seed makes the shuffle repeatable for a given input order.
			Collections.shuffle(exporterIdList, new Random(12354234));
			exporterIds = new HashSet<ExporterId>(exporterIdList.subList(0, EXPORTER_COUNT));

			// Removes in place through the iterator; e.g. with 3 exporters in the file and
			// EXPORTER_COUNT 1, the packets of the 2 unchosen exporters are dropped. At least one
			// exporter's packets always remain.
			for (Iterator<RawFlowPacket> iter = packets.iterator(); iter.hasNext(); ) {
				RawFlowPacket packet = iter.next();
				if (!exporterIds.contains(packet.getExporterId()))
					iter.remove();
			}

			LOGGER.info(String.format("using %s packets for %s exporter ids", packets.size(), EXPORTER_COUNT));
			return packets;
		} catch (Exception e) {
			throw new RuntimeException("", e);
		}
	}

	/**
	 * Times a full scan: each thread lists every band path and counts the records of each without
	 * reading their fields. The total passed to time is the sum over threads, and the store is
	 * closed only after timing ends.
	 */
	private static void readFlowRecords(File dir) throws Exception {
		final int threadCount = 1;
		final FlowStore flowStore = new FlowStoreImpl(makeFlowStoreConfig(dir), VERSION);

		String testName = String.format("read test, dir = %s, threads = %,d", dir, threadCount);
		time(testName, "records", new Callable<Long>() {
			public Long call() throws Exception {
				AtomicLong recordsRead = new AtomicLong();
				// Lets call() block until every thread ends, including failed ones, since
				// countDown sits in finally; a thread that throws adds nothing to the total
				// because addAndGet is inside the try.
				final CountDownLatch doneLatch = new CountDownLatch(threadCount);

				for (int k = 0; k < threadCount; ++k) {
					final int kf = k;
					new Thread(new Runnable() {
						public void run() {
							try {
								int recordCount = 0;
								List<BandPath<String, ExporterId>> bandPaths = flowStore.queryBandPaths();
								for (BandPath<String, ExporterId> bandPath : bandPaths) {
									Iterator<DataRecord> records = flowStore.queryFlowRecords(new FlowStoreQueryParams().setBandPaths(bandPath));
									while (records.hasNext()) {
										records.next();
										++recordCount;
									}
								}

								recordsRead.addAndGet(recordCount);
							} catch (Exception e) {
								LOGGER.error("file read failed", e);
							} finally {
								doneLatch.countDown();
							}
						}
					}).start();
				}

				doneLatch.await();
				return recordsRead.get();
			}
		});

		flowStore.close();
	}

	/**
	 * Same scan as readFlowRecords but also fetches every field of each record, so comparing the
	 * two rates shows the cost of reading fields.
	 */
	private static void readParseFlowRecords(File dir) throws Exception {
		final int threadCount = 1;
		final FlowStore flowStore = new FlowStoreImpl(makeFlowStoreConfig(dir), VERSION);

		String testName = String.format("read/parse test, dir = %s, threads = %,d", dir, threadCount);
		time(testName, "records", new Callable<Long>() {
			public Long call() throws Exception {
				AtomicLong recordsRead = new AtomicLong();
				final CountDownLatch doneLatch = new CountDownLatch(threadCount);

				for (int k = 0; k < threadCount; ++k) {
					final int kf = k;
					new Thread(new Runnable() {
						public void run() {
							try {
								int recordCount = 0;
								List<BandPath<String, ExporterId>> bandPaths = flowStore.queryBandPaths();
								for (BandPath<String, ExporterId> bandPath : bandPaths) {
									Iterator<DataRecord> records = flowStore.queryFlowRecords(new FlowStoreQueryParams().setBandPaths(bandPath));
									while (records.hasNext()) {
										DataRecord record = records.next();

										for (InfoElementId iei : record.getInfoElementIds())
											record.getFieldData(iei);

										++recordCount;
									}
								}

								recordsRead.addAndGet(recordCount);
							} catch (Exception e) {
								LOGGER.error("file read failed", e);
							} finally {
								doneLatch.countDown();
							}
						}
					}).start();
				}

				doneLatch.await();
				return recordsRead.get();
			}
		});

		flowStore.close();
	}

	/**
	 * Repeats without end: one write-only run, then runs with 1, 2, 4, 8 and 16 readers over the
	 * window from one second before now to now. All test directories are then cleared, since each
	 * run leaves its own directory behind.
	 */
	private static void readWriteStressTest() throws Exception {
		long testPackets = 20_000_000;
		boolean showRate = true;

		for (int testNum = 0;; ++testNum) {
			LOGGER.info(String.format("Running test #%s", testNum));

			readWriteTest(testPackets, 0, 0, 0, showRate);

			for (int readerCount = 1; readerCount <= 16; readerCount *= 2)
				readWriteTest(testPackets, readerCount, -1000, 1000, showRate);

			deleteData(10, 5000);
		}
	}

	/**
	 * Attempts to delete the test data several times, sleeping between attempts.
	 */
	private static void deleteData(int maxAttempts, long sleepInterval) {
		for (int i = 0; i < maxAttempts; ++i) {
			if (i > 0) {
				LOGGER.info("failed to delete test data; retrying...");
				ThreadUtils.sleepUninterruptibly(sleepInterval);
			}

			if (FileUtils.deleteChildrenRecursively(ROOT_TEST_DIR))
				return;
		}

		throw new RuntimeException("failed to delete data");
	}

	/**
	 * Three warm-up runs with one reader come before the measured set, which is a write-only run
	 * followed by runs with 1, 2 and 4 readers.
	 */
	private static void readWriteTests() throws Exception {
		long testPackets = 500_000;
		boolean showRate = true;
		boolean warmup = true;

		if (warmup) {
			LOGGER.info("warmup");

			for (int i = 0; i < 3; ++i) {
				readWriteTest(testPackets, 1, -1000, 1000, showRate);
			}
		}

		LOGGER.info("running read/write tests");
		if (showRate)
			LOGGER.info("write packets; reader threads; read start; read end; time; wrote records; read records; wrote records/s; read records/s; total read records/s");
		readWriteTest(testPackets, 0, 0, 0, showRate);
		for (int readerCount = 1; readerCount <= 4; readerCount *= 2)
			readWriteTest(testPackets, readerCount, -1000, 1000, showRate);
	}

	/**
	 * The calling thread writes writePackets packets while readThreadCount threads repeatedly
	 * query [now + readStartOffsetMillis, now + readStartOffsetMillis + readLengthMillis). With
	 * -1000 and 1000, that is the last second before each query.
	 */
	private static void readWriteTest(long writePackets, int readThreadCount, final long readStartOffsetMillis, final long readLengthMillis, boolean csvOutput) throws Exception {
		final File dir = makeTestDir("readWriteTest");
		final Format timeFormat = new MetricSystemFormat("s", false);
		String testName = String.format("read/write test, writing %,d packets, %,d readers, read range [%s, %s)",
				writePackets, readThreadCount, timeFormat.format(readStartOffsetMillis / 1000.0), timeFormat.format((readStartOffsetMillis + readLengthMillis) /
						1000.0));

		final FlowStore flowStore = new FlowStoreImpl(makeFlowStoreConfig(dir), VERSION);

		// With zero readers this latch starts at zero, so the await below returns at once.
		final CountDownLatch readDoneLatch = new CountDownLatch(readThreadCount);
		final CountDownLatch writeDoneLatch = new CountDownLatch(1);

		final AtomicLong readRecordCount = new AtomicLong();

		// Timing starts before readers launch and ends after close, so thread start-up, final
		// reader passes and store close all count toward the elapsed time.
		final long startNanos = System.nanoTime();

		for (int k = 0; k < readThreadCount; ++k) {
			String threadName = "Reader-" + k;
			new Thread(new Runnable() {
				public void run() {
					long recordsRead = 0;

					try {
						// keep reading the sliding time window until the writer is done
						while (writeDoneLatch.getCount() != 0) {
							// The window is recomputed from the clock on every pass, so it follows
							// the writer, whose timestamps also come from currentTimeMillis.
							long readStart = System.currentTimeMillis() + readStartOffsetMillis;
							long readEnd = readStart + readLengthMillis;
							List<BandPath<String, ExporterId>> bandPaths = flowStore.queryBandPaths(new FlowStoreQueryParams().setTimeRange(readStart, readEnd));
							for (BandPath<String, ExporterId> bandPath : bandPaths) {
								Iterator<DataRecord> records = flowStore.queryFlowRecords(new FlowStoreQueryParams().setBandPaths(bandPath).setTimeRange(readStart, readEnd));
								while (records.hasNext()) {
									records.next();
									++recordsRead;
								}
							}
						}
					} catch (Throwable t) {
						LOGGER.error("reader failed", t);
					} finally {
						// Added in finally, so records counted before a reader failure still reach
						// the total.
						readRecordCount.addAndGet(recordsRead);
						readDoneLatch.countDown();
					}
				}
			}, threadName).start();
		}

		try {
			int rawFlowDataSize = RAW_FLOW_DATA.size();
			for (int i = 0; i < writePackets; ++i) {
				// Cycles through the loaded packets; e.g. with 1,000 loaded packets and 500,000
				// writes, each packet is inserted 500 times. The list is never empty, so the
				// modulo is safe from division by zero.
				RawFlowPacket packet = RAW_FLOW_DATA.get(i % rawFlowDataSize);
				long packetTime = System.currentTimeMillis();

				// Only the band path and payload are kept from the recording; the timestamp is
				// replaced by the current time so reads relative to now find the packet.
				flowStore.insertPackets(new RawFlowPacket(packet.getBandPath(), SOURCE_PORT, DEST_PORT, packetTime, packet.getPacketData()));
			}
		} catch (Exception e) {
			LOGGER.error("writer failed", e);
		} finally {
			// Counting down in finally ends the reader loops even if an insert throws; otherwise
			// readers would keep looping and the await below would never return.
			writeDoneLatch.countDown();
		}

		readDoneLatch.await();

		// The written count is the store's approximate count of templates and records of both
		// kinds, not the packet count, so it can differ from writePackets.
		long recordCount = flowStore.queryApproximateStructureCount(new FlowStoreQueryParams().setStructureTypes(EnumSet.of(StructureType.FLOW_TEMPLATE,
				StructureType.FLOW_RECORD, StructureType.OPTIONS_TEMPLATE, StructureType.OPTIONS_RECORD)));

		flowStore.close();

		final long elapsedNanos = System.nanoTime() - startNanos;
		final double elapsedSeconds = elapsedNanos / 1e9;

		long readRecords = readRecordCount.get();

		if (csvOutput) {
			// The per-reader rate divides by readThreadCount. E.g. 3 readers reading 6,000,000
			// records in 2 s give 1,000,000 per reader and 3,000,000 total per second. With zero
			// readers, the division is 0/0.0, which gives NaN, and the long cast turns NaN into 0.
			LOGGER.info(String.format("%,d; %d; %,d; %,d; %.3f; %,d; %,d; %,d; %,d; %,d", writePackets, readThreadCount, readStartOffsetMillis,
					readStartOffsetMillis + readLengthMillis, elapsedSeconds, recordCount, readRecords, (long)(recordCount / elapsedSeconds),
					(long)(readRecords / (readThreadCount * elapsedSeconds)), (long)(readRecords / elapsedSeconds)));
		} else {
			LOGGER.info(String.format("%s, running time: %.3fs; wrote %,d records; read %,d records; wrote %,d records/s; read %,d records/s; total read %,d records/s",
					testName, elapsedSeconds, recordCount, readRecords, (long)(recordCount / elapsedSeconds), (long)(readRecords / (readThreadCount * elapsedSeconds)),
					(long)(readRecords / elapsedSeconds)));
		}
	}

	/**
	 * Runs task once on the calling thread and logs the elapsed time and units per second, where
	 * the units are the count the task returns. E.g. 3,000,000 records in 1.5 s logs 2,000,000
	 * records/s. Exceptions from the task propagate, and a null result throws NullPointerException
	 * on unboxing.
	 */
	public static void time(String name, String unit, Callable<Long> task) throws Exception {
		if (name == null)
			throw new IllegalArgumentException("name is null");
		if (task == null)
			throw new IllegalArgumentException("task is null");

		LOGGER.info(String.format("performing task \"%s\"...", name));
		long startNanos = System.nanoTime();

		long units = task.call();

		long endNanos = System.nanoTime();
		long elapsedNanos = endNanos - startNanos;
		double elapsedSeconds = elapsedNanos / 1e9;

		LOGGER.info(String.format("completed task \"%s\".", name));
		LOGGER.info(String.format("running time: %.3fs; %,d %s; %,d %s/s", elapsedSeconds, units, unit, (long)(units / elapsedSeconds), unit));
	}

	/**
	 * Creates the root if needed, then creates and returns the lowest-numbered baseName1,
	 * baseName2, ... that does not exist yet, so each run starts in an empty directory.
	 */
	private static File makeTestDir(String baseName) throws IOException {
		makeDir(ROOT_TEST_DIR);

		for (int i = 1; true; ++i) {
			File dir = new File(ROOT_TEST_DIR, baseName + i);

			if (!dir.exists()) {
				makeDir(dir);
				return dir;
			}
		}
	}

	/**
	 * Passes only if the directory exists or could be created, is a directory and is readable; a
	 * path that exists as a plain file fails the isDirectory check.
	 */
	private static void makeDir(File dir) throws IOException {
		if (dir == null)
			throw new IllegalArgumentException("dir is null");

		if (!dir.exists())
			if (!dir.mkdirs())
				throw new IOException("failed to create dir: " + dir);

		if (!dir.isDirectory())
			throw new IOException("not a directory: " + dir);
		if (!dir.canRead())
			throw new IOException("directory is unreadable: " + dir);
	}

	/**
	 * Returns the first sub-directory of parentDir not yet listed in the "used flowstores" file, and records it there.
	 */
	private static File getFlowStore(File parentDir, final FileFilter fileFilter) throws Exception {
		if (parentDir == null)
			throw new IllegalArgumentException("parentDir is null");
		if (!parentDir.isDirectory())
			throw new IOException("no such directory: " + parentDir);

		// The used list holds plain names, one per line, resolved against parentDir so they
		// compare equal to the File objects that listFiles returns.
		Set<File> usedFlowstores = new HashSet<File>();
		File usedFlowstoreFile = new File(parentDir, "used flowstores");
		if (usedFlowstoreFile.exists()) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(usedFlowstoreFile)));
			for (String line; (line = reader.readLine()) != null; )
				usedFlowstores.add(new File(parentDir, line));
			reader.close();
		}

		// Only directories pass, narrowed further by fileFilter when one is given; listFiles
		// returns null on an I/O error, which the check below handles.
		File[] files = parentDir.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.isDirectory() && (fileFilter == null || fileFilter.accept(file));
			}
		});

		if (files != null) {
			// File.listFiles gives no guaranteed order, so which unused directory comes first may
			// vary between systems.
			for (File file : files) {
				if (!usedFlowstores.contains(file)) {
					LOGGER.info("using flowstore: " + file);

					// Opens in append mode so earlier entries are kept; the name is recorded
					// before returning, so the next call picks a different directory.
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(usedFlowstoreFile, true)));
					writer.append(file.getName());
					writer.newLine();
					writer.close();

					return file;
				}
			}
		}

		// Reached when every matching directory is already listed or none exists.
		throw new Exception("no more flowstores");
	}
}
