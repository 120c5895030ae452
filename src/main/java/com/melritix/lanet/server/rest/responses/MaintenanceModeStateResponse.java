/*
 * Lists the devices and interfaces in maintenance mode, keeping the caller's lists as given, so
 * later changes to those lists appear in this response.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public final class MaintenanceModeStateResponse extends MetadataWrappedResponse {
	private final List<DeviceSerialAndHostResponse> devices;
	private final List<InterfaceEntityIdResponse> interfaces;

	public MaintenanceModeStateResponse(List<DeviceSerialAndHostResponse> devices, List<InterfaceEntityIdResponse> interfaces) {
		this.devices = devices;
		this.interfaces = interfaces;
	}

	/**
	 * ALWAYS overrides the NON_EMPTY default from the base class, so the key is written even when
	 * the list is empty or null.
	 */
	@JsonInclude(JsonInclude.Include.ALWAYS)
	@JsonProperty("devices")
	public List<DeviceSerialAndHostResponse> getDevices() {
		return devices;
	}

	@JsonInclude(JsonInclude.Include.ALWAYS)
	@JsonProperty("interfaces")
	public List<InterfaceEntityIdResponse> getInterfaces() {
		return interfaces;
	}
}
