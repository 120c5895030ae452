/*
 * Keeps a gadget's device and interface combo boxes in step with device configuration events.
 * Additions and setting changes ask the gadget to refill its lists. Removals edit the device list
 * directly, detaching its first action listener while items change, and fill both boxes with
 * placeholder entries once no device is left.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;

import java.awt.event.ActionListener;

import javax.swing.JComboBox;

public class DeviceSettingsListener extends SdfConfigAdapter {

  private final CollapsiblePaneGadget gadget;
  private final JComboBox             deviceComboBox;
  private final JComboBox             interfaceComboBox;

  public DeviceSettingsListener(CollapsiblePaneGadget gadget, JComboBox deviceComboBox,
                                JComboBox interfaceComboBox) {
    super();

    ValidationUtils.checkNull(gadget);
    ValidationUtils.checkNull(deviceComboBox);
    ValidationUtils.checkNull(interfaceComboBox);

    this.gadget = gadget;
    this.deviceComboBox = deviceComboBox;
    this.interfaceComboBox = interfaceComboBox;
  }

  /**
   * Does nothing for a null listener, so whatever removeListener returned can always be passed
   * back here.
   */
  public static void addListener(ActionListener listener, JComboBox comboBox) {
    ValidationUtils.checkNull(comboBox);

    if (listener != null) {
      comboBox.addActionListener(listener);
    }
  }


  /**
   * Detaches and returns only the first registered action listener, or returns null when there is
   * none.
   */
  public static ActionListener removeListener(JComboBox comboBox) {
    ValidationUtils.checkNull(comboBox);

    ActionListener listener = null;

    if (comboBox.getActionListeners().length != 0) {
      listener = comboBox.getActionListeners()[0];
      comboBox.removeActionListener(listener);
    }

    return listener;
  }

  @Override
  public void deviceConfigEvent(DeviceConfigEvent event) {
    String hostname = event.getDeviceInfo().getHostName();
    ActionListener listener = null;
    boolean wasEmpty = false;
    int i;

    // A lone placeholder entry means the box showed no devices before this event.
    if ((deviceComboBox.getItemCount() == 1) && deviceComboBox.getItemAt(0).equals("No devices found.")) {
      wasEmpty = true;
    }

    switch (event.getType()) {
      case DEVICE_ADDED:
        // repopulate the device combo box
        if (gadget instanceof InterfaceGadget) {
          ((InterfaceGadget) gadget).populateDeviceComboBox();
        } else if (gadget instanceof DeviceGadget) {
          ((DeviceGadget) gadget).populateDeviceComboBox();
        }

        // if the combo was originally empty, then set the selected index to the first item
        if (wasEmpty && (deviceComboBox.getItemCount() > 0)) {
          // Example: the box held only the placeholder and the refill leaves two hosts, so the
          // first host becomes selected.
          deviceComboBox.setSelectedIndex(0);
        }

        // fall through to DEVICE_SETTINGS_CHANGED
      case DEVICE_SETTINGS_CHANGED:
        // repopulate the interface combo box
        if (gadget instanceof InterfaceGadget) {
          ((InterfaceGadget) gadget).populateInterfaceComboBox();
        } else if (gadget instanceof DeviceGadget) {
          ((DeviceGadget) gadget).populateInterfaceComboBox();
        }
        break;

      case DEVICE_REMOVED:
        // Detached so that the selection change caused by removing an item does not reach the
        // listener.
        listener = removeListener(deviceComboBox);

        // The listener is re-added right after removal when the host name is found, else after the search.
        for (i = 0; i < deviceComboBox.getItemCount(); i++) {
          if (deviceComboBox.getItemAt(i).equals(hostname)) {
            // Remove the device
            deviceComboBox.removeItem(hostname);

            // Add the listener back
            addListener(listener, deviceComboBox);
            // Cleared so the addListener call after the loop does not register the same listener a
            // second time.
            listener = null;

            // Select the first item if the removed item's previous position was
            // 'item 0' and there remains more
            if ((i == 0) && (i < deviceComboBox.getItemCount())) {
              // Example: hosts [a, b], a is removed at index 0, one item remains, so b at index 0
              // is selected with the listener already reattached.
              deviceComboBox.setSelectedIndex(0);
            }

            break;
          }
        }

        // Reattaches the listener when the host name was not found; otherwise listener is null and
        // this call does nothing.
        addListener(listener, deviceComboBox);

        // With the first listener of each box detached, the empty device box gets its placeholder,
        // and the interface box is emptied and given its own placeholder.
        if (deviceComboBox.getItemCount() == 0) {
          removeListener(deviceComboBox);
          deviceComboBox.addItem("No devices found.");
          deviceComboBox.setSelectedIndex(0);

          removeListener(interfaceComboBox);
          interfaceComboBox.removeAllItems();
          interfaceComboBox.addItem("No interfaces found.");
          interfaceComboBox.setSelectedIndex(0);
        }

        break;

      default:
        break;
    }
  }
}
