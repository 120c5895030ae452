/*
 * Keeps the device view's color mapping setting and a combo box in step in both directions. A user
 * selection is written into the device view settings through the view settings manager. A change
 * notice from the flow color mapping manager makes the combo show the type those settings now
 * hold. Both registrations are made in the constructor and removed in cleanUp.
 */
package com.melritix.lanet.client.ui.bar;

import com.jidesoft.combobox.ListExComboBox;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;
import com.melritix.lanet.commons.topology.colormapping.FlowColorMappingManager;
import com.melritix.lanet.commons.topology.colormapping.events.NetflowColorMappingChangeEvent;
import com.melritix.lanet.commons.topology.colormapping.events.NetflowColorMappingChangeListener;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class ColorMappingComboDeviceAction extends ColorMappingComboAction implements ItemListener, NetflowColorMappingChangeListener {

  private final ClientServices clientServices;
  private final FlowColorMappingManager flowColorMappingManager;
  private final NFViewSettingsManager viewSettingsManager;

  public ColorMappingComboDeviceAction(ClientServices clientServices, NFController controller, ListExComboBox combo, DeviceSerial deviceSerial, String deviceInfoSystemName, String deviceInfoIpAddress) {
    super(controller, combo, NFViewId.getInstance(NFViewId.Type.DEVICE), deviceSerial, deviceInfoSystemName, deviceInfoIpAddress);
    ValidationUtils.checkNull(clientServices);
    this.clientServices = clientServices;
    viewSettingsManager = this.clientServices.getNFViewSettingsManager();
    flowColorMappingManager = this.clientServices.getFlowColorMappingManager();

    // The listeners are registered here, but the combo is not synced to the stored settings until
    // initComponentState is called.
    combo.addItemListener(this);
    flowColorMappingManager.addListener(this);
  }

  @Override
  public void initComponentState() {
    // Every item listener, this one included, is taken off together with the color-mapping
    // listener while the stored type is selected. This way the programmatic selection is not saved
    // back or seen by other handlers; the same array is then re-added in its original order.
    final ItemListener[] itemListeners = getComponent().getItemListeners();
    for (ItemListener l : itemListeners) {
      getComponent().removeItemListener(l);
    }

    flowColorMappingManager.removeListener(this);
    NFViewSettings deviceViewSettings = viewSettingsManager.getViewSettings(getViewId());
    getComponent().setSelectedItem(deviceViewSettings.getColorMappingType());
    for (ItemListener l : itemListeners) {
      getComponent().addItemListener(l);
    }
    flowColorMappingManager.addListener(this);
  }

  @Override
  public void itemStateChanged(final ItemEvent e) {
    // DESELECTED events are ignored, so a change writes the settings once and not also for the
    // item being left.
    if (e.getStateChange() != ItemEvent.SELECTED) {
      return;
    }

    NFViewSettings deviceViewSettings = viewSettingsManager.getViewSettings(getViewId());
    // The cast assumes every item in the combo is a ColorMappingType.
    ColorMappingType colorType = (ColorMappingType) getComponent().getSelectedItem();
    deviceViewSettings.setColorMappingType(colorType);
    viewSettingsManager.setViewSettings(getViewId(), deviceViewSettings);
    selectColorMappingType(colorType);
  }

  @Override
  public void netflowColorMappingChanged(NetflowColorMappingChangeEvent netflowColorMappingChangeEvent) {
    // The event's contents are not read; the current type is taken from the stored settings for
    // the device view.
    NFViewSettings deviceViewSettings = viewSettingsManager.getViewSettings(getViewId());
    selectColorMappingType(deviceViewSettings.getColorMappingType());
  }

  @Override
  public void cleanUp() {
    // Detaches the item listener added in the constructor, then clears the component reference.
    getComponent().removeItemListener(this);
    // The order matters here: the superclass sets the component to null, so the combo must be
    // reached before this call.
    super.cleanUp();
    flowColorMappingManager.removeListener(this);
  }
}
