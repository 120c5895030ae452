/*
 * Builds per-interface, per-application NBAR traffic averages from a stream of SNMP data records
 * and packages the top entries for each direction. Callers feed records through processDataRecord,
 * then call handlePostProcessing once, then read getResult. Each record for a selected interface
 * registers an inbound and an outbound key, and its byte counter is handed to the 64-bit or 32-bit
 * path. On that path, consecutive samples per key become rates that are averaged. Post-processing
 * turns each averaged key into a QosNbarData, counts and sorts them, and truncates each direction
 * to the configured number of results.
 */
package com.melritix.lanet.server.core.tech.qos.reporting;

import com.melritix.commons.functor.aggregate.Aggregate;
import com.melritix.commons.functor.aggregate.Aggregator;
import com.melritix.commons.functor.aggregate.Aggregators;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.QosNbarData;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.DateTime;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.qos.util.DataValue;
import com.melritix.lanet.commons.core.tech.snmp.store.ErrorWrapException;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.AbstractQosDataProcessor;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosNbarDataKey;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosNbarQueryProperties;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosNbarQueryResultsDto;
import com.melritix.lanet.server.core.tech.snmp.InterfaceOptionsManager;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreCalcUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosNbarDataProcessor2 extends AbstractQosDataProcessor {

	private static final Logger LOGGER = LogManager.getLogger();

	private final DeviceSerial serial;
	private final TimeFilter timeFilter;

	/**
	 * Read only for lookups in this class; when an id has no entry, the id itself is used as the
	 * name.
	 */
	private Map<Integer, String> applicationIdToNameMap = new HashMap<>();
	private InterfaceOptionsManager interfaceOptionsManager;
	private Map<Integer, String> selectedIfIndexesMap;
	private Set<Integer> selectedIfIndexesSet;
	/**
	 * Used only as a factory: each key gets its own average Aggregate from createAggregate, so
	 * keys never share a running mean.
	 */
	private Aggregator<Float, Float> aggregator = Aggregators.getAverageAggregator(Float.class);
	/**
	 * Keeps first-seen order and drives post-processing; each entry is checked with a linear
	 * contains scan so it appears once.
	 */
	private List<QosNbarDataKey> allKeys = new ArrayList<>();
	/**
	 * Keyed only by INPUT-direction keys, while outDataAggregateMap holds only OUTPUT-direction
	 * keys, because processDataRecord routes each direction's key to its own map.
	 */
	private Map<QosNbarDataKey, NBarDataAggregate> inDataAggregateMap = new HashMap<>();
	private Map<QosNbarDataKey, NBarDataAggregate> outDataAggregateMap = new HashMap<>();

	private final int numResults;

	/**
	 * Stays empty until handlePostProcessing fills it, so getResult before then returns a DTO with
	 * no data.
	 */
	private QosNbarQueryResultsDto results = new QosNbarQueryResultsDto();

	public QosNbarDataProcessor2(DeviceSerial serial, InterfaceOptionsManager interfaceOptionsManager, QosNbarQueryProperties nbarQueryProperties, TimeFilter timeFilter) {
		this.serial = serial;
		this.timeFilter = timeFilter;

		this.numResults = nbarQueryProperties.getNumNbarResults();

		this.interfaceOptionsManager = interfaceOptionsManager;
		this.selectedIfIndexesMap = this.interfaceOptionsManager.getIfIndexToInterfaceNameMap();
		this.selectedIfIndexesSet = this.interfaceOptionsManager.getSelectedIfIndexes();
	}

	public void processDataRecord(DataRecord dr) {
		try {
			// The filter is asked about the one-millisecond span [t, t+1), so only the record's
			// own timestamp decides acceptance.
			if (timeFilter != null && !timeFilter.accept(dr.getTimeMillis(), dr.getTimeMillis() + 1)) {
				return;
			}

			if (!dr.hasInfoElementId(SnmpInfoElements.APPLICATION_ID.getId())) {
				return;
			}

			// A missing or invalid field here or below throws into the catch blocks, which log the
			// error and drop the whole record.
			Integer ifIndex = dr.readFieldValue(SnmpInfoElements.INTERFACE_INDEX).getUnsignedValue();
			if (selectedIfIndexesSet.contains(ifIndex)) {
				Integer appId = dr.readFieldValue(SnmpInfoElements.APPLICATION_ID).getInt(0);

				QosNbarDataKey inboundKey = new QosNbarDataKey(appId, ifIndex, InterfaceDirection.INPUT);
				QosNbarDataKey outboundKey = new QosNbarDataKey(appId, ifIndex, InterfaceDirection.OUTPUT);

				// Both directions are registered even if one direction's counter later fails to
				// read, so a key may exist with no aggregate.
				if (!allKeys.contains(inboundKey)) {
					allKeys.add(inboundKey);
				}

				if (!allKeys.contains(outboundKey)) {
					allKeys.add(outboundKey);
				}

				// The presence of the high-capacity outbound counter picks the 64-bit path for
				// both directions; if the inbound high-capacity field is then missing,
				// processQosDataType64 logs it and only the outbound side is updated.
				if (dr.hasInfoElementId(SnmpInfoElements.CNPD_HC_OUT_ALL_STATS_BYTES.getId())) {
					processQosDataType64(dr, inboundKey, SnmpInfoElements.CNPD_HC_IN_ALL_STATS_BYTES, SnmpInfoElements.NBAR_ALL_STATS_BYTES_POLL_TIME, inDataAggregateMap);
					processQosDataType64(dr, outboundKey, SnmpInfoElements.CNPD_HC_OUT_ALL_STATS_BYTES, SnmpInfoElements.NBAR_OUT_ALL_STATS_BYTES_POLL_TIME, outDataAggregateMap);
				} else {
					processQosDataType32(dr, inboundKey, SnmpInfoElements.CNPD_IN_ALL_STATS_BYTES, SnmpInfoElements.NBAR_ALL_STATS_BYTES_POLL_TIME, inDataAggregateMap);
					processQosDataType32(dr, outboundKey, SnmpInfoElements.CNPD_OUT_ALL_STATS_BYTES, SnmpInfoElements.NBAR_OUT_ALL_STATS_BYTES_POLL_TIME, outDataAggregateMap);
				}

			}

		} catch (InvalidDataException | NoSuchFieldException e) {
			LOGGER.error("An error occurred while trying to calculate an nbar average.", e);
		} catch (IllegalArgumentException e){
			LOGGER.error("Illegal argument exception occurred while querying for nbar data.", e);
		}
	}

	private void processQosDataType64(DataRecord dr, QosNbarDataKey key, InfoElement<? extends Number> dataElement, InfoElement<DateTime> pollTimeElement, Map<QosNbarDataKey, NBarDataAggregate> dataAggregateMap) {

		long t1 = System.nanoTime();
		try {
			long pollTime = dr.readFieldValue(pollTimeElement).getTime();
			Number dataValueNumber = dr.readFieldValue(dataElement);

			Long dataValueLong;

			// Counter values must arrive as UnsignedInteger or UnsignedLong; any other Number type
			// is logged and the sample is skipped.
			if (dataValueNumber instanceof UnsignedInteger) {
				dataValueLong = ((UnsignedInteger) dataValueNumber).toSigned();
			} else if (dataValueNumber instanceof UnsignedLong) {
				dataValueLong = ((UnsignedLong) dataValueNumber).longValue();
			} else {
				LOGGER.error("Unhandled dataElement type: " + dataValueNumber.getClass().getName());
				return;
			}

			NBarDataAggregate dataAggregate = dataAggregateMap.get(key);
			DataValue<Long> dataValue64 = DataValue.make(pollTime, dataValueLong);

			// A key's first sample only creates the aggregate with this value as the previous
			// 64-bit sample and adds no rate. For example, three records for one key give a seed
			// plus two rates, so the average covers two elements.
			if (dataAggregate == null) {
				dataAggregate = new NBarDataAggregate(null, dataValue64, aggregator.createAggregate());
				dataAggregateMap.put(key, dataAggregate);
			} else {
				// A later record is paired with the stored previous sample inside aggregate64,
				// with 8 as the multiplier.
				dataAggregate.aggregate64(dataValue64, 8);
			}
		} catch (InvalidDataException | NoSuchFieldException e) {
			LOGGER.error("", e);
		}
	}

	private void processQosDataType32(DataRecord dr, QosNbarDataKey key, InfoElement<? extends Number> dataElement, InfoElement<DateTime> pollTimeElement, Map<QosNbarDataKey, NBarDataAggregate> dataAggregateMap) {

		long t1 = System.nanoTime();
		try {
			long pollTime = dr.readFieldValue(pollTimeElement).getTime();
			Number num = dr.readFieldValue(dataElement);

			Long dataValue;
			if (num instanceof UnsignedInteger) {
				dataValue = ((UnsignedInteger) num).toSigned();
			} else if (num instanceof UnsignedLong) {
				dataValue = ((UnsignedLong) num).longValue();
			} else {
				LOGGER.error("Unhandled dataElement type: " + num.getClass().getName());
				return;
			}

			NBarDataAggregate dataAggregate = dataAggregateMap.get(key);
			DataValue<Long> dataValue32 = DataValue.make(pollTime, dataValue);
			// On the 32-bit path, the first sample seeds lastDataValue32 and leaves the 64-bit
			// slot null, mirroring the 64-bit branch.
			if (dataAggregate == null) {
				dataAggregate = new NBarDataAggregate(dataValue32, null, aggregator.createAggregate());
				dataAggregateMap.put(key, dataAggregate);
			} else {
				// aggregate32 passes its stored previous sample to getRate32 as is, without the
				// null check that aggregate64 makes.
				dataAggregate.aggregate32(dataValue32, 8);
			}
		} catch (InvalidDataException | NoSuchFieldException e) {
			LOGGER.error("", e);
		}
	}


	/**
	 * Turns each key into a result row and fills the DTO. Any exception for one key is logged and
	 * only that key is skipped.
	 */
	public void handlePostProcessing() {

		List<QosNbarData> unsortedInNbarData = new ArrayList<>();
		List<QosNbarData> unsortedOutNbarData = new ArrayList<>();
		for (QosNbarDataKey key : allKeys) {

			try {

				Integer ifIndex = key.getIfIndex();
				String interfaceName = selectedIfIndexesMap.get(ifIndex);
				// Interface and application names fall back to the numeric id as a string, so rows
				// always carry a label.
				if (interfaceName == null) {
					interfaceName = "" + ifIndex;
				}

				Integer applicationId = key.getApplicationId();

				String applicationName = applicationIdToNameMap.get(applicationId);
				if (applicationName == null) {
					applicationName = "" + applicationId;
				}

				InterfaceDirection direction = key.getDirection();

				if (inDataAggregateMap.containsKey(key)) {
					float aveBitRate = ensureFloat(inDataAggregateMap.get(key).getAvgAggregator().getAggregate());
					// A count of zero means only the seed sample was seen and no rate was ever
					// computed, so such keys are left out of the results.
					if (ensureAggregate(inDataAggregateMap.get(key).getAvgAggregator()).getCount() > 0) {
						unsortedInNbarData.add(new QosNbarData(serial, interfaceName, applicationId, applicationName, applicationIdToNameMap, direction, aveBitRate));
					}
				}

				if (outDataAggregateMap.containsKey(key)) {
					float aveBitRate = ensureFloat(outDataAggregateMap.get(key).getAvgAggregator().getAggregate());
					if (ensureAggregate(outDataAggregateMap.get(key).getAvgAggregator()).getCount() > 0) {
						unsortedOutNbarData.add(new QosNbarData(serial, interfaceName, applicationId, applicationName, applicationIdToNameMap, direction, aveBitRate));
					}
				}
			} catch (Exception e) {
				LOGGER.error("", e);
			}
		}

		// Totals are taken before truncation, so they report how many keys had data even when
		// fewer rows are kept.
		long totalInKeyCount = unsortedInNbarData.size();
		long totalOutKeyCount = unsortedOutNbarData.size();
		results.setTotalKeyCount(InterfaceDirection.INPUT, totalInKeyCount);
		results.setTotalKeyCount(InterfaceDirection.OUTPUT, totalOutKeyCount);

		results.setNbarData(InterfaceDirection.INPUT, sortAndTruncateNbarData(unsortedInNbarData, numResults));
		results.setNbarData(InterfaceDirection.OUTPUT, sortAndTruncateNbarData(unsortedOutNbarData, numResults));
	}

	public QosNbarQueryResultsDto getResult() {
		return results;
	}

	/**
	 * Per-key, per-direction state: the last 32-bit or 64-bit sample, and the running average of
	 * the rates derived between consecutive samples.
	 */
	class NBarDataAggregate {
		private DataValue<Long> lastDataValue32;
		private DataValue<Long> lastDataValue64;
		private Aggregate<Float,Float> avgAggregator;

		public NBarDataAggregate(DataValue<Long> dataValue32, DataValue<Long> dataValue64, Aggregate<Float,Float> avgAggregator){
			this.lastDataValue32 = dataValue32;
			this.lastDataValue64 = dataValue64;
			this.avgAggregator = avgAggregator;
		}

		public Aggregate<Float,Float> getAvgAggregator() {
			return avgAggregator;
		}

		/**
		 * The rate is computed against the previous 32-bit sample. If getRate32 throws
		 * ErrorWrapException, the error is logged and no rate is added. Either way, this sample
		 * becomes the previous one.
		 */
		public void aggregate32(DataValue<Long> dataValue, int multiplier) {
			try {
				Float rate = SnmpStoreCalcUtils.getRate32(dataValue, lastDataValue32, multiplier);
				this.avgAggregator.addElement(rate);
			}catch(ErrorWrapException e){
				LOGGER.error(e);
			}

			lastDataValue32 = dataValue;
		}

		/**
		 * The first sample is only stored as the baseline and adds no rate. Each later sample adds
		 * the rate from getRate64 and then replaces the baseline, even when the rate fails and is
		 * only logged.
		 */
		public void aggregate64(DataValue<Long> dataValue, int multiplier) {
			// the first value only seeds the previous sample
			if(lastDataValue64 == null){
				lastDataValue64 = dataValue;
				return;
			}

			try {
				Float rate = SnmpStoreCalcUtils.getRate64(dataValue, lastDataValue64, multiplier);
				this.avgAggregator.addElement(rate);
			}catch(ErrorWrapException e){
				LOGGER.error(e);
			}

			lastDataValue64 = dataValue;
		}
	}
}
