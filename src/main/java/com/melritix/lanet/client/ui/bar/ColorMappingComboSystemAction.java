/*
 * Binds the system view's color mapping setting to a combo box without the NFAction base. The
 * class holds its own combo reference and fixes its view id to the SYSTEM view. Selecting an item
 * stores the chosen type in the system view settings, and a change notice from the flow color
 * mapping manager re-selects the stored type in the combo. Unlike the device and playback actions,
 * the constructor runs initComponentState itself. Item selection here only writes the settings,
 * without calling selectColorMappingType.
 */
package com.melritix.lanet.client.ui.bar;

import com.jidesoft.combobox.ListExComboBox;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.netflow.system.NetflowSystemTopologyPanel;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;
import com.melritix.lanet.commons.topology.colormapping.FlowColorMappingManager;
import com.melritix.lanet.commons.topology.colormapping.events.NetflowColorMappingChangeEvent;
import com.melritix.lanet.commons.topology.colormapping.events.NetflowColorMappingChangeListener;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ColorMappingComboSystemAction extends AbstractAction implements ItemListener, NetflowColorMappingChangeListener {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * This field is not final because cleanUp sets it to null; every method that goes through
   * getComponent relies on it still being set.
   */
  private ListExComboBox component;
  private final ClientServices clientServices;
  private final FlowColorMappingManager flowColorMappingManager;
  private final NFViewSettingsManager viewSettingsManager;
  private final NFSystemController controller;
  private final NFViewId viewId = NFViewId.getInstance(NFViewId.Type.SYSTEM);
  private final NetflowSystemTopologyPanel topologyPanel;

  public ColorMappingComboSystemAction(ClientServices clientServices, NFSystemController controller, NetflowSystemTopologyPanel topologyPanel, ListExComboBox combo) {
    ValidationUtils.checkNull(clientServices);
    ValidationUtils.checkNull(controller);
    ValidationUtils.checkNull(topologyPanel);
    ValidationUtils.checkNull(combo);

    this.clientServices = clientServices;
    viewSettingsManager = this.clientServices.getNFViewSettingsManager();
    flowColorMappingManager = this.clientServices.getFlowColorMappingManager();
    this.controller = controller;
    this.topologyPanel = topologyPanel;
    this.component = combo;

    component.addItemListener(this);
    flowColorMappingManager.addListener(this);
    // This is called last, after both listeners are registered, because initComponentState
    // detaches them around the programmatic selection. The stored type is therefore shown without
    // being written back.
    initComponentState();
  }

  public void initComponentState() {
    final ItemListener[] itemListeners = getComponent().getItemListeners();
    for (ItemListener l : itemListeners) {
      getComponent().removeItemListener(l);
    }

    flowColorMappingManager.removeListener(this);
    NFViewSettings systemViewSettings = viewSettingsManager.getViewSettings(viewId);
    getComponent().setSelectedItem(systemViewSettings.getColorMappingType());
    for (ItemListener l : itemListeners) {
      getComponent().addItemListener(l);
    }
    flowColorMappingManager.addListener(this);
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
  }

  @Override
  public void itemStateChanged(final ItemEvent e) {
    if (e.getStateChange() != ItemEvent.SELECTED) {
      return;
    }
    // The selection is read from the combo before the settings are fetched, and the cast assumes
    // the combo holds only ColorMappingType items.
    ColorMappingType colorMappingType = (ColorMappingType) getComponent().getSelectedItem();
    NFViewSettings systemViewSettings = viewSettingsManager.getViewSettings(viewId);
    systemViewSettings.setColorMappingType(colorMappingType);
    // No call to selectColorMappingType follows here, since the combo already shows the chosen
    // type.
    viewSettingsManager.setViewSettings(viewId, systemViewSettings);
  }

  public ListExComboBox getComponent() {
    return component;
  }

  public NFSystemController getController() {
    return controller;
  }

  public NFViewId getViewId() {
    return viewId;
  }

  /**
   * colorType must be non-null because its display name is read. Setting the selection may fire
   * item events that reach itemStateChanged, which then stores the same type again.
   */
  public void selectColorMappingType(final ColorMappingType colorType) {
    getComponent().setSelectedItem(colorType);
    String colorMappingType = colorType.getDisplayName();

    LOGGER.debug(() -> "generate model cache segments. color mapping type: " + colorMappingType + ", viewSource: " + getViewId());

  }

  @Override
  public void netflowColorMappingChanged(final NetflowColorMappingChangeEvent e) {
    NFViewSettings systemViewSettings = viewSettingsManager.getViewSettings(viewId);
    selectColorMappingType(systemViewSettings.getColorMappingType());
  }

  public void cleanUp() {
    // The item listener is detached through the field before the field is cleared; after this,
    // getComponent returns null.
    component.removeItemListener(this);
    component = null;
    flowColorMappingManager.removeListener(this);
  }
}
