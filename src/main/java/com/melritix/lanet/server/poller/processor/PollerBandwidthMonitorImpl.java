/*
 * Turns poll results into input and output rate events for each interface, and sends them to
 * registered listeners. The constructor registers an inner listener with the poll manager. Each
 * batch that listener receives is handed to one executor, and the calculator map is read and
 * written only inside those tasks. For every interface stat record, a pair of calculators from
 * InvalidRateDroppingCalculatorManager gets a new stat on three occasions: the first poll, a poll
 * time that moves backward, or more than five minutes since the stored stat. Only the last case
 * can produce a rate. Rates collected for one device batch go out as a single event. Listener add
 * and remove are guarded by the shutdown synchronizer, so they fail once shutdown has begun.
 */
package com.melritix.lanet.server.poller.processor;

import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.time.FastSystemTimeStampGenerator;
import com.melritix.lanet.commons.core.time.TimeStampGenerator;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.InterfaceDirectionId;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.util.data.BytesMillisecondsStat;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdUtils;
import com.melritix.lanet.commons.util.data.LoggerConfig;
import com.melritix.lanet.server.core.node.services.NodeHistoricalDeviceInfoService;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.basic.LastValidKilobitsPerSecondCalculator;
import com.melritix.lanet.server.core.tech.qos.query.InvalidRateDroppingCalculatorManager;
import com.melritix.lanet.server.poller.PollManager;
import com.melritix.lanet.server.poller.PollerResultsListener;
import com.melritix.lanet.server.poller.data.AllInterfaceDataObject2;
import com.melritix.lanet.server.poller.data.DataObject;
import com.melritix.lanet.server.poller.models.PollerResults;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.util.ValidationUtils.checkNull;

@ThreadSafe
public class PollerBandwidthMonitorImpl implements PollerBandwidthMonitor {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final Logger BANDWIDTH_LOGGER = SDFLoggerUtil.getBandwidthLogger();

	/**
	 * Five minutes, or 300,000 ms. A record's poll time must be more than this past the stored
	 * stat's time to open a new bin.
	 */
	private static final long BIN_DURATION_MILLIS = Duration.ofMinutes(5).toMillis();

	private final PollManager pollManager;
	private final InterfaceStatProcessor interfaceStatProcessor;
	/**
	 * Every received batch runs as a task here, so the calculators are driven from this executor
	 * rather than from the poll manager's calling thread.
	 */
	private final SerialExecutor executor = new SerializingExecutor("PollerBandwidthMonitorImpl.InterfaceStatProcessor");
	/**
	 * Copy-on-write, so dispatch, which runs on the executor, iterates a snapshot while listeners
	 * are added or removed from other threads.
	 */
	private final List<PollerBandwidthListener> pollerBandwidthListeners = new CopyOnWriteArrayList<>();
	private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();


	public PollerBandwidthMonitorImpl(PollManager pollManager,
	                                  NodeHistoricalDeviceInfoService historicalDeviceInfoService,
	                                  ServerToNodeSettingsService serverToNodeSettingsService) {
		checkNull(pollManager);
		checkNull(historicalDeviceInfoService);
		checkNull(serverToNodeSettingsService);
		this.pollManager = pollManager;
		this.interfaceStatProcessor = new InterfaceStatProcessor(historicalDeviceInfoService, serverToNodeSettingsService);
		pollManager.addPollerResultsListener(interfaceStatProcessor);
	}

	
	@Override
	public void addPollerBandwidthListener(PollerBandwidthListener listener) {
		checkNull(listener);
		// acquire returns false once shutdown has started. A successful acquire must be paired
		// with release, and the finally block ensures that.
		if (!shutdown.acquire()) {
			throw new IllegalStateException("poller bandwidth monitor is closed");
		}
		try {
			pollerBandwidthListeners.add(listener);
		} finally {
			shutdown.release();
		}
	}

	
	@Override
	public void removePollerBandwidthListener(PollerBandwidthListener listener) {
		checkNull(listener);
		if (!shutdown.acquire()) {
			throw new IllegalStateException("poller bandwidth monitor is closed");
		}
		try {
			pollerBandwidthListeners.remove(listener);
		} finally {
			shutdown.release();
		}
	}


	/**
	 * The order matters. Waiting lets add or remove calls already in progress finish. Detaching
	 * from the poll manager stops new batches arriving. The executor is then shut down and waited
	 * on before listeners are cleared. When shutdown.shutdown() returns false, nothing is done.
	 */
	public void shutdown() {
		if (shutdown.shutdown()) {
			shutdown.waitForShutdown();
			pollManager.removePollerResultsListener(interfaceStatProcessor);
			executor.shutdownAndWait();
			pollerBandwidthListeners.clear();
		}
	}


	/**
	 * A null previous stat means this interface's input calculator has not been fed yet.
	 */
	private static boolean isInitialStat(BytesMillisecondsStat previousStat) {
		return previousStat == null;
	}


