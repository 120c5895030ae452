/*
 * IP SLA flavour of the technology document. It hands TechnologyType.IPSLA, together with the
 * services, selection managers, shared interface layout and preferences, to the base class, and
 * supplies the panels the base asks for. Both factory methods build an IpslaDevicePanel for the
 * device, so choosing an interface shows the same view as choosing its router.
 */
package com.melritix.lanet.client.ui.ipsla;

import com.melritix.commons.ui.selection.BasicSelectionContext;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.device.IpslaDevicePanel;
import com.melritix.lanet.client.ui.selection.SelectionManager;
import com.melritix.lanet.client.ui.technology.TechnologyDocumentComponent;
import com.melritix.lanet.client.ui.technology.TechnologyPanel;
import com.melritix.lanet.client.ui.topology.system.MultiRingInterfaceLayout2;
import com.melritix.lanet.client.ui.topology.system.SystemTopologyPanel;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;

import java.util.Set;

public class IpSlaDocumentComponent extends TechnologyDocumentComponent {

	public IpSlaDocumentComponent(final ClientServices services, final ObjectWrapper<Controllers> controllers, final SelectionManager selectionManager,
			final BasicSelectionContext<Set> topologySelectionManager, final MultiRingInterfaceLayout2 sharedInterfaceLayout, final ClientPreferences preferences,
			final SystemTopologyPanel systemTopologyPanel) {
		super(services, controllers, selectionManager, topologySelectionManager, sharedInterfaceLayout, preferences, TechnologyType.IPSLA, systemTopologyPanel);
	}

	@Override
	protected TechnologyPanel createDevicePanel(final DeviceSerial deviceSerial, final String routerName) {
		return new IpslaDevicePanel(services, controllers, deviceSerial, routerName);
	}

	/**
	 * interfaceName is not passed on, so the returned panel knows only the device serial and
	 * router name.
	 */
	@Override
	protected TechnologyPanel createInterfacePanel(final DeviceSerial deviceSerial, final String routerName, final String interfaceName) {
		// interfaces are shown with the panel of their device
		return new IpslaDevicePanel(services, controllers, deviceSerial, routerName);
	}
}
