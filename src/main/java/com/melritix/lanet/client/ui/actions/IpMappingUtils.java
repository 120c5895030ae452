package com.melritix.lanet.client.ui.actions;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipmapping.DefineIpMappingForIpAddressDialog;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.commons.core.ip.properties.IpAddressAddMappingOp;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertyChangeOp;
import com.melritix.lanet.commons.core.ip.properties.IpAddressRemoveMappingOp;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.MappingAddress;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.ui.dialogs.SDFConfirmDialog;
import com.melritix.lanet.commons.util.HostProperties;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

/**
 * Static helpers that show the IP mapping dialogs and apply each change to IpAddressProperties as
 * a list of change ops passed to performChanges.
 */
public class IpMappingUtils {

  /**
   * True only when a mapping exists and its common name is non-null and non-empty; a mapping with
   * an empty name counts as absent.
   */
  public static boolean hasAddress(final IpAddressProperties ipAddressProperties, final MappingAddress address) {
    final String name = ipAddressProperties.getCommonName(address);
    return ipAddressProperties.hasMapping(address) && name != null && name.length() > 0;
  }

  public static List<MappingAddress> getIpMappingSubnets(final IpAddressProperties ipAddressProperties, final MappingAddress address) {
    return ipAddressProperties.getIpMappingSubnets(address);
  }

  public static String getIpMappingName(final IpAddressProperties ipAddressProperties, final MappingAddress address) {
    return ipAddressProperties.getCommonName(address);
  }

  /**
   * Nothing changes unless the dialog returns OK. Every address from the dialog is added under the
   * one mapping name, and "useIpMapping" is then switched on so the new mapping is used.
   */
  public static void handleAddIpMapping(final Window parent, final MappingAddress address,
                                        final ClientServices clientServices) {
    final DefineIpMappingForIpAddressDialog dialog = new DefineIpMappingForIpAddressDialog(SdfUiUtils.getParentFrame
            (parent), true, true, address, false, clientServices);
    SDFGUIHelper.centerWindowOnParent(dialog);
    dialog.setVisible(true);
    if (dialog.getDialogResult() == JOptionPane.OK_OPTION) {
      for (final MappingAddress currAddress : dialog.getAddressList()) {
        handleAddIpMapping(clientServices.getIpAddressProperties(), dialog.getMappingName(), currAddress);
      }
      // The preference is only touched after OK; cancelling leaves it as it was.
      final ClientPreferences preferences = clientServices.getClientPreferences();
      if (!preferences.getGeneralBooleanPreference("useIpMapping")) {
        // if host resolution was off, turn it on, and update displays
        preferences.putGeneralBooleanPreference("useIpMapping", true);
      }
    }
  }

  /**
   * Sends a single add op per call, so each address gets its own performChanges call.
   */
  private static void handleAddIpMapping(final IpAddressProperties ipAddressProperties,
                                         final String mapName, final MappingAddress address) {
    final List<IpAddressPropertyChangeOp> changeOps = new ArrayList<IpAddressPropertyChangeOp>();
    final IpAddressAddMappingOp addOp = new IpAddressAddMappingOp(mapName, address);
    changeOps.add(addOp);
    ipAddressProperties.performChanges(changeOps);
  }

  /**
   * Replaces the mapping for the given address with the name and addresses from the dialog.
   */
  public static void handleEditMapping(final Window parent, final MappingAddress address,
                                       final ClientServices clientServices) {
    final IpAddressProperties ipAddressProperties = clientServices.getIpAddressProperties();
    final String initialName = ipAddressProperties.getCommonName(address);
    final DefineIpMappingForIpAddressDialog dialog = new DefineIpMappingForIpAddressDialog
            (SdfUiUtils.getParentFrame(parent), false, true, initialName, address, true, clientServices);
    SDFGUIHelper.centerWindowOnParent(dialog);
    dialog.setVisible(true);
    // If the dialog returns no addresses, nothing is removed or added and the old mapping stays.
    if (dialog.getDialogResult() == JOptionPane.OK_OPTION) {
      // there will be a new name and/or new IP addresses to create a new mapping entry
      if (!dialog.getAddressList().isEmpty()) {
        // remove current mapping, without a confirmation dialog. We've already entered the change
        // mapping information and clicked ok.
        handleRemoveIpMapping(parent, clientServices.getIpAddressProperties(), address, false);
      }
      for (final MappingAddress currAddress : dialog.getAddressList()) {
        // TODO: clear persisted cache
        // add new mapping into new mapping set
        handleAddIpMapping(clientServices.getIpAddressProperties(), dialog.getMappingName(),
                currAddress);
      }
      // As in the add path, this runs only when the dialog was accepted.
      final ClientPreferences preferences = clientServices.getClientPreferences();
      if (!preferences.getGeneralBooleanPreference("useIpMapping")) {
        // if host resolution was off, turn it on, and update displays
        preferences.putGeneralBooleanPreference("useIpMapping", true);
      }
    }
  }

