/*
 * Holds static helpers for QoS queries. One helper splits device serials across known time ranges.
 * The other turns one interface direction's burstable-rate figures into a flex data entry. The
 * class cannot be instantiated.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.qos.flex.QosQueryDataFlexHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosQueryEngineUtils {
	private static final Logger LOGGER = LogManager.getLogger();

	public static final String DEFAULT_ID = "";

	/**
	 * createBurstableRateFlexData matches string literals equal to these direction constants, so
	 * changing a value here does not change that matching.
	 */
	public static final String DIRECTION_EXPANDED_INBOUND = "Inbound";

	public static final String DIRECTION_EXPANDED_OUTBOUND = "Outbound";

	public static final String DIRECTION_EXPANDED_INOUT_COMBINED = "Inbound and Outbound Combined";

	public static final String DIRECTION_EXPANDED_INOUT_COMBINED_LABEL = "In and Out Combined";

	public static final String DIRECTION_EXPANDED_INOUT_SEPARATED = "Inbound and Outbound Separated";

	private QosQueryEngineUtils() {
	}

	/**
	 * Each requested serial goes to the first range that lists it, in the map's iteration order,
	 * and is placed only once. Example: serials {A,B,C} with (0,10)->[A,X] and (5,20)->[A,B] give
	 * (0,10)->{A}, (5,20)->{B}, and C under the default pair; X never appears.
	 */
	public static Map<Pair<Long, Long>, Collection<DeviceSerial>> reduceMapToOnlyNodeDevices(
			Map<Pair<Long, Long>, Collection<DeviceSerial>> allTimeRangesToSerials,
			Collection<DeviceSerial> deviceSerials, long defaultStartMillis, long defaultEndMillis) {
		ValidationUtils.checkNull(deviceSerials);
		Set<DeviceSerial> remainingSerials = new HashSet<>();
		remainingSerials.addAll(deviceSerials);

		Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRangesToSerials = new HashMap<>();
		// A null map skips the scan and puts every serial under the default range without a
		// warning. An empty serial set yields an empty map.
		if (allTimeRangesToSerials != null)
			for (Map.Entry<Pair<Long, Long>, Collection<DeviceSerial>> entry : allTimeRangesToSerials.entrySet()) {
				Collection<DeviceSerial> serialsForTimeRange = entry.getValue();
				Set<DeviceSerial> foundSerials = new HashSet<>();
				foundSerials.addAll(remainingSerials);
				foundSerials.retainAll(serialsForTimeRange);
				if (!foundSerials.isEmpty()) {
					timeRangesToSerials.put(entry.getKey(), foundSerials);
					remainingSerials.removeAll(foundSerials);
				}
				// Stops once every serial is placed, since later ranges could add nothing.
				if (remainingSerials.isEmpty())
					break;
			}
		// Serials without a known time range fall back to the default range
		if (!remainingSerials.isEmpty()) {
			if (allTimeRangesToSerials != null)
				LOGGER.warn("Using default time start/end times " + defaultStartMillis + " to " + defaultEndMillis
						+ " for the serials: "
						+ String.join(",", remainingSerials.stream().map(serial -> serial.toString())
								.collect(Collectors.toSet())));
			// merge handles a default pair already present from the input map, whose value is a
			// HashSet built above, so addAll on it works.
			timeRangesToSerials.merge(new ImmutablePair<>(defaultStartMillis, defaultEndMillis), remainingSerials,
					(foundSerialSet, remainingSerialSet) -> {
						foundSerialSet.addAll(remainingSerialSet);
						return foundSerialSet;
					});
		}
		return timeRangesToSerials;
	}

	/**
	 * Combined reads combined with summed capacity, or whichever one is non-null. Inbound reads in
	 * with inputCapacity, and any other string reads out with outputCapacity. -1 marks a missing
	 * figure, and all four missing returns null. Percentages need a positive capacity, else -1.
	 * Example: capacities 100 and 50 give 150, so a combined 95th value of 75 gives percent95 50.
	 */
	public static FlexDataEntry createBurstableRateFlexData(DeviceSerial deviceSerial, String interfaceName,
			String interfaceDescription, String directionExpanded, Long inputCapacity, Long outputCapacity,
			String siteLabel, String serviceProvider, float[] in, float[] out, float[] combined, String tags) {
		String directionLabel;
		float bw95;
		float bw99;
		float average;
		float peak;
		boolean isCombined = "Inbound and Outbound Combined".equals(directionExpanded);
		boolean isInbound = "Inbound".equals(directionExpanded);
		Long capacityLocal = outputCapacity;
		directionLabel = directionExpanded;
		if (isInbound)
			capacityLocal = inputCapacity;
		if (isCombined) {
			capacityLocal = null;
			if (inputCapacity != null && outputCapacity != null) {
				capacityLocal = inputCapacity + outputCapacity;
			} else if (inputCapacity != null) {
				capacityLocal = inputCapacity;
			} else if (outputCapacity != null) {
				capacityLocal = outputCapacity;
			}
			directionLabel = "In and Out Combined";
		}
		// Arrays hold 95th percentile, 99th percentile, average and peak, in that order
		if (isCombined) {
			bw95 = combined[0];
			bw99 = combined[1];
			average = combined[2];
			peak = combined[3];
		} else if (isInbound) {
			bw95 = in[0];
			bw99 = in[1];
			average = in[2];
			peak = in[3];
		} else {
			bw95 = out[0];
			bw99 = out[1];
			average = out[2];
			peak = out[3];
		}
		if (bw95 == -1.0F && bw99 == -1.0F && average == -1.0F && peak == -1.0F)
			return null;
		if (capacityLocal != null && capacityLocal > 0L) {
			int percent95 = (bw95 == -1.0F) ? -1 : calculateRatePercent(bw95, capacityLocal.longValue());
			int percent99 = (bw99 == -1.0F) ? -1 : calculateRatePercent(bw99, capacityLocal.longValue());
			int percentAverage = (average == -1.0F) ? -1
					: calculateRatePercent(average, capacityLocal.longValue());
			int percentPeak = (peak == -1.0F) ? -1 : calculateRatePercent(peak, capacityLocal.longValue());
			return QosQueryDataFlexHelper.createBurstableRateFlexEntry(deviceSerial, interfaceName,
					interfaceDescription, directionLabel, capacityLocal, siteLabel, serviceProvider, bw95, percent95,
					bw99, percent99, average, percentAverage, peak, percentPeak, tags);
		}
		return QosQueryDataFlexHelper.createBurstableRateFlexEntry(deviceSerial, interfaceName, interfaceDescription,
				directionLabel, capacityLocal, siteLabel, serviceProvider, bw95, -1, bw99, -1, average, -1, peak, -1,
				tags);
	}

	/**
	 * Rounds bandwidth/capacity*100 to the nearest int, e.g. 33 over 150 gives 22; the long
	 * capacity arrives as a float.
	 */
	private static int calculateRatePercent(float bandwidth, float capacity) {
		float avgCapacity = bandwidth / capacity * 100.0F;
		return Math.round(avgCapacity);
	}
}
