/*
 * Collects device and interface availability samples for one device over a query window and builds
 * a DeviceInterfaceAvailabilityDataDto from them. The constructor checks the window, fixes one bin
 * size and creates an AvailabilityStatsProcessor for the device and one for each interface index
 * in the name map. Callers feed records through processDeviceAvailabilityDataRecord or
 * processInterfaceAvailabilityDataRecord, and each record first passes the time filter for its
 * exporter. One of the two post-processing methods then ends the stats processors and stores
 * resultsDto, which getResultsDto returns and which stays null until then.
 */
package com.melritix.lanet.server.core.tech.qos.dashboard.query;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.dto.state.DeviceInterfaceAvailabilityDataDto;
import com.melritix.lanet.commons.remote.dto.state.DeviceInterfaceAvailabilityDataDto.InterfaceAvailabilityDto;
import com.melritix.lanet.server.core.tech.qos.util.QosBinUtils;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceInterfaceAvailabilityQueryProcessor extends
		AbstractQosDataProcessor {

	private static final Logger LOGGER = LogManager.getLogger();

	private final DeviceSerial serial;
	private final IpAddress deviceIpAddress;
	private final String deviceName;

	/**
	 * Its keys decide which interfaces get a stats processor, and the constructor iterates it, so
	 * it must be non-null when constructing.
	 */
	private final Map<Integer, String> ifIndexToInterfaceNameMap;
	private final Map<Integer, IpAddress> ifIndexToIpAddressMap;

	/**
	 * Time filters keyed by exporter, derived from the serial-keyed map passed in; when that map
	 * is null this is empty and every record passes the time check.
	 */
	private final Map<ExporterId, TimeFilter> exporterIdTimeFilterMap;

	/**
	 * Keyed on ifIndex
	 */
	private final Map<Integer, AvailabilityStatsProcessor> ifIndexToStatsProcessorMap = new HashMap<Integer, AvailabilityStatsProcessor>();

	private final AvailabilityStatsProcessor deviceStatsProcessor;

	private DeviceInterfaceAvailabilityDataDto resultsDto;



	public DeviceInterfaceAvailabilityQueryProcessor(DeviceSerial serial,
			IpAddress deviceIpAddress, String deviceName,
			Map<Integer, String> ifIndexToInterfaceNameMap, Map<Integer, IpAddress> ifIndexToIpMap,
			long startTime, long endTime, Duration customBinDuration,
			Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap) {

		ValidationUtils.checkNull(serial);
		this.serial = serial;
		this.deviceIpAddress= deviceIpAddress;
		this.deviceName = deviceName;
		this.ifIndexToInterfaceNameMap = ifIndexToInterfaceNameMap;
		this.ifIndexToIpAddressMap = ifIndexToIpMap;

		// Collectors.toMap throws IllegalStateException if two device serials map to the same
		// ExporterId.
		exporterIdTimeFilterMap = deviceSerialTimeFilterMap == null ? Collections
				.<ExporterId, TimeFilter> emptyMap() : deviceSerialTimeFilterMap
				.entrySet()
				.stream()
				.collect(
						Collectors.toMap(
								entry -> ExporterId.fromDeviceSerial(entry
										.getKey()), Map.Entry::getValue));

		// Equal start and end is rejected too, so the window is at least one millisecond.
		if (startTime >= endTime) {
			throw new IllegalArgumentException(
					"start must be less than end!");
		}

		if (customBinDuration != null) {
			// A bin equal to the whole window is allowed: with a 60000 ms window a 60000 ms bin
			// passes and a 60001 ms bin throws.
			if ((endTime - startTime) < customBinDuration.toMillis()) {
				throw new IllegalArgumentException(
						"Bin size must be less than the endTime - startTime");
			}
		}

		long sizeOfBinInterval = 0;

		if (customBinDuration != null) {
			sizeOfBinInterval = customBinDuration.toMillis();
		} else {

			// Without a custom bin, the window is split evenly over the interval pairs from
			// QosBinUtils using integer division: a 3600000 ms window with 12 pairs gives 300000
			// ms bins.
			int numBins = QosBinUtils.getIntervalPairs(startTime, endTime)
					.size();

			if (numBins > 0) {

				long totalTime = endTime - startTime;
				sizeOfBinInterval = totalTime / numBins;
			} else {
				// When QosBinUtils returns no pairs the bin size stays 0 and is still passed to
				// every stats processor.
				sizeOfBinInterval = 0;
			}
		}

		// Only interfaces known here get a processor; records for any other index are dropped in
		// processInterfaceAvailabilityDataRecord.
		for (Integer ifIndex : this.ifIndexToInterfaceNameMap.keySet()) {
			ifIndexToStatsProcessorMap.put(ifIndex,
					new AvailabilityStatsProcessor(sizeOfBinInterval));
		}

		deviceStatsProcessor = new AvailabilityStatsProcessor(
				sizeOfBinInterval);
	}

	/**
	 * Adds one device up/down sample at the record's time; records outside the exporter's filter
	 * or with no poll-success value are skipped.
	 */
	public void processDeviceAvailabilityDataRecord(DataRecord dr) {

		// discard dr's not within time range
		if (!isWithinValidTimeRange(dr))
			return;

		Boolean deviceWasUp = DataRecordExtractors.DEVICE_POLL_WAS_SUCCESSFUL
				.extract(dr);
		if (deviceWasUp == null)
			return;

		deviceStatsProcessor.addRecord(dr.getTimeMillis(), deviceWasUp);

	}

	public void processInterfaceAvailabilityDataRecord(DataRecord dr) {

		// discard dr's not within time range
		if (!isWithinValidTimeRange(dr))
			return;

		// Records carrying none of the interface poll error, device poll error or interface index
		// elements are ignored.
		if (ifIndexToInterfaceNameMap != null
				&& (dr.hasInfoElementId(SnmpInfoElements.INTERFACE_POLL_ERROR
						.getId())
						|| dr.hasInfoElementId(SnmpInfoElements.DEVICE_POLL_ERROR
								.getId()) || dr
						.hasInfoElementId(SnmpInfoElements.INTERFACE_INDEX
								.getId()))) {

			try {

				// A device poll error means no interface state was read, so every known interface
				// gets a down sample at this time and the record goes no further.
				if (dr.hasInfoElementId(SnmpInfoElements.DEVICE_POLL_ERROR
						.getId())) {

					boolean wasUp = false;
					this.ifIndexToStatsProcessorMap
							.values()
							.forEach(
									processor -> processor.addRecord(
											dr.getTimeMillis(), wasUp));

					return;
				}

				if (!dr.hasInfoElementId(SnmpInfoElements.INTERFACE_INDEX
						.getId())) {
					return;
				}

				Integer interfaceIndex = dr.readFieldValue(
						SnmpInfoElements.INTERFACE_INDEX).getUnsignedValue();
				// Skipping unknown indexes also ensures the stats processor lookup below finds an
				// entry, because both maps share the same keys.
				if (ifIndexToInterfaceNameMap.get(interfaceIndex) == null)
					return;

				// Up only when there is no interface poll error and both oper and admin status
				// equal 1; the short circuit means a record with a poll error never has its status
				// fields read.
				boolean wasInterfaceUp = !dr
						.hasInfoElementId(SnmpInfoElements.INTERFACE_POLL_ERROR
								.getId())
						&& ((Integer) dr
								.readFieldValue(SnmpInfoElements.IF_OPER_STATUS))
								.intValue() == 1
						&& ((Integer) dr
								.readFieldValue(SnmpInfoElements.IF_ADMIN_STATUS))
								.intValue() == 1;

				AvailabilityStatsProcessor statsProcessor = this.ifIndexToStatsProcessorMap
						.get(interfaceIndex);
				statsProcessor.addRecord(dr.getTimeMillis(), wasInterfaceUp);

			} catch (InvalidDataException
					| com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
				// A record whose fields cannot be read as expected is logged and contributes no
				// sample.
				LOGGER.error(
						"Unable to get int value from interface availability data record",
						e);
			}

		}

	}

	/**
	 * The filter is asked about the one-millisecond span from the record time to that time plus
	 * one; records whose exporter has no filter are accepted.
	 */
	private boolean isWithinValidTimeRange(DataRecord dataRecord) {
		ValidationUtils.checkNull(dataRecord);

		TimeFilter timeFilter = exporterIdTimeFilterMap.get(dataRecord
				.getExporterId());
		if (timeFilter != null) {
			return timeFilter.accept(dataRecord.getTimeMillis(),
					dataRecord.getTimeMillis() + 1);
		}
		return true;
	}

	/**
	 * Builds results for the device alone with an empty interface map; the interface stats
	 * processors are not ended here.
	 */
	public void handleDevicePostProcessing() {

		deviceStatsProcessor.endProcessing();

		this.resultsDto = new DeviceInterfaceAvailabilityDataDto(serial,
				deviceName, deviceIpAddress,
				deviceStatsProcessor.getAverageAvailablityPercent(),
				deviceStatsProcessor.getSeries(),
				Collections.<String, InterfaceAvailabilityDto> emptyMap());
	}

	/**
	 * Ends the device and every interface processor, then builds results keyed by interface name.
	 */
	public void handleInterfacePostProcessing() {

		deviceStatsProcessor.endProcessing();
		this.ifIndexToStatsProcessorMap.values().forEach(
				AvailabilityStatsProcessor::endProcessing);

		final ImmutableMapBuilder<String, InterfaceAvailabilityDto> ifNameToResultDto = new ImmutableMapBuilder<>();

		for (Map.Entry<Integer, String> entry : ifIndexToInterfaceNameMap
				.entrySet()) {
			Integer ifIndex = entry.getKey();
			String ifName = entry.getValue();

			AvailabilityStatsProcessor availabilityStatsProcessor = this.ifIndexToStatsProcessorMap
					.get(ifIndex);
			// An index with no entry in the IP map gives a null address in its DTO.
			InterfaceAvailabilityDto interfaceAvailabilityDto = new InterfaceAvailabilityDto(
					ifName,this.ifIndexToIpAddressMap.get(ifIndex),availabilityStatsProcessor.getAverageAvailablityPercent(),
					availabilityStatsProcessor.getSeries());

			ifNameToResultDto.put(ifName, interfaceAvailabilityDto);
		}

		this.resultsDto = new DeviceInterfaceAvailabilityDataDto(
				serial, deviceName, deviceIpAddress,
				deviceStatsProcessor.getAverageAvailablityPercent(),
				deviceStatsProcessor.getSeries(), ifNameToResultDto.freeze());

	}

	/**
	 * Null until handleDevicePostProcessing or handleInterfacePostProcessing has run.
	 */
	public DeviceInterfaceAvailabilityDataDto getResultsDto() {
		return this.resultsDto;
	}

}
