/*
 * Synchronises the historical playback view's color mapping setting with a combo box. When the
 * user picks an item, the chosen type is stored in the playback view settings through the view
 * settings manager. When the flow color mapping manager reports a change, the combo is set to the
 * type now stored. Listener registrations are made in the constructor and undone in cleanUp.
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

public class ColorMappingComboPlaybackAction extends ColorMappingComboAction implements ItemListener, NetflowColorMappingChangeListener {

  private final ClientServices clientServices;
  private final FlowColorMappingManager flowColorMappingManager;
  private final NFViewSettingsManager viewSettingsManager;


  public ColorMappingComboPlaybackAction(ClientServices clientServices, NFController controller, ListExComboBox combo, DeviceSerial deviceSerial, String deviceInfoSystemName, String deviceInfoIpAddress) {
    super(controller, combo, NFViewId.getInstance(NFViewId.Type.HISTORICAL_PLAYBACK), deviceSerial, deviceInfoSystemName, deviceInfoIpAddress);
    ValidationUtils.checkNull(clientServices);
    this.clientServices = clientServices;
    viewSettingsManager = this.clientServices.getNFViewSettingsManager();
    flowColorMappingManager = this.clientServices.getFlowColorMappingManager();

    // The combo keeps its current selection until initComponentState is called, which the
    // constructor does not do.
    combo.addItemListener(this);
    flowColorMappingManager.addListener(this);
  }

  @Override
  public void initComponentState() {
    // All item listeners, and the color-mapping listener too, are taken off while the stored type
    // is selected. As a result this programmatic change is not saved back or passed to other
    // handlers, and the captured array is then re-added.
    final ItemListener[] itemListeners = getComponent().getItemListeners();
    for (ItemListener l : itemListeners) {
      getComponent().removeItemListener(l);
    }

    flowColorMappingManager.removeListener(this);
    NFViewSettings settings = viewSettingsManager.getViewSettings(getViewId());
    getComponent().setSelectedItem(settings.getColorMappingType());
    for (ItemListener l : itemListeners) {
      getComponent().addItemListener(l);
    }
    flowColorMappingManager.addListener(this);
  }

  @Override
  public void itemStateChanged(final ItemEvent e) {
    // Only SELECTED events are handled, so each user change writes the playback settings once.
    if (e.getStateChange() != ItemEvent.SELECTED) {
      return;
    }

    NFViewSettings settings = viewSettingsManager.getViewSettings(getViewId());
    // The cast relies on the combo being filled with ColorMappingType items.
    ColorMappingType colorType = (ColorMappingType) getComponent().getSelectedItem();
    settings.setColorMappingType(colorType);
    viewSettingsManager.setViewSettings(getViewId(), settings);
    selectColorMappingType(colorType);
  }

  @Override
  public void netflowColorMappingChanged(NetflowColorMappingChangeEvent netflowColorMappingChangeEvent) {
    // The notice itself is not inspected; the type comes from the stored playback settings.
    NFViewSettings settings = viewSettingsManager.getViewSettings(getViewId());
    selectColorMappingType(settings.getColorMappingType());
  }

  @Override
  public void cleanUp() {
    // Detaches the item listener added in the constructor, then clears the component reference.
    getComponent().removeItemListener(this);
    // This call sets the component to null, which is why the item listener is removed above it.
    super.cleanUp();
    flowColorMappingManager.removeListener(this);
  }
}
