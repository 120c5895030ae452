/*
 * Computes per-interface bandwidth and drop rates for one device from SNMP counter records. The
 * constructor takes the selected interfaces and the index-to-name map from
 * InterfaceOptionsManager, and the direction and data-kind flags from
 * DeviceInterfaceQueryProperties. processDataRecord sends each wanted counter of a selected
 * interface to a per-index InterfaceBandwidthDataAggregate, which turns consecutive counter
 * readings into rates with SnmpStoreCalcUtils.getRate64 and accumulates their average and maximum.
 * handlePostProcessing reads those aggregates into bandwidth and drops rows stored in the results
 * object that getResult returns.
 */
package com.melritix.lanet.server.core.tech.qos.dashboard.query;

import com.melritix.commons.functor.aggregate.Aggregate;
import com.melritix.commons.functor.aggregate.AverageAggregator;
import com.melritix.commons.functor.aggregate.FunctionAggregator;
import com.melritix.commons.functor.functions.Max;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.QosInterfaceBandwidthData;
import com.melritix.lanet.commons.core.qos.QosInterfaceDropsData;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.DateTime;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.qos.util.DataValue;
import com.melritix.lanet.commons.core.tech.snmp.store.ErrorWrapException;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.server.core.tech.snmp.InterfaceOptionsManager;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreCalcUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceInterfaceQueryProcessor extends AbstractQosDataProcessor {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Starts with empty lists; handlePostProcessing replaces the bandwidth and drops lists, and
	 * the error list is never set by this class.
	 */
	private DeviceInterfaceQueryResultsDto results = new DeviceInterfaceQueryResultsDto();
	private final DeviceSerial serial;

	private final DeviceInterfaceQueryProperties queryProperties;

	/**
	 * Both flags come from the query direction in the constructor.
	 */
	private boolean processInbound;
	private boolean processOutbound;

	private boolean processBandwidthData;
	private boolean processDropsData;

	// multipliers passed to the rate calculation
	private int bandwidthMultiplier = 8;
	private int dropsMultiplier = 1000;

	private final InterfaceOptionsManager interfaceOptionsManager;
	private final Map<Integer, String> indexMap;
	private final Collection<Integer> selectedIfIndexes;

	/**
	 * Shared factories: each interface, direction and data kind receives its own fresh Aggregate
	 * from createAggregate, so no running totals are shared.
	 */
	private AverageAggregator<Float> avgAggregator = new AverageAggregator<>(
			Float.class);
	private FunctionAggregator<Float, Float> maxAggregator = new FunctionAggregator<>(
			new Max());

	/**
	 * Indexes of selected interfaces that delivered at least one record; post-processing emits
	 * rows only for these, so a selected interface with no records gets no row.
	 */
	private Set<Integer> interfacesSeen = new HashSet<>();

	/**
	 * One map per direction and data kind, each keyed by ifIndex, so every counter keeps its own
	 * previous reading.
	 */
	private Map<Integer, InterfaceBandwidthDataAggregate> inBandwidthAggregates = new HashMap<Integer, InterfaceBandwidthDataAggregate>();

	private Map<Integer, InterfaceBandwidthDataAggregate> outBandwidthAggregates = new HashMap<Integer, InterfaceBandwidthDataAggregate>();

	private Map<Integer, InterfaceBandwidthDataAggregate> inDropsAggregates = new HashMap<Integer, InterfaceBandwidthDataAggregate>();
	private Map<Integer, InterfaceBandwidthDataAggregate> outDropsAggregates = new HashMap<Integer, InterfaceBandwidthDataAggregate>();

	public DeviceInterfaceQueryProcessor(DeviceSerial serial,
			DeviceInterfaceQueryProperties queryProperties,
			InterfaceOptionsManager interfaceOptionsManager) {

		this.queryProperties = queryProperties;
		this.serial = serial;

		this.interfaceOptionsManager = interfaceOptionsManager;
		indexMap = this.interfaceOptionsManager.getIfIndexToInterfaceNameMap();

		selectedIfIndexes = this.interfaceOptionsManager
				.getSelectedIfIndexes();

		InterfaceDirection direction = queryProperties.getDirection();

		// A null direction processes both directions, INPUT only inbound, OUTPUT only outbound;
		// any other value turns both off.
		processInbound = direction == null
				|| direction == InterfaceDirection.INPUT;
		processOutbound = direction == null
				|| direction == InterfaceDirection.OUTPUT;

		processBandwidthData = this.queryProperties.shouldProcessBandwidthData();
		processDropsData = this.queryProperties.shouldProcessDropsData();
	}

	public void processDataRecord(DataRecord dr) {

		try {
			// Records without the inbound HC octets element are skipped entirely, including for
			// drops data.
			if (!dr.hasInfoElementId(SnmpInfoElements.IF_HC_IN_OCTETS.getId())) {
				return;
			}

			Integer ifIndex = dr.readFieldValue(
					SnmpInfoElements.INTERFACE_INDEX).getUnsignedValue();

			// Indexes not selected in the InterfaceOptionsManager are ignored.
			if (selectedIfIndexes.contains(ifIndex)) {
				if (!interfacesSeen.contains(ifIndex)) {
					interfacesSeen.add(ifIndex);
				}

				if (processBandwidthData) {

					if (processInbound) {
						// Each call passes its own counter and poll-time element, so rates use
						// that counter's poll time rather than the record time.
						processDataRecordElement(dr,
								SnmpInfoElements.IF_HC_IN_OCTETS,
								SnmpInfoElements.IF_IN_OCTETS_POLL_TIME,
								ifIndex, inBandwidthAggregates,
								bandwidthMultiplier);
					}

					if (processOutbound) {
						processDataRecordElement(dr,
								SnmpInfoElements.IF_HC_OUT_OCTETS,
								SnmpInfoElements.IF_OUT_OCTETS_POLL_TIME,
								ifIndex, outBandwidthAggregates,
								bandwidthMultiplier);
					}

				}

				if (processDropsData) {
					if (processInbound) {
						processDataRecordElement(dr,
								SnmpInfoElements.IF_IN_DISCARDS,
								SnmpInfoElements.IF_IN_DISCARDS_POLL_TIME,
								ifIndex, inDropsAggregates,
								dropsMultiplier);
					}

					if (processOutbound) {
						processDataRecordElement(dr,
								SnmpInfoElements.IF_OUT_DISCARDS,
								SnmpInfoElements.IF_OUT_DISCARDS_POLL_TIME,
								ifIndex, outDropsAggregates, dropsMultiplier);
					}

				}

			}
		} catch (InvalidDataException
				| com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
			// A failure reading the interface index logs and drops the whole record.
			LOGGER.error("", e);
		}

	}

	// the first value for an interface only seeds the aggregate; later values add rates
	private void processDataRecordElement(DataRecord dr,
			InfoElement<? extends Number> infoElement,
			InfoElement<DateTime> timeElement, Integer ifIndex,
			Map<Integer, InterfaceBandwidthDataAggregate> dataAggregates,
			int multiplier) {
		try {
			// A missing or unreadable field raises one of the caught exceptions, which skips only
			// this counter and leaves the others in the record unaffected.
			long pollTime = dr.readFieldValue(timeElement).getTime();
			Number bytesValue = dr.readFieldValue(infoElement);

			Long dataValueLong = null;
			// Both unsigned wrapper types become a Long; any other Number subtype is logged and
			// dropped without touching the aggregate.
			if (bytesValue instanceof UnsignedInteger) {
				dataValueLong = ((UnsignedInteger) bytesValue).toSigned();
			} else if (bytesValue instanceof UnsignedLong) {
				dataValueLong = ((UnsignedLong) bytesValue).longValue();
			} else {
				LOGGER.error("Unhandled dataElement type: "
						+ bytesValue.getClass().getName());
				return;
			}

			DataValue<Long> dataValue = DataValue.make(pollTime, dataValueLong);

			InterfaceBandwidthDataAggregate dataAggregate = dataAggregates
					.get(ifIndex);
			// With this seeding, three readings of a counter give at most two rate samples, and a
			// single reading gives none.
			if (dataAggregate == null) {
				dataAggregate = new InterfaceBandwidthDataAggregate(dataValue,
						avgAggregator.createAggregate(),
						maxAggregator.createAggregate());

				dataAggregates.put(ifIndex, dataAggregate);
			} else {
				dataAggregate.aggregate(dataValue, multiplier);
			}

		} catch (InvalidDataException
				| com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
			LOGGER.error("", e);
		}
	}

	/**
	 * Builds one bandwidth row and one drops row per seen interface, depending on the enabled data
	 * kinds, and stores both lists in the results.
	 */
	public void handlePostProcessing() {

		List<QosInterfaceBandwidthData> interfaceBandwidthData = new ArrayList<>();
		List<QosInterfaceDropsData> interfaceDropsData = new ArrayList<>();

		for (Integer ifIndex : interfacesSeen) {

			String interfaceName = indexMap.get(ifIndex);

			if (interfaceName == null) {
				// Interfaces missing from the name map are labelled with their index, e.g. index 7
				// becomes "7".
				interfaceName = "" + ifIndex;
			}

			if (processBandwidthData) {

				// Values stay 0 for a direction that is not processed or that has no aggregate for
				// this index.
				float inRate = 0;
				float inPeak = 0;
				float outRate = 0;
				float outPeak = 0;

				if (processInbound && inBandwidthAggregates.get(ifIndex) != null) {
					inRate = ensureFloat(ensureAggregate(
							inBandwidthAggregates.get(ifIndex)
									.getAvgAggregator()).getAggregate());
					inPeak = ensureFloat(ensureAggregate(
							inBandwidthAggregates.get(ifIndex)
									.getPeakAggregator()).getAggregate());
				}

				if (processOutbound && outBandwidthAggregates.get(ifIndex) != null) {

					outRate = ensureFloat(ensureAggregate(
							outBandwidthAggregates.get(ifIndex)
									.getAvgAggregator()).getAggregate());
					outPeak = ensureFloat(ensureAggregate(
							outBandwidthAggregates.get(ifIndex)
									.getPeakAggregator()).getAggregate());
				}

				// A row is added for every seen interface while bandwidth is enabled, even if all
				// its values are 0.
				interfaceBandwidthData.add(new QosInterfaceBandwidthData(serial,
						ifIndex, interfaceName, inRate, inPeak, outRate,
						outPeak));

			}

			if (processDropsData) {

				float inRate = 0;
				float outRate = 0;

				// Drops rows report only the average rate; no peak is read for drops.
				if (processInbound && inDropsAggregates.get(ifIndex) != null) {

					inRate = ensureFloat(ensureAggregate(
							inDropsAggregates.get(ifIndex).getAvgAggregator())
							.getAggregate());
				}
				if (processOutbound && outDropsAggregates.get(ifIndex) != null) {

					outRate = ensureFloat(ensureAggregate(
							outDropsAggregates.get(ifIndex).getAvgAggregator())
							.getAggregate());
				}

				interfaceDropsData.add(new QosInterfaceDropsData(serial,
						ifIndex, interfaceName, inRate, outRate));

			}
		}

		// Each call rebuilds both lists from the current aggregates and replaces the earlier ones.
		results.setInterfaceBandwidthData(interfaceBandwidthData);
		results.setInterfaceDropsData(interfaceDropsData);

	}

	public DeviceInterfaceQueryResultsDto getResult() {
		return results;
	}

	/**
	 * Inner class holding one counter's previous reading and its average and peak rate aggregates.
	 */
	class InterfaceBandwidthDataAggregate {

		private DataValue<Long> lastDataValue;
		private Aggregate<Float, Float> avgAggregator;
		private Aggregate<Float, Float> peakAggregator;

		public InterfaceBandwidthDataAggregate(DataValue<Long> dataValue,
				Aggregate<Float, Float> avgAggregator,
				Aggregate<Float, Float> peakAggregator) {

			ValidationUtils.checkNull(dataValue);
			ValidationUtils.checkNull(avgAggregator);
			ValidationUtils.checkNull(peakAggregator);

			this.lastDataValue = dataValue;
			this.avgAggregator = avgAggregator;
			this.peakAggregator = peakAggregator;
		}

		/**
		 * @return the avgAggregator
		 */
		public Aggregate<Float, Float> getAvgAggregator() {
			return avgAggregator;
		}

		/**
		 * @return the peakAggregator
		 */
		public Aggregate<Float, Float> getPeakAggregator() {
			return peakAggregator;
		}

		/**
		 * Computes the rate between this reading and the previous one and feeds it to both
		 * aggregates.
		 */
		public void aggregate(DataValue<Long> dataValue, int multiplier) {
			try {
				Float rate = SnmpStoreCalcUtils.getRate64(dataValue,
						lastDataValue, multiplier);
				avgAggregator.addElement(rate);
				peakAggregator.addElement(rate);
			} catch (ErrorWrapException e) {
				// On an ErrorWrapException no rate is recorded for this step.
				LOGGER.error(e);
			}
			// Advanced even when the rate failed, so the next rate is measured from this reading
			// rather than an older one.
			lastDataValue = dataValue;
		}

	}

}