  /**
   * Refuses, with an error dialog, when the address lies inside another mapped range; an exact
   * match is removed. When withConfirmation is false no prompt is shown, but the range error can
   * still appear.
   */
  public static void handleRemoveIpMapping(final Window parent,
                                           final IpAddressProperties ipAddressProperties,
                                           final MappingAddress address, final boolean withConfirmation) {
    final List<MappingAddress> overLap = checkAddressInMappingRange(address, ipAddressProperties);
    if (!overLap.isEmpty()) {
      // address is within a mapped range of IPs. It cannot be mapped individually. Removal of the
      // range is recommended instead of this action.
      JOptionPane
              .showMessageDialog(
                      parent,
                      "Cannot remove IP from IP mapping. \nIt was defined within a mapped IP range.",
                      "Error Removing IP Mapping", JOptionPane.ERROR_MESSAGE);

    } else {
      if (withConfirmation) {
        // if there is a mapping, then provide edit information and confirm
        final String commonName = getIpMappingName(ipAddressProperties, address);
        // Any answer other than YES, including closing the dialog, leaves the mapping in place.
        final int res = SDFConfirmDialog.showSDFConfirmationDialog(null,
                SdfUiUtils.getParentFrame(parent),
                "",
                "Are you sure you want to remove the mapping for " + commonName + " to " + address.format() + " from the IP Mapping list?",
                "Remove " + commonName + "(" + address.format() + ")"
                        + " from IP Mapping",
                64);
        if (JOptionPane.YES_OPTION != res) {
          // don't remove the address
          return;
        }
      }
      final List<IpAddressPropertyChangeOp> changeOps = new ArrayList<IpAddressPropertyChangeOp>();
      final IpAddressRemoveMappingOp removeOp = new IpAddressRemoveMappingOp(address);
      changeOps.add(removeOp);
      ipAddressProperties.performChanges(changeOps);
      // TODO: clear persisted cache
    }
  }


  /**
   * This examines the current mappings and checks to see if the address to remove matches exactly, then simple return an empty list and allow
   * that to be removed. If the mapping is changing something, the map already exists, so that behavior should work as expected if this
   * returns an empty list. If not, it is checking if the current address to remove is inside an IP range, and then will return a list of the
   * MappingAddress objects that are IP ranges and contain this address.
   *
   * @param address The address to search for in subnet
   * @param ipAddressProperties The IpAddressProperties object that contains the blacklist information
   * @return an empty list if the address is an exact match to a current blacklisted address, or a list of the blacklisted subnets that contain
   * this address otherwise.
   */
  private static List<MappingAddress> checkAddressInMappingRange(final MappingAddress address,
                                                                 final IpAddressProperties ipAddressProperties) {
    // Addresses without an IP range skip the check and get an empty list, so their removal goes
    // ahead.
    final List<MappingAddress> overlap = new ArrayList<MappingAddress>();
    if (address.hasIpAddress()) {
      final IpAddressRange addressRange = address.getIpAddress();
      final Map<MappingAddress, HostProperties> properties = ipAddressProperties.getAllProperties();
      for (final Map.Entry<MappingAddress, HostProperties> entry : properties.entrySet()) {
        final MappingAddress key = entry.getKey();
        // An exact match anywhere in the map returns empty and discards ranges already collected,
        // so the result does not depend on iteration order.
        if (key.equals(address)) {
          // exact match found, allow this change
          return new ArrayList<MappingAddress>();
        }
        final IpAddressRange blacklistedRange = key.getIpAddress();
        if (blacklistedRange != null) {
          // contains may throw for entries of a different IP family; those entries are skipped and
          // never count as overlaps.
          try {
            if (blacklistedRange.contains(addressRange)) {
              overlap.add(key);
            }
          } catch (Exception e) {
            // addresses are not the same version/family, ignore
          }
        }
      }
    }
    return overlap;
  }


}
