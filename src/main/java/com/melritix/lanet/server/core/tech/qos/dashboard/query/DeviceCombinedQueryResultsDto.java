/*
 * Mutable holder for one combined device query's output: usage results, interface results and a
 * count of data records. Both result objects start as fresh empty instances, so the getters return
 * non-null values unless a setter is given null; dataRecordCount starts at 0.
 */
package com.melritix.lanet.server.core.tech.qos.dashboard.query;

public class DeviceCombinedQueryResultsDto {


    private DeviceUsageQueryResultsDto deviceUsageQueryResultsDto = new DeviceUsageQueryResultsDto();
    private DeviceInterfaceQueryResultsDto deviceInterfaceQueryResultsDto = new DeviceInterfaceQueryResultsDto();
    /**
     * Set by the caller through setDataRecordCount and never derived from the two results held
     * here.
     */
    private long dataRecordCount;

    public DeviceCombinedQueryResultsDto() {
        deviceUsageQueryResultsDto = new DeviceUsageQueryResultsDto();
        deviceInterfaceQueryResultsDto = new DeviceInterfaceQueryResultsDto();
    }

    public DeviceUsageQueryResultsDto getDeviceUsageQueryResultsDto() {
        return deviceUsageQueryResultsDto;
    }

    public void setDeviceUsageQueryResultsDto(DeviceUsageQueryResultsDto deviceUsageQueryResultsDto) {
        this.deviceUsageQueryResultsDto = deviceUsageQueryResultsDto;
    }

    public DeviceInterfaceQueryResultsDto getDeviceInterfaceQueryResultsDto() {
        return deviceInterfaceQueryResultsDto;
    }

    public void setDeviceInterfaceQueryResultsDto(DeviceInterfaceQueryResultsDto deviceInterfaceQueryResultsDto) {
        this.deviceInterfaceQueryResultsDto = deviceInterfaceQueryResultsDto;
    }

    public long getDataRecordCount() {
        return dataRecordCount;
    }

    public void setDataRecordCount(long dataRecordCount) {
        this.dataRecordCount = dataRecordCount;
    }
}
