/*
 * Loads a FlowStoreImpl with endless batches of 10,000 synthetic NetFlow v5 packets, with the data
 * segment length capped at 512 KiB and the recovery log written every 10 ms. All packets in a
 * batch share one randomly chosen band path and the batch index. Every 100th batch, the segment is
 * closed before that batch is inserted, and each close is logged. One list is reused for every
 * batch and cleared after each insert. A Throwable ends the loop, gets logged, and the process
 * exits with status 0.
 */
package com.melritix.lanet.server.core.tech.flow.store.debug;

import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.io.buffer.ArrayExpandableByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.node.services.activator.NodeFlowStoreActivator;
import com.melritix.lanet.server.core.tech.flow.data.netflow5.NF5Packet;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreConfig;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class TestFlowStoreSegmentWriteConcurrency2 {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Passed to NodeFlowStoreActivator.getFlowStoreConfig, which builds the store's config from
	 * this directory.
	 */
	private static final File STORE_DIR = new File("d:\\dev\\flowstoreconcurrency");

	private static final int SOURCE_PORT = 0;
	private static final int DEST_PORT = 0;

	/**
	 * Built once with 100 band paths at Path.root(), each with an exporter id made from the IPv4
	 * int values 0 through 99. generateBandPath draws from this list.
	 */
	private static final List<BandPath<String, ExporterId>> ALL_BAND_PATHS;
	static {
		ImmutableListBuilder<BandPath<String, ExporterId>> bandPaths = new ImmutableListBuilder<>();
		for (int i = 0; i < 100; i++) {
			bandPaths.add(new BandPath<>(Path.root(), ExporterId.fromIpv4Address(new Ipv4Address(i))));
		}
		ALL_BAND_PATHS = bandPaths.freeze();
	}

	/**
	 * Because System.exit(0) sits in finally, the process ends with status 0 even after a logged
	 * error.
	 */
	public static void main(String... args) {
		try {
			concurrencyTest();
		} catch (Throwable t) {
			LOGGER.error("", t);
		} finally {
			LOGGER.info("done");
			System.exit(0);
		}
	}

	private static void concurrencyTest() throws Exception {
		final int segmentClosePacketInterval = 100;
		final long recoveryWriteInterval = 10;
		// Every insertPackets call receives this many packets.
		final int insertionBatchSize = 10_000;

		// The maximum data segment length is set to 512 * 1024 = 524,288 bytes, and the recovery
		// log write interval to 10 ms.
		FlowStoreConfig config = NodeFlowStoreActivator.getFlowStoreConfig(STORE_DIR)
				.setMaxDataSegmentLength(512 * 1024)
				.setSegmentRecoveryLogWriteIntervalMillis(recoveryWriteInterval);
		FlowStore flowStore = new FlowStoreImpl(config);

		Random random = new Random();
		Iterator<BandPath<String, ExporterId>> bandPathGenerator = bandPathGenerator(random);

		int closedSegments = 0;

		// Pre-sized to the batch size. clear() keeps the list's capacity, so later batches refill
		// it without growing it.
		List<RawFlowPacket> packets = new ArrayList<>(insertionBatchSize);

		// Here index counts batches, not packets. A close every 100 batches therefore happens once
		// per 1,000,000 packets, and every close is logged.
		for (int index = 1; true; index++) {
			// One band path is drawn per batch, so all 10,000 packets in the batch go to the same
			// exporter with the same index.
			BandPath<String, ExporterId> bandPath = bandPathGenerator.next();

			for (int i = 0; i < insertionBatchSize; i++) {
				packets.add(new RawFlowPacket(bandPath, SOURCE_PORT, DEST_PORT, index, generateV5PacketData(random)));
			}

			// The close happens before the 100th, 200th, … batch is inserted, so that batch is the
			// first insert after the close.
			if (index % segmentClosePacketInterval == 0) {
				flowStore.closeSegment();

				closedSegments++;
				LOGGER.info("closed {} segments", closedSegments);
			}

			flowStore.insertPackets(packets);

			// Clearing after the insert gives the next batch an empty list to fill.
			packets.clear();
		}
	}

	/**
	 * The iterator is infinite: hasNext is always true, next returns a random band path, and
	 * remove is unsupported.
	 */
	private static Iterator<BandPath<String, ExporterId>> bandPathGenerator(final Random random) {
		return new Iterator<BandPath<String, ExporterId>>() {

			@Override
			public BandPath<String, ExporterId> next() {
				return generateBandPath(random);
			}

			@Override
			public boolean hasNext() {
				return true;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	private static BandPath<String, ExporterId> generateBandPath(Random random) {
		return ALL_BAND_PATHS.get(random.nextInt(ALL_BAND_PATHS.size()));
	}

	/**
	 * Each packet is a 24-byte header, where only the version (5) and record count (1) are fixed,
	 * followed by one random record of FLOW_RECORD_SIZE bytes.
	 */
	private static byte[] generateV5PacketData(Random random) {
		final int uptimeMillis = random.nextInt();
		final long currentTimeMillis = random.nextLong();
		final int flowSequence = random.nextInt();
		final byte engineType = (byte) random.nextInt();
		final byte engineId = (byte) random.nextInt();
		final short samplingInterval = (short) random.nextInt();

		final int recordCount = 1;

		// build packet
		CursorByteBuffer buffer = new ArrayExpandableByteBuffer();

		// NetFlow v5 header: version, record count, uptime, unix seconds, unix nanoseconds,
		// sequence, engine type, engine id, sampling interval
		buffer.putShort(0, 5);
		buffer.putShort(2, recordCount);
		buffer.putInt(4, uptimeMillis);
		buffer.putInt(8, (int) (currentTimeMillis / 1000));
		// Example: a currentTimeMillis of 5,001,250 writes 5001 at offset 8 and 1,250 at offset
		// 12.
		buffer.putInt(12, (int) ((currentTimeMillis % 1000_000)));
		buffer.putInt(16, flowSequence);
		buffer.putByte(20, engineType);
		buffer.putByte(21, engineId);
		buffer.putShort(22, samplingInterval);
		// Moves the cursor past the header so the record is appended at offset 24.
		buffer.position(24);

		byte[] recordData = new byte[NF5Packet.FLOW_RECORD_SIZE];

		for (int i = 0; i < recordCount; i++) {
			random.nextBytes(recordData);
			buffer.put(recordData);
		}

		byte[] data = new byte[buffer.length()];
		buffer.get(0, data);
		return data;
	}
}
