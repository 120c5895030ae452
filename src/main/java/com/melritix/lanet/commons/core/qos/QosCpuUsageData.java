package com.melritix.lanet.commons.core.qos;

import com.melritix.lanet.common.domain.device.DeviceSerial;

/**
 * Represents a single CPU usage percentage data item, which is associated with
 * a device identified with a {@link DeviceSerial} association.
 * <p> It also contains the peak CPU usage percentage.
 *
 */
public class QosCpuUsageData implements QosQueryData, Comparable<QosCpuUsageData> {

	private static final long serialVersionUID = 1L;

	private final String deviceSerial;
	private final int cpuUsage;
	private final int cpuPeak;

	public QosCpuUsageData(DeviceSerial deviceSerial, int cpuUsage, int cpuPeak) {
		// Only the serial string is kept. A null deviceSerial throws NullPointerException here.
		this.deviceSerial = deviceSerial.getSerialString();
		this.cpuUsage = cpuUsage;
		this.cpuPeak = cpuPeak;
	}

	@Override
	public DeviceSerial getDeviceSerial() {
		// Each call builds a new DeviceSerial, so results from two calls are distinct objects and
		// must be compared with equals.
		return new DeviceSerial(deviceSerial);
	}

    public int getCpuUsage() {
        return cpuUsage;
    }

    public int getCpuPeak() {
        return cpuPeak;
    }

    /**
     * Sorts in descending order of CPU usage.
     */
    @Override
    public int compareTo(QosCpuUsageData data) {
        // Higher usage sorts first: 80 comes before 30 because 30 - 80 is negative. Equal usage
        // compares as 0, whatever the peak or serial.
        return data.cpuUsage - this.cpuUsage;
    }

}
