/*
 * An immutable, serializable set of inputs for utilization violation checks. It holds capacities
 * keyed by device serial, interface index and direction, a threshold percentage, a violation
 * duration, the value that marks invalid data, and whether values above the threshold count as
 * violations. The capacity map is turned into an ImmutableMap when the object is built, so callers
 * can change their own map afterwards without affecting these settings.
 */
package com.melritix.lanet.commons.remote.dto.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.IfIndexDirectionId;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.io.Serializable;
import java.time.Duration;
import java.util.Map;

import net.jcip.annotations.Immutable;

@Immutable
public final class UtilizationThresholdSettings implements Serializable {

	private final ImmutableMap<IfIndexDirectionId, Long> ifIndexDirectionIdToCapacityMap;
	
	private final float utilizationViolationThresholdPct;
	private final Duration violationDurationThreshold;
	private final float invalidDataValue;
	private final boolean evaluateAboveThreshold;

	/**
	 * Only the capacity map and the IfIndexDirectionId lookup arguments are null-checked. The
	 * Duration is stored as given and may be null.
	 */
	public UtilizationThresholdSettings(
			Map<IfIndexDirectionId, Long> ifIndexDirectionIdToCapacityMap,
			float utilizationViolationThresholdPct,
			Duration violationDurationThreshold,
			float invalidDataValue,
			boolean evaluateAboveThreshold) {

		ValidationUtils.checkNull(ifIndexDirectionIdToCapacityMap);
		this.ifIndexDirectionIdToCapacityMap = CollectionUtils.toImmutableMap(ifIndexDirectionIdToCapacityMap);
		
		this.utilizationViolationThresholdPct = utilizationViolationThresholdPct;
		this.violationDurationThreshold = violationDurationThreshold;
		this.invalidDataValue = invalidDataValue;
		this.evaluateAboveThreshold = evaluateAboveThreshold;
	}

	/**
	 * Builds an IfIndexDirectionId key from the three arguments and looks up its capacity. The
	 * serial, index and direction must therefore match the ones used for the keys of the map
	 * passed to the constructor.
	 */
	public Long getCapacity(DeviceSerial deviceSerial, int ifIndex, InterfaceDirection direction) {
		
		ValidationUtils.checkNull(deviceSerial);
		ValidationUtils.checkNull(direction);
		
		IfIndexDirectionId ifIndexDirectionId = new IfIndexDirectionId(deviceSerial, ifIndex, direction);
		
		return ifIndexDirectionIdToCapacityMap.get(ifIndexDirectionId);
	}

	public float getUtilizationViolationThresholdPct() {
		return utilizationViolationThresholdPct;
	}

	public Duration getViolationDurationThreshold() {
		return violationDurationThreshold;
	}

	public float getInvalidDataValue() {
		return invalidDataValue;
	}

	public boolean getEvaluateAboveThreshold() {
		return evaluateAboveThreshold;
	}
}
