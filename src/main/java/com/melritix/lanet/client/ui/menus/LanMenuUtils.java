/*
 * Builds ready-wired Swing menu items for LAN features: a checkbox that turns Layer 2 polling on
 * or off for one device, a checkbox kept in step with a shared general preference, and a plain
 * item that opens the IP/MAC search window. Each static method returns a new item with its own
 * anonymous listeners, and the class keeps no state between calls. The preference checkbox syncs
 * both ways: a click writes the preference, and a preference change made elsewhere updates the
 * check mark on the Swing event thread.
 */
package com.melritix.lanet.client.ui.menus;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.actions.LanClientActions;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

public class LanMenuUtils {

  /**
   * deviceSerial, configManager and clientActions must be non-null, but parent is not checked and
   * is passed through to the action handler. When no settings exist for the device, the item comes
   * back unselected, still enabled (the Swing default) and with no listener, so a click only flips
   * the check mark.
   */
  public static JMenuItem getEnablePollingMenuItem(final Window parent, final DeviceSerial deviceSerial,
                                                   final SdfConfigManager configManager,
                                                   final ClientActions clientActions) {
    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(configManager);
    ValidationUtils.checkNull(clientActions);

    final JCheckBoxMenuItem result = new JCheckBoxMenuItem(MenuStrings.Lan.ENABLE_LAN_POLLING);
    final DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
    if (deviceSettings != null) {
      result.setSelected(deviceSettings.isEnableLanPoll());
      // Polling can be toggled only for a device that is neither a live sensor nor virtual; if
      // either flag is true the item is greyed out.
      result.setEnabled(!deviceSettings.isLiveSensor() && !deviceSettings.isVirtualDevice());
      result.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent ae) {
          // By the time the listener runs, the checkbox has already flipped, so isSelected() is
          // the state the user asked for.
          final JCheckBoxMenuItem menuItem = (JCheckBoxMenuItem) ae.getSource();
          final ClientActions.SetPollingReturnResults result = clientActions.handleSetPollingStatus(parent, deviceSerial,
                  TechnologyType.LAYER2, menuItem.isSelected());
          // Only a refused authorization undoes the click; any other result leaves the check mark
          // as the user set it.
          switch (result) {
            case INSUFFICIENT_AUTHORIZATION:
              // revert the toggle when the user may not change polling
              menuItem.setSelected(!menuItem.isSelected());
              break;
            default:
              break;
          }
        }
      });
    }

    return result;
  }

  public static JMenuItem getShowVlanAssociationLinksMenuItem(final ClientPreferences preferences) {
    final JCheckBoxMenuItem vlanAssociationLinksMenuItem = new JCheckBoxMenuItem(MenuStrings.Lan.SHOW_VLAN_ASSOCIATION_LINKS);
    // The initial check state is read once here; after that it changes only through the listener
    // below.
    boolean showVlanAssociationLinks = preferences.getGeneralBooleanPreference("showVlanAssociations");
    vlanAssociationLinksMenuItem.setSelected(showVlanAssociationLinks);
    vlanAssociationLinksMenuItem.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        preferences.putGeneralBooleanPreference("showVlanAssociations", vlanAssociationLinksMenuItem.isSelected());
      }
    });

    final PreferenceChangeListener showVlanAssociationLinksListener = new PreferenceChangeListener() {

      @Override
      public void preferenceChange(PreferenceChangeEvent evt) {
        // Other keys are ignored. Boolean.valueOf yields true only for "true" in any letter case,
        // so a null or any other new value unchecks the item.
        if ("showVlanAssociations".equals(evt.getKey())) {
          final boolean newValue = Boolean.valueOf(evt.getNewValue());
          Runnable runnable = new Runnable() {
            @Override
            public void run() {
              vlanAssociationLinksMenuItem.setSelected(newValue);
            }
          };

          // Swing components must be changed on the event dispatch thread, so the update runs at
          // once when already there and is otherwise queued.
          if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
          } else {
            SwingUtilities.invokeLater(runnable);
          }
        }
      }
    };
    preferences.addGeneralPreferencesListener(showVlanAssociationLinksListener, "showVlanAssociations");

    // Hiding the item unregisters the preference listener, so an item that is no longer shown
    // stops receiving updates. Nothing registers it again if the same item is shown later, and an
    // item that is never hidden keeps its listener.
    vlanAssociationLinksMenuItem.addComponentListener(new ComponentAdapter() {

      @Override
      public void componentHidden(ComponentEvent e) {
        preferences.removeGeneralPreferencesListener(showVlanAssociationLinksListener, "showVlanAssociations");
      }
    });

    return vlanAssociationLinksMenuItem;
  }

  /**
   * lanClientActions must be non-null; the item only forwards the click to it and keeps no state
   * of its own.
   */
  public static JMenuItem getFindIpMacMenuItem(final LanClientActions lanClientActions) {
    ValidationUtils.checkNull(lanClientActions);

    final JMenuItem findIpMacMenuItem = new JMenuItem(MenuStrings.Lan.FIND_IP_MAC);
    findIpMacMenuItem.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        lanClientActions.showFindIpMacFrame();
      }
    });

    return findIpMacMenuItem;
  }
}
