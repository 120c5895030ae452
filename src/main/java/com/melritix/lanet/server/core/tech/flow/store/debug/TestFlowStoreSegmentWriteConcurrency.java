/*
 * Pushes an endless stream of synthetic NetFlow v5 packets into a FlowStoreImpl, one packet per
 * insert, and closes the current segment every 100 packets while the segment recovery log is
 * written every 10 ms. Each packet gets a band path drawn at random from a fixed list of 100
 * exporters, a running index, and a freshly randomized header plus one random flow record. The
 * loop never ends by itself: a Throwable stops it, gets logged, and the process then exits with
 * status 0.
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
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class TestFlowStoreSegmentWriteConcurrency {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Passed to NodeFlowStoreActivator.getFlowStoreConfig, which builds the store's config from
	 * this directory.
	 */
	private static final File STORE_DIR = new File("c:\\dev\\flowstoreconcurrency");

	/**
	 * Both ports are fixed at zero, so packets differ only in band path, index and payload bytes.
	 */
	private static final int SOURCE_PORT = 0;
	private static final int DEST_PORT = 0;

	/**
	 * Filled once by the static block below with 100 band paths that all sit at Path.root(). They
	 * differ only in exporter id, built from the IPv4 addresses whose int values are 0 through 99,
	 * and generateBandPath reads from the frozen list.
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
	 * The finally block runs System.exit(0) even after an error, so the JVM ends with status 0
	 * whether or not the store left other threads running.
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

	/**
	 * closeSegment runs before the insert of each packet whose index is a multiple of 100. Packets
	 * 100, 200 and so on are therefore inserted right after a close, and with a log line every
	 * 1000 closes a message appears once per 100,000 packets.
	 */
	private static void concurrencyTest() throws Exception {
		final int segmentClosePacketInterval = 100;
		final long recoveryWriteInterval = 10;

		FlowStoreConfig config = NodeFlowStoreActivator.getFlowStoreConfig(STORE_DIR)
				.setSegmentRecoveryLogWriteIntervalMillis(recoveryWriteInterval);
		FlowStore flowStore = new FlowStoreImpl(config);

		// The Random is unseeded, so band path choices and payload bytes differ from run to run.
		Random random = new Random();
		Iterator<BandPath<String, ExporterId>> bandPathIterator = bandPathGenerator(random);

		int closedSegments = 0;

		// Starting at 1 keeps index 0 from triggering a close before any packet has been inserted.
		// The same index is also passed to each RawFlowPacket.
		for (int index = 1; true; index++) {
			BandPath<String, ExporterId> bandPath = bandPathIterator.next();
			RawFlowPacket packet = new RawFlowPacket(bandPath, SOURCE_PORT, DEST_PORT, index, generateV5PacketData(random));

			if (index % segmentClosePacketInterval == 0) {
				flowStore.closeSegment();

				closedSegments++;
				if (closedSegments % 1000 == 0) {
					LOGGER.info("closed {} segments", closedSegments);
				}
			}

			flowStore.insertPackets(packet);
		}
	}

	/**
	 * The iterator is infinite: hasNext is always true, next draws a fresh random band path, and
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
		// nextInt(100) picks a uniform index from 0 to 99.
		return ALL_BAND_PATHS.get(random.nextInt(ALL_BAND_PATHS.size()));
	}

	/**
	 * Builds a 24-byte header followed by one FLOW_RECORD_SIZE record of random bytes. Only the
	 * version (5) and the record count (1) are fixed; all other header fields are random.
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
		// Example: a currentTimeMillis of 1,234,567 writes 1234 at offset 8 and 234,567 at offset
		// 12.
		buffer.putInt(8, (int) (currentTimeMillis / 1000));
		buffer.putInt(12, (int) ((currentTimeMillis % 1000_000)));
		buffer.putInt(16, flowSequence);
		buffer.putByte(20, engineType);
		buffer.putByte(21, engineId);
		buffer.putShort(22, samplingInterval);
		// Moving the cursor to 24 makes the following put of the record land right after the
		// header.
		buffer.position(24);

		byte[] recordData = new byte[NF5Packet.FLOW_RECORD_SIZE];

		for (int i = 0; i < recordCount; i++) {
			random.nextBytes(recordData);
			buffer.put(recordData);
		}

		// Copies the buffer's contents, starting at offset 0, into an array of exactly
		// buffer.length() bytes, which is returned.
		byte[] data = new byte[buffer.length()];
		buffer.get(0, data);
		return data;
	}
}