	/**
	 * True when the new input poll time is earlier than the stored one, for example 500 against
	 * 1,000,000. The record is then taken as a fresh baseline instead of being skipped.
	 */
	private static boolean isTimeCounterWrap(BytesMillisecondsStat previousStat, InterfaceStatRecord record) {
		checkNull(previousStat);
		checkNull(record);
		return record.getIfInOctetsPollTime() < previousStat.getMilliseconds();
	}


	/**
	 * With a stored time of 1,000,000 ms, a poll time of 1,300,000 is not past the bin and is
	 * ignored, while 1,300,001 is. A null previous stat yields false.
	 */
	private static boolean isNextBinReached(BytesMillisecondsStat previousStat, InterfaceStatRecord record) {
		checkNull(record);
		return previousStat != null &&
		  record.getIfInOctetsPollTime() > previousStat.getMilliseconds() + BIN_DURATION_MILLIS;
	}



	/**
	 * Pairs the input octet counter with its own poll time. epochMillis is the wall-clock time
	 * shared by every record of one batch.
	 */
	private static BytesMillisecondsStat createInputStat(InterfaceStatRecord record, long epochMillis) {
		checkNull(record);
		return new BytesMillisecondsStat(record.getIfInOctets(), record.getIfInOctetsPollTime(), epochMillis);
	}


	/**
	 * Like the input stat, but uses the output octet counter and its separate output poll time.
	 */
	private static BytesMillisecondsStat createOutputStat(InterfaceStatRecord record, long epochMillis) {
		checkNull(record);
		return new BytesMillisecondsStat(record.getIfOutOctets(), record.getIfOutOctetsPollTime(), epochMillis);
	}


	/**
	 * Receives poll results from the poll manager and owns the calculators for each interface. Its
	 * state is used only from tasks on the outer executor.
	 */
	private class InterfaceStatProcessor implements PollerResultsListener {

		private final TimeStampGenerator timeStampGenerator = new FastSystemTimeStampGenerator();
		private final NodeHistoricalDeviceInfoService historicalDeviceInfoService;
		private final InvalidRateDroppingCalculatorManager<InterfaceDirectionId> invalidRateDroppingCalculatorManager;
		/**
		 * Keyed by device serial plus ifIndex, and filled lazily the first time each interface
		 * appears in a batch.
		 */
		private final Map<InterfaceIndexId, InterfaceBwCalculators> ifIdToBwCalculatorsMap = new HashMap<>();


		public InterfaceStatProcessor(NodeHistoricalDeviceInfoService historicalDeviceInfoService,
									  ServerToNodeSettingsService serverToNodeSettingsService) {
			checkNull(historicalDeviceInfoService);
			checkNull(serverToNodeSettingsService);
			this.historicalDeviceInfoService = historicalDeviceInfoService;
			this.invalidRateDroppingCalculatorManager = new InvalidRateDroppingCalculatorManager<>(historicalDeviceInfoService, serverToNodeSettingsService);
		}


		@Override
		public void receive(PollerResults pollerResults) {
			executor.execute(() -> {
				for (DataObject dataObject : pollerResults.getDataObjects()) {
					// Only AllInterfaceDataObject2 entries are processed; any other data object
					// type in the batch is ignored.
					if (dataObject instanceof AllInterfaceDataObject2) {
						AllInterfaceDataObject2 interfaceDataObject = (AllInterfaceDataObject2)dataObject;
						processInterfaceStatRecords(dataObject.getDeviceSerial(), interfaceDataObject.getInterfaceStatRecords());
					}
				}
			});
		}


