/*
 * Reports availability for one device: its serial, name and IP, an average, a time series, and
 * per-interface results keyed by interface name in the nested InterfaceAvailabilityDto. It
 * implements QosQueryData through getDeviceSerial. All state is final and set once in the
 * constructor, and the collections are the caller's own references.
 */
package com.melritix.lanet.commons.remote.dto.state;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.qos.QosQueryData;
import com.melritix.lanet.commons.remote.dto.DataPointDto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class DeviceInterfaceAvailabilityDataDto implements Serializable, QosQueryData {
    private final DeviceSerial deviceSerial;
    private final String deviceName;
    private final IpAddress deviceIp;
    private final double deviceAvailabilityAvg;
    private final List<DataPointDto<Number, Number>> deviceAvailabilityTimeseries;
    private final Map<String, InterfaceAvailabilityDto> ifNameToAvailabilityDto;

    public DeviceInterfaceAvailabilityDataDto(DeviceSerial deviceSerial,
                                              String deviceName,
                                              IpAddress deviceIp,
                                              double deviceAvailabilityAvg,
                                              List<DataPointDto<Number, Number>> deviceAvailabilityTimeseries,
                                              Map<String, InterfaceAvailabilityDto> ifNameToAvailabilityDto) {
        // Only the serial, the device time series and the interface map go through checkAllNull.
        // The name and IP are not checked, so the constructor accepts them as null, and callers of
        // getDeviceName or getDeviceIp should allow for that.
        ValidationUtils.checkAllNull(new Object[]{deviceSerial, deviceAvailabilityTimeseries, ifNameToAvailabilityDto});

        this.deviceSerial = deviceSerial;
        this.deviceName = deviceName;
        this.deviceIp = deviceIp;
        this.deviceAvailabilityAvg = deviceAvailabilityAvg;
        this.deviceAvailabilityTimeseries = deviceAvailabilityTimeseries;
        this.ifNameToAvailabilityDto = ifNameToAvailabilityDto;
    }

    /**
     * This getter is the one member required by QosQueryData.
     */
    @Override
    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public IpAddress getDeviceIp() {
        return deviceIp;
    }

    public double getDeviceAvailabilityAvg() {
        return deviceAvailabilityAvg;
    }

    public List<DataPointDto<Number, Number>> getDeviceAvailabilityTimeseries() {
        return deviceAvailabilityTimeseries;
    }

    /**
     * The getter's name differs from the field's, but it returns the same name-to-availability map
     * given to the constructor.
     */
    public Map<String, InterfaceAvailabilityDto> getIfNameToResultDtoMap() {
        return ifNameToAvailabilityDto;
    }

    /**
     * Holds one interface's name, IP, average availability and time series. It is static, so it
     * can be built and serialized without an enclosing device instance.
     */
    public static final class InterfaceAvailabilityDto implements Serializable {
        private final String ifName;
        private final IpAddress ipAddress;
        private final double avgAvailability;
        private final List<DataPointDto<Number, Number>> timeseries;

        public InterfaceAvailabilityDto(String ifName, IpAddress ipAddress, double avgAvailability, List<DataPointDto<Number, Number>> timeseries) {
            // Only the time series is checked here; the name and IP address may arrive null.
            ValidationUtils.checkAllNull(new Object[]{timeseries});

            this.ifName = ifName;
            this.ipAddress = ipAddress;
            this.avgAvailability = avgAvailability;
            this.timeseries = timeseries;
        }

        public String getIfName() {
            return ifName;
        }

        public IpAddress getIpAddress() {
            return ipAddress;
        }

        public double getAvgAvailability() {
            return avgAvailability;
        }

        public List<DataPointDto<Number, Number>> getTimeseries() {
            return timeseries;
        }

    }

}
