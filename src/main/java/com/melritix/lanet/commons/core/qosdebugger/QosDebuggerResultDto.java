/*
 * Immutable, serializable result that bundles a device's info, two configuration models and a list
 * of interface service ports; the constructor rejects any null argument with
 * IllegalArgumentException, so every getter returns a non-null value.
 */
package com.melritix.lanet.commons.core.qosdebugger;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import java.io.Serializable;
import java.util.List;

public final class QosDebuggerResultDto implements Serializable {

	private final DeviceInfo deviceInfo;
	private final ConfigModel hierarchyModel;
	private final ConfigModel configModel;
	private final List<InterfaceServicePort> ports;

	public QosDebuggerResultDto(final DeviceInfo deviceInfo,
															final ConfigModel hierarchyModel,
															final ConfigModel configModel,
															final List<InterfaceServicePort> ports) {
		if (deviceInfo == null) {
			throw new IllegalArgumentException("deviceInfo is null");
		}
		if (hierarchyModel == null) {
			throw new IllegalArgumentException("hierarchyModel is null");
		}
		if (configModel == null) {
			throw new IllegalArgumentException("configModel is null");
		}
		if (ports == null) {
			throw new IllegalArgumentException("ports is null");
		}

		this.deviceInfo = deviceInfo;
		this.hierarchyModel = hierarchyModel;
		this.configModel = configModel;
		// The list reference is stored as passed and returned unchanged by getPorts, so later
		// changes made through either reference show up in this result.
		this.ports = ports;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public ConfigModel getHierarchyModel() {
		return hierarchyModel;
	}

	public ConfigModel getConfigModel() {
		return configModel;
	}

	public List<InterfaceServicePort> getPorts() {
		return ports;
	}
}
