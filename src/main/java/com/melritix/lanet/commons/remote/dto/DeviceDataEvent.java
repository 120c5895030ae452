/*
 * Generic per-device push event that either carries data or signals its removal. The private
 * constructor forces creation through the two factories, each of which fixes the type. Both
 * factories require a serial, and the DATA factory also requires non-null data.
 */
package com.melritix.lanet.commons.remote.dto;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

public class DeviceDataEvent<T> implements DataEvent {

	public static enum EventType {DATA, REMOVE_DATA};
	
	private final DeviceSerial deviceSerial;
	private final EventType type;
	private final T data;
	
	private DeviceDataEvent(final DeviceSerial deviceSerial, final EventType type, final T data){
		ValidationUtils.checkNull(deviceSerial);
		ValidationUtils.checkNull(type);
		// Only DATA events must carry data. REMOVE_DATA instances always hold null.
		if ( type == EventType.DATA ){
			ValidationUtils.checkNull(data, "data cannot be null if type is set to " + EventType.DATA);
		}
		this.deviceSerial = deviceSerial;
		this.type = type;
		this.data = data;
	}
	
	public static <T> DeviceDataEvent<T> newDataInstance(final DeviceSerial deviceSerial, final T data){
		return new DeviceDataEvent<T>(deviceSerial, EventType.DATA, data);
	}
	
	public static <T> DeviceDataEvent<T> newRemoveDataInstance(final DeviceSerial deviceSerial){
		return new DeviceDataEvent<T>(deviceSerial, EventType.REMOVE_DATA, null);
	}
	
	public DeviceSerial getDeviceSerial() {
		return deviceSerial;
	}
	
	public EventType getType() {
		return type;
	}
	
	public T getData() {
		return data;
	}
	
	@Override
	public String toString(){
		// Checks data for null because REMOVE_DATA events carry none.
		return "DeviceDataEvent[deviceSerial=" + getDeviceSerial().getSerialString() + ", type=" + getType() + ", data=" + (getData() != null ? getData().toString() : "null") + "]";
	}

}
