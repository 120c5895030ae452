/*
 * Serializable event carrying the DeviceModel of a discovered device. getDeviceBean converts that
 * model with DeviceBean.fromDeviceModel, and toString prints the resulting bean.
 */
package com.melritix.lanet.commons.core.discovery;

import com.melritix.lanet.commons.core.discovery.model.DeviceBean;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public class DeviceDiscoveredEvent implements Serializable {

	private final DeviceModel deviceModel;

	public DeviceDiscoveredEvent(DeviceModel deviceModel) {
		this.deviceModel = deviceModel;
	}

	public DeviceModel getDeviceModel() {
		return deviceModel;
	}

	/**
	 * Nothing is cached, so each call, including each toString, runs fromDeviceModel again.
	 */
	public DeviceBean getDeviceBean() {
		return DeviceBean.fromDeviceModel(deviceModel);
	}

	@Override
	public String toString() {
		return "DeviceDiscoveredEvent [deviceBean=" + getDeviceBean() + "]";
	}
}
