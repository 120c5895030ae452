/*
 * Interface layout whose per-device layouts are created on demand, and whose interface ownership
 * check also covers every layout reached through the shared-layout chain.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.jung.layout.VertexLayout;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.map.LazyMap;

public class HistoricalInterfaceLayout extends MultiRingInterfaceLayout2 implements VertexLayout<Object, Object, InterfaceId> {

	/**
	 * LazyMap builds a HistoricalDeviceInterfaceLayout the first time a serial is looked up and
	 * returns that same object for later lookups.
	 */
	protected final Map<DeviceSerial, DeviceInterfaceLayout> perDeviceLayoutMap =
	        LazyMap.decorate(new HashMap<DeviceSerial, DeviceInterfaceLayout>(), new Transformer<DeviceSerial, DeviceInterfaceLayout>() {

		        @Override
		        public DeviceInterfaceLayout transform(DeviceSerial deviceSerial) {
			        return new HistoricalDeviceInterfaceLayout(deviceSerial);
		        }
	        });

	/**
	 * With no shared layout, isManagedInterface checks only this layout's graph.
	 */
	public HistoricalInterfaceLayout(ClientServices services) {
		this(null, services);
	}

	public HistoricalInterfaceLayout(HistoricalInterfaceLayout sharedLayout, ClientServices services) {
		super(sharedLayout, services, true);
	}

	@Override
	protected boolean isManagedInterface(InterfaceId interfaceId) {
		if (interfaceId == null) {
			throw new IllegalArgumentException("interfaceId is null");
		}

		MultiRingInterfaceLayout2 layout = this;
		do {
			if (layout.graph.containsVertex(interfaceId)) {
				return true;
			}
			layout = layout.sharedLayout;
		} while (layout != null);

		return false;
	}

	private class HistoricalDeviceInterfaceLayout extends DeviceInterfaceLayout implements VertexLayout<Object, Object, InterfaceId> {

		public HistoricalDeviceInterfaceLayout(DeviceSerial deviceSerial) {
			super(deviceSerial);
		}

	}

}
