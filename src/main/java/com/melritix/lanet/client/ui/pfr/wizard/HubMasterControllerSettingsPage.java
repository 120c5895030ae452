/*
 * Wizard page for the hub master controller. On load it fills the panel with the chosen router,
 * domain and VRF, the router's selectable source interfaces, and the stored source interface,
 * password and two feature flags. On save it writes those fields back into the shared
 * configuration object. Candidate interfaces come from the config model held for the router when
 * one exists, otherwise from the hierarchy monitor's interface configuration for that device.
 */
package com.melritix.lanet.client.ui.pfr.wizard;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

/**
 * A wizard page that configures the PfR Master Controller to use.
 *
 */
public class HubMasterControllerSettingsPage extends PfrWizardPage {

	/** The settings panel. */
	private final HubMasterControllerSettingsPanel panel;

	/** Used by the model for services such as hierarchy discovery. */
	private final ClientServices services;

	/**
	 * A new instance.
	 * @param services {@link ClientServices}
	 * @param configurationObject the configuration object
	 */
	public HubMasterControllerSettingsPage(final ClientServices services,
			final PfrConfigurationObject configurationObject) {
		super("Master Controller (Hub) Settings", "Adjust the various settings of the Hub Master Controller.",
				configurationObject);
		this.services = services;
		this.panel = new HubMasterControllerSettingsPanel();
	}

	public JComponent createWizardContent() {
		return panel;
	}

	@Override
	protected void loadPage() {
		DeviceInfo hubMasterController = getConfigObject().getHubMasterController();
		panel.setRouter(hubMasterController);
		panel.setDomain(getConfigObject().getDomain());
		panel.setVrf(getConfigObject().getVrf());

		// get the list of interfaces in the master controller
		Map<DeviceSerial, ConfigModel> deviceSerialToConfigModelMap = getConfigObject().getDeviceSerialToConfigModelMap();
		// A hub master controller must already be set in the configuration object before this page
		// loads.
		DeviceSerial hubMcSerial = hubMasterController.getSerial();
		if (deviceSerialToConfigModelMap.containsKey(hubMcSerial)) {
			ConfigModel configModel = deviceSerialToConfigModelMap.get(hubMcSerial);

			Map<String, Interface> interfaceMap = configModel.getInterfaceMap();

			List<InterfaceInfo> values = new ArrayList<>();
			for (Map.Entry<String, Interface> entry : interfaceMap.entrySet()) {
				Interface value = entry.getValue();
				// Interfaces without an IP address are dropped from the config-model list; the
				// monitor branch below offers every reported interface.
				if (value.getIpAddress() != null) {
					values.add(new InterfaceInfo(value.getName(), value.getIpAddress(), value.getIpAddressMask()));
				}
			}

			panel.setSourceInterfaceValues(values);
		} else {
			InterfaceInfoMap interfaceInfoMap = services.getHierarchyMonitorModel().getRouter(hubMcSerial)
					.getInterfaceConfiguration().getInterfaceInfoMap();
			Collection<? extends InterfaceInfo> values = interfaceInfoMap.values();
			panel.setSourceInterfaceValues(values);
		}

		// The choices must be set first: setSourceInterfaceValues selects the first sorted entry,
		// with loopbacks first, and a non-null stored interface then replaces that selection,
		// while a null one leaves the first entry selected.
		panel.setSourceInterface(getConfigObject().getHubMasterControllerSourceInterface());
		panel.setPassword(getConfigObject().getHubMasterControllerPassword());
		panel.setEnablePfrNetflow(getConfigObject().isHubMasterControllerEnablePfrNetflow());
		panel.setEnableLoadBalance(getConfigObject().isHubMasterControllerEnableLoadBalance());
	}

	@Override
	protected void savePage() {
		// Domain is the panel's only editable text field, limited there to 13 characters with no
		// whitespace; VRF is read-only, so it writes back the value loaded above.
		getConfigObject().setDomain(panel.getDomain());
		getConfigObject().setVrf(panel.getVrf());
		// The source interface is null when the router offered no interfaces, and the password is
		// null when the field is left empty.
		getConfigObject().setHubMasterControllerSourceInterface(panel.getInterface());
		getConfigObject().setHubMasterControllerPassword(panel.getPassword());
		getConfigObject().setHubMasterControllerEnablePfrNetflow(panel.getEnablePfrNetflow());
		getConfigObject().setHubMasterControllerEnableLoadBalance(panel.getEnableLoadBalance());
		// the master controller for this page is not changed
	}
}
