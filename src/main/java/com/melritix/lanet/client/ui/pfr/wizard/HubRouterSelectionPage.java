/*
 * Wizard page on which the user picks one hub master controller and one or more hub border
 * routers, each candidate list taken at construction from PfrDevicesUtils for that role. The page
 * listens to the panel's selected border-router list so the NEXT button state follows whether any
 * border router is chosen. On validation it loads a config model for every chosen device and keeps
 * them in a map keyed by serial. userApprovedPageClose reads that map to warn about devices
 * already set up for PfRv3, and savePage copies the selections and the map into the shared
 * configuration object.
 */
package com.melritix.lanet.client.ui.pfr.wizard;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.configure.ConfigModelsLoader;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class HubRouterSelectionPage extends PfrWizardPage implements ListDataListener
{
	private final ClientServices services;
	private final HubRouterSelectionPanel panel;
	/**
	 * True only when both candidate lists were non-empty at construction; it is never recomputed
	 * afterwards.
	 */
	private boolean hasDevices;

	/**
	 * Filled only by a successful isPageSettingsValid, replacing earlier contents; every stored
	 * value is non-null because a load with any null model is rejected before this map is touched.
	 */
	private final Map<DeviceSerial, ConfigModel> deviceSerialToConfigModelMap;

	public HubRouterSelectionPage(final ClientServices services, final PfrConfigurationObject configObject)
	{
		super("Hub Router Selection", "Select the device to be the hub master controller and the different device(s) to be hub border router(s).", configObject);
		this.services = services;

		deviceSerialToConfigModelMap = new HashMap<DeviceSerial, ConfigModel>();

		final List<DeviceInfo> masterControllerDevices = PfrDevicesUtils.getValidHubMasterControllerDevices(this.services);
		final List<DeviceInfo> borderRouterDevices = PfrDevicesUtils.getValidHubBorderRouterDevices(this.services);
		hasDevices = !masterControllerDevices.isEmpty() && !borderRouterDevices.isEmpty();

		panel = new HubRouterSelectionPanel(this.services, borderRouterDevices, masterControllerDevices);
		// Registering the page on the panel's selected list is what drives intervalAdded,
		// intervalRemoved and contentsChanged below.
		panel.addSelectedDeviceListListener(this);
	}

	public boolean hasDevices()
	{
		return hasDevices;
	}

	public JComponent createWizardContent()
	{
		return panel;
	}

	@Override
	public void setupWizardButtons()
	{
		super.setupWizardButtons();

		// Passes 3302 when no border router is selected and 3301 otherwise, so the NEXT button
		// starts in the state matching the list.
		fireButtonEvent(panel.getBorderRouters().isEmpty() ? 3302 : 3301, "NEXT");
	}

	@Override
	protected void loadPage()
	{
		panel.setMasterController(getConfigObject().getHubMasterController());
		panel.setBorderRouters(getConfigObject().getHubBorderRouters());
	}

	@Override
	protected boolean isPageSettingsValid()
	{
		// Fails when there is no master controller (an empty combo box yields null) or no border
		// router is selected.
		final boolean hasRouters = !(panel.getMasterController() == null || panel.getBorderRouters() == null || panel.getBorderRouters().isEmpty());
		if (hasRouters)
		{
			DeviceInfo masterController = panel.getMasterController();
			List<DeviceInfo> borderRouters = panel.getBorderRouters();
			// Keyed by serial, so a device chosen both as master controller and as a border router
			// is loaded once; with master A and borders B and C, three serials are loaded.
			final Map<DeviceSerial, DeviceInfo> serialToDeviceInfoMap = new HashMap<DeviceSerial, DeviceInfo>();
			serialToDeviceInfoMap.put(masterController.getSerial(), masterController);
			for (DeviceInfo deviceInfo : borderRouters)
			{
				serialToDeviceInfoMap.put(deviceInfo.getSerial(), deviceInfo);
			}
			// The first element of the pair is true when the user cancelled the loading window;
			// only otherwise is the second element read.
			ImmutablePair<Boolean, Map<DeviceSerial, ConfigModel>> cancelledOrMap = ConfigModelsLoader.showProgressWindow(serialToDeviceInfoMap.keySet(),
																						services.getConfigModelCache(),
																						services.getSdfConfigManager(),
																						SwingUtilities.getWindowAncestor(this),
																						"Loading config models...",
																						true);
			if (!cancelledOrMap.getFirst())
			{
				final Map<DeviceSerial, ConfigModel> serialToConfigMap = cancelledOrMap.getSecond();
				// A null value marks a device whose configuration could not be read; the message
				// lists each such device by system name, looked up through serialToDeviceInfoMap.
				if (serialToConfigMap.values().contains(null))
				{
					StringBuilder errorDescription = new StringBuilder();
					errorDescription.append("Could not read the configuration from the following devices:<br><br>");
					for (Map.Entry<DeviceSerial, ConfigModel> entry : serialToConfigMap.entrySet())
					{
						ConfigModel configModel = entry.getValue();
						if (configModel == null)
						{
							DeviceSerial deviceSerial = entry.getKey();
							errorDescription.append(serialToDeviceInfoMap.get(deviceSerial).getSystemName());
							errorDescription.append("<br>");
						}
					}

					errorDescription.append("<br>Please check that they have been configured properly.");
					setErrorMessage("Unable to load device configuration(s)", errorDescription.toString());
					return false;
				}
				else
				{
					// Clearing before putAll keeps serials from an earlier selection out of the
					// stored map.
					deviceSerialToConfigModelMap.clear();
					deviceSerialToConfigModelMap.putAll(serialToConfigMap);
					return true;
				}
			}
			else
			{
				setErrorMessage("Router Configs", "Unable to read from all devices because the operation was cancelled. Please let it load through all devices to proceed.");
				return false;
			}
		}

		// Reached only when hasRouters is false.
		setErrorMessage("Select router(s)", "A HUB Master Controller and at least one Border Router must be selected");
		return false;
	}

	@Override
	protected boolean userApprovedPageClose()
	{
		// Reads the map from the last successful validation; if it is empty, no warning is shown
		// and the page may close.
		boolean existingPfrDeviceFound = false;
		for (ConfigModel configModel : deviceSerialToConfigModelMap.values())
		{
			if (configModel.hasIwanDomainEntity())
			{
				existingPfrDeviceFound = true;
				break;
			}
		}

		if (existingPfrDeviceFound)
		{
			final String warningMessage = "It looks like one or more of the devices has already been configured for PfRv3 use. " +
					"Continuing with the wizard will result in removing the existing PfRv3 configurations. Are you sure you want to continue?";

			final int result = JOptionPane.showConfirmDialog(this, "<html><body><p style='width: 300px;'>" + warningMessage + "</body></html>",
					"PfRv3 Configuration Conflict", JOptionPane.YES_NO_OPTION);

			// Any answer other than yes, including closing the dialog, keeps the page open.
			switch (result)
			{
				case JOptionPane.YES_OPTION:
					return true;
				default:
					return false;
			}
		}
		return true;

	}

	@Override
	protected void savePage()
	{
		getConfigObject().setHubMasterController(panel.getMasterController());
		getConfigObject().setHubBorderRouters(panel.getBorderRouters())	;
		getConfigObject().setDeviceSerialToConfigModelMap(deviceSerialToConfigModelMap);
	}

	@Override
	public void intervalAdded(ListDataEvent e)
	{
		// Adding only ever re-enables: it fires 3301 once the list holds at least one border
		// router.
		if (!panel.getBorderRouters().isEmpty())
		{
			fireButtonEvent(3301, "NEXT");
		}
	}

	@Override
	public void intervalRemoved(ListDataEvent e)
	{
		// Removal fires 3302 only when the list has become empty; contentsChanged below applies
		// the same rule.
		if (panel.getBorderRouters().isEmpty())
		{
			fireButtonEvent(3302, "NEXT");
		}
	}

	@Override
	public void contentsChanged(ListDataEvent e)
	{
		if (panel.getBorderRouters().isEmpty())
		{
			fireButtonEvent(3302, "NEXT");
		}
	}



}
