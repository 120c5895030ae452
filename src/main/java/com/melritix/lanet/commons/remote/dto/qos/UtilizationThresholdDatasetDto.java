/*
 * A QoS dataset for one interface direction that passes every point given to addDataPoint to a
 * UtilizationViolationTracker built from the direction and threshold settings. Violation duration
 * statistics are then read back from that tracker. A null direction or null settings is refused in
 * the constructor.
 */
package com.melritix.lanet.commons.remote.dto.qos;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.qos.report.UtilizationViolationTracker;
import com.melritix.lanet.commons.core.qos.report.ViolationDurationStats;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.DataPointDto;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class UtilizationThresholdDatasetDto extends QosDatasetDto {

	private final InterfaceDirection direction;
	private final UtilizationViolationTracker utilizationViolationTracker;

	public UtilizationThresholdDatasetDto(
			String name,
			InterfaceDirection direction,
			IfUtilizationThresholdSettings utilizationThresholdSettings) {

		super(name);

		ValidationUtils.checkNull(direction);
		ValidationUtils.checkNull(utilizationThresholdSettings);
		
		this.direction = direction;
		this.utilizationViolationTracker = new UtilizationViolationTracker(direction, utilizationThresholdSettings);
	}

	@Override
	public void addDataPoint(DataPointDto dataPoint) {
		ValidationUtils.checkNull(dataPoint);
		// The tracker sees each point before it is stored. Y must be a Float or the cast throws
		// ClassCastException, and x is truncated to a long. Points merged in from another dataset
		// also pass through here.
		this.utilizationViolationTracker.addDataValue(dataPoint.getX().longValue(), (Float) dataPoint.getY());
		super.addDataPoint(dataPoint);
	}

	public InterfaceDirection getDirection() {
		return direction;
	}

	public IfUtilizationThresholdSettings getIfUtilizationThresholdSettings() {
		return utilizationViolationTracker.getIfUtilizationThresholdSettings();
	}

	public ViolationDurationStats getViolationDurationStats() {
		return utilizationViolationTracker.getResults();
	}
}
