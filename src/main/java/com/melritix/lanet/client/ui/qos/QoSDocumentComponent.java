/*
 * Supplies the QoS flavour of the technology document: the constructor passes every collaborator
 * up to the base component, tagged with the QoS technology type, and the two overridden factories
 * build the panels shown for a device or for one of its interfaces. Both factories draw on the
 * services, controllers and selectionManager fields inherited from the base class.
 */
package com.melritix.lanet.client.ui.qos;

import com.melritix.commons.ui.selection.BasicSelectionContext;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.qos.device.QosDevicePanel;
import com.melritix.lanet.client.ui.qos.interfce.QosInterfacePanel;
import com.melritix.lanet.client.ui.selection.SelectionManager;
import com.melritix.lanet.client.ui.technology.NoViewTechnologyPanel;
import com.melritix.lanet.client.ui.technology.TechnologyDocumentComponent;
import com.melritix.lanet.client.ui.technology.TechnologyPanel;
import com.melritix.lanet.client.ui.topology.system.MultiRingInterfaceLayout2;
import com.melritix.lanet.client.ui.topology.system.SystemTopologyPanel;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;

import java.util.Set;

public class QoSDocumentComponent extends TechnologyDocumentComponent {

	public QoSDocumentComponent(ClientServices services, ObjectWrapper<Controllers> controllers,
		SelectionManager selectionManager, BasicSelectionContext<Set> topologySelectionManager,
		MultiRingInterfaceLayout2 sharedInterfaceLayout, ClientPreferences preferences,
		SystemTopologyPanel systemTopologyPanel) {
		super(services, controllers, selectionManager, topologySelectionManager, sharedInterfaceLayout, preferences,
			TechnologyType.QOS, systemTopologyPanel);
	}

	@Override
	protected TechnologyPanel createDevicePanel(DeviceSerial deviceSerial, String routerName) {
		// The device panel receives the shared selection manager, which the interface panel below
		// is not given.
		return new QosDevicePanel(services, controllers, deviceSerial, routerName, selectionManager);
	}

	@Override
	protected TechnologyPanel createInterfacePanel(DeviceSerial deviceSerial, String routerName, String interfaceName) {
		DeviceSettings deviceSettings = services.getSdfConfigManager().getDeviceSettings(deviceSerial);
		// Only interfaces listed as selected in the device's settings get a full QoS interface
		// panel, and those settings are fetched again on every call.
		if (deviceSettings.getSelectedInterfaceNames().contains(interfaceName)) {
			return new QosInterfacePanel(services, controllers, deviceSerial, routerName, interfaceName, true, false);
		}
		// Any other interface gets a NoViewTechnologyPanel for the QoS type instead.
		return new NoViewTechnologyPanel(TechnologyType.QOS, interfaceName);
	}
}
