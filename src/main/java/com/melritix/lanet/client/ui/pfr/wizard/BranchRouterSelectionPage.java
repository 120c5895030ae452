/*
 * Lets the user pick branch routers and a source loopback interface number, and checks that every
 * picked router has that loopback before the wizard can move on. The page listens to the panel's
 * selected-device list and fires a NEXT button event whenever the list becomes empty or non-empty.
 * loadPage seeds a per-page cache of config models from the shared configuration object.
 * isPageSettingsValid polls only the devices missing from that cache, stores the results and
 * checks the interface names. savePage writes the selection, the interface and the cache back, so
 * it should follow a successful validation.
 */
package com.melritix.lanet.client.ui.pfr.wizard;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.configure.ConfigModelsLoader;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class BranchRouterSelectionPage extends PfrWizardPage implements ListDataListener {

  private final BranchRouterSelectionPanel panel;
  /**
   * Config models keyed by device serial. They are copied in by loadPage, extended by a successful
   * validation and handed back to the configuration object in savePage.
   */
  private final Map<DeviceSerial, ConfigModel> deviceSerialToConfigModelMap;
  private final ClientServices services;

  public BranchRouterSelectionPage(final ClientServices services, final PfrConfigurationObject configObject) {
    super("Branch List (MC and BR)", "Select the different master controllers/border routers to be used at each of the branches.", configObject);
    this.services = services;
    this.deviceSerialToConfigModelMap = new HashMap<>();
    // The panel only offers devices that PfrDevicesUtils accepts as branch devices. Registering
    // this page as a listener lets changes to the selection drive the NEXT button.
    this.panel = new BranchRouterSelectionPanel(services, PfrDevicesUtils.getValidBranchDevices(services));
    this.panel.addSelectedDeviceListListener(this);
  }

  public JComponent createWizardContent() {
    return this.panel;
  }

  @Override
  public void setupWizardButtons() {
    super.setupWizardButtons();
    // Picks the NEXT event code from the current selection: 3302 when nothing is selected, 3301
    // otherwise, matching the codes the list listeners send.
    this.fireButtonEvent(this.panel.getSelectedDevices().isEmpty() ? 3302 : 3301, "NEXT");
  }

  @Override
  protected void loadPage() {
    // Clearing before copying keeps models from an earlier visit that the configuration object no
    // longer holds from lingering in the cache.
    this.deviceSerialToConfigModelMap.clear();
    this.deviceSerialToConfigModelMap.putAll(this.getConfigObject().getDeviceSerialToConfigModelMap());
    this.panel.setSelectedBorderRouters(this.getConfigObject().getBranchRouters());
  }

  @Override
  protected void savePage() {
    this.getConfigObject().setBranchBorderRouters(this.panel.getSelectedDevices());
    this.getConfigObject().setBranchRoutersInterface(this.panel.getSourceInterface());
    // Models loaded during validation reach the configuration object only here.
    this.getConfigObject().addDeviceSerialToConfigModelMap(deviceSerialToConfigModelMap);
  }

  @Override
  protected boolean isPageSettingsValid() {

    final List<DeviceInfo> branchRouters = this.panel.getSelectedDevices();
    // A negative value means no interface has been chosen.
    final int sourceInterface = this.panel.getSourceInterface();

    if (branchRouters == null || branchRouters.isEmpty()) {
      this.setErrorMessage("Missing Branch Router(s)", "At least one or more branch routers need to be added.");
      return false;
    }

    if (sourceInterface < 0) {
      this.setErrorMessage("Invalid Source Interface", "A source interface must be set to proceed.");
      return false;
    }

    // Indexed by serial so the unreadable-device message can show system names. If a serial
    // appears twice, the last entry wins.
    final Map<DeviceSerial, DeviceInfo> serialToDeviceInfoMap = new HashMap<>();
    for (DeviceInfo deviceInfo : branchRouters) {
      serialToDeviceInfoMap.put(deviceInfo.getSerial(), deviceInfo);
    }

    // Figure out which devices weren't populated previously
    final List<DeviceSerial> deviceSerialsToPoll = new ArrayList<>();
    for (DeviceInfo deviceInfo : branchRouters) {
      DeviceSerial deviceSerial = deviceInfo.getSerial();
      // Only serials without a cached model are polled, so a revisit where every device is already
      // cached polls an empty list.
      ConfigModel configModel = this.deviceSerialToConfigModelMap.get(deviceInfo.getSerial());
      if (configModel == null) {
        deviceSerialsToPoll.add(deviceSerial);
      }
    }

    // Now load config models for those devices
    final ImmutablePair<Boolean, Map<DeviceSerial, ConfigModel>> cancelledOrMap = ConfigModelsLoader.showProgressWindow(
            deviceSerialsToPoll,
            this.services.getConfigModelCache(),
            this.services.getSdfConfigManager(),
            SwingUtilities.getWindowAncestor(this),
            "Loading config models...",
            true
    );

    // getFirst() is true when the progress window was cancelled. Nothing is cached in that case,
    // so the next validation polls the same devices again.
    if (cancelledOrMap.getFirst()) {
      this.setErrorMessage("Router Configs", "Unable to read from all devices because the operation was cancelled. Please let it load through all devices to proceed.");
      return false;
    }

    final Map<DeviceSerial, ConfigModel> serialToConfigMap = cancelledOrMap.getSecond();
    // A null model marks a device whose config could not be read. Each such device's system name
    // is listed, joined with HTML line breaks.
    if (serialToConfigMap.values().contains(null)) {
      final StringBuilder errorDescription = new StringBuilder();
      errorDescription.append("Could not read the configuration from the following devices:<br><br>");
      for (Map.Entry<DeviceSerial, ConfigModel> entry : serialToConfigMap.entrySet()) {
        ConfigModel configModel = entry.getValue();
        if (configModel == null) {
          DeviceSerial deviceSerial = entry.getKey();
          errorDescription.append(serialToDeviceInfoMap.get(deviceSerial).getSystemName());
          errorDescription.append("<br>");
        }
      }
      errorDescription.append("<br>Please check that they have been configured properly.");
      this.setErrorMessage("Unable to load device configuration(s)", errorDescription.toString());
      return false;
    }

    // After this step every selected serial has a cached model, which the interface check below
    // relies on.
    this.deviceSerialToConfigModelMap.putAll(serialToConfigMap);

    // Now we check if the source interface exists with all the routers
    final List<DeviceInfo> devicesMissingInterface = new ArrayList<>();
    // For example, a source interface of 0 becomes "Loopback0", compared case-sensitively against
    // each router's interface names.
    final String loopbackName = String.format("Loopback%d", sourceInterface);
    for (DeviceInfo deviceInfo : branchRouters) {
      DeviceSerial deviceSerial = deviceInfo.getSerial();
      ConfigModel configModel = this.deviceSerialToConfigModelMap.get(deviceSerial);
      List<String> interfaceNames = configModel.getInterfaceNames();
      if (!interfaceNames.contains(loopbackName)) {
        devicesMissingInterface.add(deviceInfo);
      }
    }

    if (!devicesMissingInterface.isEmpty()) {
      StringBuilder errorString = new StringBuilder();
      errorString.append("The following devices do not have the loopback interface specified:");
      for (DeviceInfo deviceInfo : devicesMissingInterface) {
        errorString.append("<br>");
        // This message lists host names or addresses, while the unreadable-device message above
        // uses system names.
        errorString.append(deviceInfo.getHostNameOrAddress());
      }
      this.setErrorMessage("Invalid Source Interface", errorString.toString());
      return false;
    }

    return true;
  }

  @Override
  public void intervalAdded(final ListDataEvent e) {
    // Only enables NEXT here. A removal or content change can only disable it, and only once the
    // selection is empty.
    if (!this.panel.getSelectedDevices().isEmpty()) {
      this.fireButtonEvent(3301, "NEXT");
    }
  }

  @Override
  public void intervalRemoved(final ListDataEvent e) {
    if (this.panel.getSelectedDevices().isEmpty()) {
      this.fireButtonEvent(3302, "NEXT");
    }
  }

  @Override
  public void contentsChanged(final ListDataEvent e) {
    // Sends only the empty-selection code; a content change never re-enables NEXT.
    if (this.panel.getSelectedDevices().isEmpty()) {
      this.fireButtonEvent(3302, "NEXT");
    }
  }
}