		private void processInterfaceStatRecords(DeviceSerial deviceSerial, List<InterfaceStatRecord> statRecords) {
			checkNull(deviceSerial);
			checkNull(statRecords);
			// One timestamp is taken per batch, so every stat added and the resulting event carry
			// the same time.
			long now = timeStampGenerator.getCurrentTime();
			ImmutableListBuilder<PollerBandwidthRecord> bandwidthRecords = new ImmutableListBuilder<>();
			try {
				for (InterfaceStatRecord statRecord : statRecords) {
					InterfaceIndexId interfaceIndexId = new InterfaceIndexId(deviceSerial, statRecord.getIfIndex());
					// Calculators are created the first time an interface index is seen; later
					// batches reuse the same pair.
					InterfaceBwCalculators interfaceStatsCalculators = ifIdToBwCalculatorsMap.computeIfAbsent(interfaceIndexId, this::createInterfaceBwCalculators);
					LastValidKilobitsPerSecondCalculator inputCalculator = interfaceStatsCalculators.getInputCalculator();
					LastValidKilobitsPerSecondCalculator outputCalculator = interfaceStatsCalculators.getOutputCalculator();
					BytesMillisecondsStat currentStat = inputCalculator.getCurrentStat();
					// Evaluated against the stored input stat before any new stat is added. The
					// output direction is gated by the input stat's timing as well.
					boolean isNextBinReached = isNextBinReached(currentStat, statRecord);
					// Only record a stat on the first poll, a time counter wrap, or once a full bin has elapsed
					if (isInitialStat(currentStat) ||
					  isTimeCounterWrap(currentStat, statRecord) ||
					  isNextBinReached) {
						// Input and output are always fed together, so the output calculator
						// advances on the input poll time checks alone.
						inputCalculator.addTimeStat(createInputStat(statRecord, now));
						outputCalculator.addTimeStat(createOutputStat(statRecord, now));
						// A rate is reported only on a bin boundary, and only when both directions
						// allow their last valid rate to be used. The first poll and a time wrap
						// just set a baseline.
						if (isNextBinReached &&
						  inputCalculator.useLastValidRate() &&
						  outputCalculator.useLastValidRate()) {
							float rateIn = inputCalculator.getLastValidRateOrZero();
							float rateOut = outputCalculator.getLastValidRateOrZero();
							bandwidthRecords.add(new PollerBandwidthRecord(statRecord.getIfIndex(), rateIn, rateOut));
						}
					}
				}
			} catch (Exception e) {
				// A failure skips the remaining records of this batch, but records collected
				// before it are still dispatched below.
				LOGGER.error("exception processing interface stat records", e);
			}
			// No event is sent when no interface crossed a bin with usable rates in this batch.
			if (!bandwidthRecords.isEmpty()) {
				dispatchEvent(new PollerBandwidthEvent(now, deviceSerial, bandwidthRecords.freeze()));
			}
		}


		/**
		 * Builds the input and output calculators for one interface. Each is named by the
		 * interface name, or its ifIndex string, plus the direction, and that id labels its
		 * bandwidth logger output. Both are fetched with createOrGetCalculator, keyed by the
		 * interface index and the direction id.
		 */
		private InterfaceBwCalculators createInterfaceBwCalculators(InterfaceIndexId interfaceIndexId) {
			checkNull(interfaceIndexId);
			String interfaceName = InvalidIfSpeedThresholdUtils.getInterfaceNameOrIfIndexString(interfaceIndexId, historicalDeviceInfoService);
			InterfaceDirectionId interfaceDirectionId = new InterfaceDirectionId(interfaceIndexId.getDeviceSerial(), interfaceName, InterfaceDirection.INPUT);
			String idString = InvalidIfSpeedThresholdUtils.getIdString(interfaceDirectionId);
			LoggerConfig loggerConfig = new LoggerConfig(idString, BANDWIDTH_LOGGER);
			LastValidKilobitsPerSecondCalculator inputCalculator = invalidRateDroppingCalculatorManager.createOrGetCalculator(interfaceIndexId, interfaceDirectionId, loggerConfig);
			// The same interface name is reused, with only the direction switched to output.
			interfaceDirectionId = new InterfaceDirectionId(interfaceIndexId.getDeviceSerial(), interfaceName, InterfaceDirection.OUTPUT);
			idString = InvalidIfSpeedThresholdUtils.getIdString(interfaceDirectionId);
			loggerConfig = new LoggerConfig(idString, BANDWIDTH_LOGGER);
			LastValidKilobitsPerSecondCalculator outputCalculator = invalidRateDroppingCalculatorManager.createOrGetCalculator(interfaceIndexId, interfaceDirectionId, loggerConfig);
			return new InterfaceBwCalculators(inputCalculator, outputCalculator);
		}


		/**
		 * Runs on the executor thread. An exception from one listener is logged and does not stop
		 * delivery to the rest.
		 */
		private void dispatchEvent(PollerBandwidthEvent event) {
			checkNull(event);
			for (PollerBandwidthListener listener : pollerBandwidthListeners) {
				try {
					listener.pollerBandwidthEvent(event);
				} catch (Exception e) {
					LOGGER.error("exception in poller bandwidth listener", e);
				}
			}
		}
	}


	/**
	 * Keeps one interface's input and output calculators together as a single map value.
	 */
	private static final class InterfaceBwCalculators {

		private final LastValidKilobitsPerSecondCalculator inputCalculator;
		private final LastValidKilobitsPerSecondCalculator outputCalculator;


		public InterfaceBwCalculators(LastValidKilobitsPerSecondCalculator inputCalculator, LastValidKilobitsPerSecondCalculator outputCalculator) {
			checkNull(inputCalculator);
			checkNull(outputCalculator);
			this.inputCalculator = inputCalculator;
			this.outputCalculator = outputCalculator;
		}

		
		public LastValidKilobitsPerSecondCalculator getInputCalculator() {
			return inputCalculator;
		}


		public LastValidKilobitsPerSecondCalculator getOutputCalculator() {
			return outputCalculator;
		}
	}
}
