/*
 * Event carrying a device's CPU and memory data together with the QueryKey it belongs to. It
 * implements both event interfaces, so handlers of either type accept it.
 */
package com.melritix.lanet.commons.remote.dto;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.QueryKey;
import com.melritix.lanet.commons.remote.dto.state.DeviceCpuMemDataDto;

public class DeviceCpuMemDataEvent implements DataEvent,QueryKeyDataEvent{

	private final DeviceSerial serial;
	private final QueryKey key;
	private final DeviceCpuMemDataDto deviceDataDto;

	public DeviceCpuMemDataEvent(final DeviceSerial serial, final QueryKey key, final DeviceCpuMemDataDto deviceDataDto){
		// Only the serial is required. The key and the data DTO may be null.
		ValidationUtils.checkNull(serial);
		this.serial = serial;
		this.deviceDataDto = deviceDataDto;
		this.key = key;
	}
	
	public DeviceSerial getSerial(){
		return serial;
	}
	
	public DeviceCpuMemDataDto getDeviceData(){
		return deviceDataDto;
	}

	@Override
	public QueryKey getQueryKey() {
		return key;
	}
	
	@Override
	public String toString(){
		// Leaves out the data DTO. The serial can be dereferenced because the constructor rejected
		// null.
		return "DeviceCpuMemDataEvent[" 
				+ serial.getSerialString() 
				+ ", key=" + key 
				+ "]";
	}	
}
