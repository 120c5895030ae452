/*
 * Wizard page that, on load, builds a list of selectable interfaces for each hub border router in
 * the shared configuration object. It pushes those lists, the domain, the VRF and any stored
 * per-router settings into the settings panel. For each router, interfaces come from a config
 * model already held in the configuration object when there is one, otherwise from the hierarchy
 * monitor's view of the device. Validation requires every router's settings to carry a non-empty
 * service provider name, and saving hands the panel's settings map back to the configuration
 * object.
 */
package com.melritix.lanet.client.ui.pfr.wizard;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

/**
 * A wizard page that configures individual hub border routers for the
 * master controller appliance to use.
 *
 */
public class HubBorderRouterSettingsPage extends PfrWizardPage {

	/** The settings panel. */
	private HubBorderRouterSettingsPanel panel;

	/** Used by the model for services such as hierarchy discovery. */
	private final ClientServices services;

	/**
	 * A new instance.
	 * @param services {@link ClientServices}
	 * @param configurationObject the configuration object
	 */
	public HubBorderRouterSettingsPage(final ClientServices services,
			final PfrConfigurationObject configurationObject) {
		super("Border Router (Hub) Settings", "Configure the source interface, WAN tunnel, and service "
				+ "provider for each of the hub border routers.", configurationObject);
		// The panel is built once here; each loadPage call refills it rather than replacing it.
		panel = new HubBorderRouterSettingsPanel(services);
		this.services = services;
	}

	public JComponent createWizardContent() {
		return panel;
	}

	@Override
	protected void loadPage() {
		List<DeviceInfo> hubBorderRouters = getConfigObject().getHubBorderRouters();
		HierarchyMonitorModel hierarchyMonitorModel = services.getHierarchyMonitorModel();
		// the interfaces that each hub border router can choose from
		Map<DeviceSerial, Collection<? extends InterfaceInfo>> deviceSerialToInterfaceMap = new HashMap<>();

		Map<DeviceSerial, ConfigModel> deviceSerialToConfigModelMap = getConfigObject()
				.getDeviceSerialToConfigModelMap();

		for (DeviceInfo device : hubBorderRouters) {
			DeviceSerial serial = device.getSerial();
			services.getSdfConfigManager().getDeviceSettings(serial).getSelectedInterfaceNames();
			// get the list of interfaces in the border router
			if (deviceSerialToConfigModelMap.containsKey(serial)) {
				// we already have a config model for this device, use it directly
				ConfigModel configModel = deviceSerialToConfigModelMap.get(serial);
	
				Map<String, Interface> interfaceMap = configModel.getInterfaceMap();
	
				List<InterfaceInfo> values = new ArrayList<>();
				for (Map.Entry<String, Interface> entry : interfaceMap.entrySet()) {
					Interface value = entry.getValue();
					// Only interfaces with an IP address are offered, so a config model holding
					// three interfaces, one without an address, yields a list of two.
					if (value.getIpAddress() != null) {
						values.add(new InterfaceInfo(value.getName(), value.getIpAddress(), value.getIpAddressMask()));
					}
				}
	
				deviceSerialToInterfaceMap.put(serial, values);
			} else {
				// grab the interface information direct from the device
				InterfaceInfoMap interfaceInfoMap = hierarchyMonitorModel.getRouter(serial).getInterfaceInfoMap();
				// Unlike the config-model branch, no IP-address filter is applied here: every
				// interface the monitor reports for the router is offered.
				Collection<? extends InterfaceInfo> values = interfaceInfoMap.values();
				deviceSerialToInterfaceMap.put(serial, values);
			}
		}

		Map<DeviceInfo, HubBorderRouterSettings> hubBorderRouterSettings = getConfigObject().getHubBorderRouterSettings();

		panel.setDomain(getConfigObject().getDomain());
		panel.setVrf(getConfigObject().getVrf());
		// The panel skips a null or empty router list or settings map, so in either case it keeps
		// whatever it showed before.
		panel.setBorderRouters(hubBorderRouters, deviceSerialToInterfaceMap);
		panel.setBorderRouterSettings(hubBorderRouterSettings);
	}

	@Override
	protected boolean isPageSettingsValid() {
		Map<DeviceInfo, HubBorderRouterSettings> borderRouterSettings = panel.getBorderRouterSettings();
		// Stops at the first router whose service provider is null or empty; an empty settings map
		// passes validation.
		for (HubBorderRouterSettings hubBorderRouterSettings : borderRouterSettings.values()) {
			String serviceProvider = hubBorderRouterSettings.getServiceProvider();
			if (serviceProvider == null || serviceProvider.isEmpty()) {
				setErrorMessage("Invalid Service Provider Name", "One ore more service providers do not have names "
						+ "provided for them. Please fill in the service provider field.");
				return false;
			}
		}

		return true;
	}

	@Override
	protected void savePage() {
		// Stores the panel's current map, including any service provider, interface and tunnel
		// edits, as the hub border router settings.
		getConfigObject().setHubBorderRouterSettings(panel.getBorderRouterSettings());
	}
}
