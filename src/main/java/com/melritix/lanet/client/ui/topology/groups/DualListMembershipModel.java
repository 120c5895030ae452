/*
 * Backs a JIDE dual list of devices: it keeps the devices sorted by a DeviceInfoComparator, shows
 * each one by name, prefixed with its group name in parentheses when a group holds it, and
 * preselects the given serials. The constructor and populateModel both sort the devices, rebuild
 * the serial-to-index and serial-to-text maps, and reselect rows by index. Selected serials with
 * no DeviceInfo get placeholder rows and are remembered in unknownDevices until updateDeviceInfos
 * receives real data for them and repopulates the model.
 */
package com.melritix.lanet.client.ui.topology.groups;

import com.jidesoft.list.DefaultDualListModel;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.pfr.wizard.DeviceInfoComparator;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfConfigType;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.domain.IpSlaCommandType;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DualListMembershipModel extends DefaultDualListModel {

  private static final Logger LOGGER = LogManager.getLogger();

  private final Comparator<DeviceInfo> deviceInfoComparator = new DeviceInfoComparator(true);
  private final ClientPreferences clientPreferences;
  /**
   * Rows in display order; getElementAt, getActualElementAt and getSize read this list, and each
   * refill replaces it with a new sorted list.
   */
  private List<DeviceInfo> deviceInfos;
  /**
   * Display text per serial, such as "(Core) sw1" for a member of group Core or just "sw1" for a
   * device in no group.
   */
  private Map<DeviceSerial, String> deviceToElementStringMap;
  /**
   * Position of each serial in deviceInfos; it must be rebuilt whenever that list is reordered.
   */
  private Map<DeviceSerial, Integer> deviceToIndexMap;
  /**
   * Serials that were selected without a matching DeviceInfo; getSortedDeviceInfos adds to it and
   * only updateDeviceInfos removes from it.
   */
  private final Set<DeviceSerial> unknownDevices = new HashSet<>();

  /**
   * selectedDevices is not null-checked here but is read directly, so it must not be null.
   */
  public DualListMembershipModel(Collection<Group2> currentGroups,
                                 Collection<DeviceInfo> deviceInfos,
                                 Set<DeviceSerial> selectedDevices,
                                 ClientPreferences clientPreferences) {

    ValidationUtils.checkNull(currentGroups);
    ValidationUtils.checkNull(deviceInfos);
    ValidationUtils.checkNull(clientPreferences);

    this.clientPreferences = clientPreferences;

    List<Integer> selectedIndicies = new ArrayList<>();
    List<DeviceInfo> sortedDeviceInfos = getSortedDeviceInfos(deviceInfos, selectedDevices);
    this.deviceInfos = sortedDeviceInfos;

    Map<DeviceSerial, Integer> deviceToIndexMap = new HashMap<>();
    int i = 0;
    for (DeviceInfo deviceInfo : this.deviceInfos) {
      DeviceSerial deviceSerial = deviceInfo.getSerial();
      deviceToIndexMap.put(deviceSerial, i);
      if (selectedDevices.contains(deviceSerial)) {
        selectedIndicies.add(i);
      }

      i++;
    }
    // Both fields must be assigned before the group loop, because getDeviceName(DeviceSerial, ...)
    // resolves names through this map and deviceInfos.
    this.deviceToIndexMap = deviceToIndexMap;

    Map<DeviceSerial, String> deviceToElementStringMap = new HashMap<>();
    // Group members absent from the device list get a null name and are skipped; a device in
    // several groups keeps the text of the last group iterated.
    for (Group2 group : currentGroups) {
      String groupName = group.getName();
      Set<DeviceSerial> groupMembers = group.getMembers();

      for (DeviceSerial groupMember : groupMembers) {
        String deviceName = getDeviceName(groupMember, clientPreferences);
        if (deviceName != null) {
          String text = '(' + groupName + ')' + ' ' + deviceName;
          deviceToElementStringMap.put(groupMember, text);
        }
      }
    }

    // Devices that have no group text yet get their bare name, e.g. indexed {A, B, C} minus
    // grouped {B} leaves {A, C}.
    Set<DeviceSerial> ungroupedDevices = CollectionUtils.setDifference(deviceToIndexMap.keySet(), deviceToElementStringMap.keySet());

    for (DeviceSerial ungroupedDevice : ungroupedDevices) {
      String deviceName = getDeviceName(ungroupedDevice, clientPreferences);
      if (deviceName != null) {
        deviceToElementStringMap.put(ungroupedDevice, deviceName);
      }
    }

    this.deviceToElementStringMap = deviceToElementStringMap;


    // Indices are applied one row at a time in ascending order, so a selection such as rows 0 and
    // 3 leaves rows 1 and 2 unselected.
    if (!selectedIndicies.isEmpty()) {
      Collections.sort(selectedIndicies);

      for (int selectedIndex : selectedIndicies) {
        this.addSelectionInterval(selectedIndex, selectedIndex);
      }
    }

  }

  /**
   * Returns null for a serial not in deviceToIndexMap; otherwise it returns the system or host
   * name, chosen by the client preference at call time.
   */
  private String getDeviceName(DeviceSerial deviceSerial,
                               ClientPreferences clientPreferences) {
    Integer index = deviceToIndexMap.get(deviceSerial);
    if (index != null) {
      DeviceInfo deviceInfo = deviceInfos.get(index);
      boolean useSystemName = clientPreferences.getUseDeviceNamePreference();
      return useSystemName ? deviceInfo.getSystemName() : deviceInfo.getHostName();
    }

    return null;
  }

  /**
   * Rebuilds every derived structure from scratch; the previous selection is cleared and replaced
   * by selectedDevices, and listeners get one contents-changed event covering all rows.
   */
  public void populateModel(Collection<DeviceInfo> deviceInfos,
                            Collection<Group2> groups,
                            Set<DeviceSerial> selectedDevices) {
    ValidationUtils.checkNull(deviceInfos);
    ValidationUtils.checkNull(groups);
    ValidationUtils.checkNull(selectedDevices);

    clearSelection();

    List<DeviceInfo> sortedDeviceInfos = getSortedDeviceInfos(deviceInfos, selectedDevices);

    // When groups share a member, later groups overwrite earlier ones, as in the constructor.
    Map<DeviceSerial, String> deviceToGroupNameMap = new HashMap<>();
    for (Group2 group : groups) {
      for (DeviceSerial groupMember : group.getMembers()) {
        deviceToGroupNameMap.put(groupMember, group.getName());
      }
    }

    Map<DeviceSerial, String> deviceToElementStringMap = new HashMap<>();
    Map<DeviceSerial, Integer> deviceToIndexMap = new HashMap<>();

    int i = 0;
    List<Integer> selectedIndicies = new ArrayList<>();

    for (DeviceInfo sortedDeviceInfo : sortedDeviceInfos) {
      if (selectedDevices.contains(sortedDeviceInfo.getSerial())) {
        selectedIndicies.add(i);
      }

      deviceToIndexMap.put(sortedDeviceInfo.getSerial(), i++);

      String groupName = deviceToGroupNameMap.get(sortedDeviceInfo.getSerial());
      // Unlike the constructor, every device gets a text entry here, because the name comes from
      // the DeviceInfo itself rather than from an index lookup.
      String text = (groupName != null ? '(' + groupName + ')' + ' ' : "") + getDeviceName(sortedDeviceInfo, clientPreferences);

      deviceToElementStringMap.put(sortedDeviceInfo.getSerial(), text);
    }

    // The new structures replace the fields only after all of them are built, so the three stay
    // consistent with one another.
    this.deviceInfos = sortedDeviceInfos;
    this.deviceToElementStringMap = deviceToElementStringMap;
    this.deviceToIndexMap = deviceToIndexMap;

    if (!selectedIndicies.isEmpty()) {
      Collections.sort(selectedIndicies);

      for (int selectedIndex : selectedIndicies) {
        this.addSelectionInterval(selectedIndex, selectedIndex);
      }
    }

    fireContentsChanged(this, 0, this.deviceInfos.size() - 1);
  }

  /**
   * Acts only on serials that are still unknown and present in deviceInfoMap; other entries in the
   * map are ignored, and nothing happens when the intersection is empty.
   */
  public void updateDeviceInfos(Map<DeviceSerial, DeviceInfo> deviceInfoMap, List<Group2> groups) {
    Set<DeviceSerial> devicesToUpdate = CollectionUtils.orderedSetIntersection(new Collection[]{unknownDevices, deviceInfoMap.keySet()});

    if (!devicesToUpdate.isEmpty()) {
      for (DeviceSerial deviceToUpdate : devicesToUpdate) {
        unknownDevices.remove(deviceToUpdate);
        Integer index = deviceToIndexMap.get(deviceToUpdate);
        DeviceInfo deviceInfo = deviceInfoMap.get(deviceToUpdate);
        if (index != null) {
          // The real DeviceInfo replaces the placeholder in place; the sort order it may change is
          // restored by populateModel below.
          deviceInfos.set(index, deviceInfo);
        }
      }

      // The selection must be read before populateModel, which clears it first.
      Set<DeviceSerial> selectedDevices = getSelectedDevices();
      populateModel(deviceInfos, groups, selectedDevices);
    }
  }

  /**
   * A placeholder built only from the serial (zero IPv4 addresses, the serial string, empty
   * strings, the unknown vendor and fixed flags) so that the row can still be shown and sorted.
   */
  private DeviceInfo createPlaceholderDeviceInfo(DeviceSerial deviceSerial) {
    return new DeviceInfo(deviceSerial,
            new Ipv4Address(0),
            new Ipv4Address(0),
            deviceSerial.getSerialString(),
            "",
            "",
            null,
            VendorProduct.UNKNOWN_VENDOR,
            true,
            true,
            true,
            true,
            IpSlaCommandType.NORMAL,
            true,
            true,
            true,
            true,
            true,
            true,
            FnfConfigType.STANDARD);
  }

  /**
   * Deduplicates by serial, with the last DeviceInfo for a serial winning, then adds a placeholder
   * for each selected serial that has none and records it in unknownDevices before sorting.
   */
  private List<DeviceInfo> getSortedDeviceInfos(Collection<DeviceInfo> deviceInfos,
                                                Set<DeviceSerial> selectedDevices) {
    Map<DeviceSerial, DeviceInfo> deviceInfoMap = createDeviceInfoMap(deviceInfos);

    for (DeviceSerial selectedDevice : selectedDevices) {
      if (!deviceInfoMap.containsKey(selectedDevice)) {
        unknownDevices.add(selectedDevice);
        deviceInfoMap.put(selectedDevice, createPlaceholderDeviceInfo(selectedDevice));
      }
    }

    List<DeviceInfo> sortedDeviceInfos = new ArrayList<>(deviceInfoMap.values());
    Collections.sort(sortedDeviceInfos, deviceInfoComparator);
    return sortedDeviceInfos;
  }

  private Map<DeviceSerial, DeviceInfo> createDeviceInfoMap(Collection<DeviceInfo> deviceInfos) {
    Map<DeviceSerial, DeviceInfo> deviceInfoMap = new HashMap<>();

    for (DeviceInfo deviceInfo : deviceInfos) {
      deviceInfoMap.put(deviceInfo.getSerial(), deviceInfo);
    }

    return deviceInfoMap;
  }

  private String getDeviceName(DeviceInfo deviceInfo,
                               ClientPreferences clientPreferences) {
    boolean useSystemName = clientPreferences.getUseDeviceNamePreference();
    return useSystemName ? deviceInfo.getSystemName() : deviceInfo.getHostName();
  }

  /**
   * Returns serials in ascending row order, because the LinkedHashSet keeps the order of the
   * selected indices.
   */
  public Set<DeviceSerial> getSelectedDevices() {
    int[] selectedIndices = getSelectedIndices();
    Set<DeviceSerial> selectedDevices = new LinkedHashSet<>();
    for (int selectedIndex : selectedIndices) {
      DeviceInfo deviceInfo = getActualElementAt(selectedIndex);
      if (deviceInfo != null) {
        DeviceSerial serial = deviceInfo.getSerial();
        selectedDevices.add(serial);
      }
    }

    return selectedDevices;
  }

  /**
   * Returns the display text, or an empty string when the serial has no text, as for a device in
   * no group whose name lookup gave null in the constructor.
   */
  @Override
  public Object getElementAt(int index) {
    DeviceInfo deviceInfo = getActualElementAt(index);
    DeviceSerial deviceSerial = deviceInfo.getSerial();
    String groupName = deviceToElementStringMap.get(deviceSerial);

    if (groupName != null) {
      return groupName;
    }

    return "";
  }

  public DeviceInfo getActualElementAt(int index) {
    return deviceInfos.get(index);
  }

  @Override
  public int getSize() {
    return deviceInfos.size();
  }

  /**
   * Expects a DeviceSerial, since the map is keyed by serial; any unknown key throws
   * IllegalArgumentException rather than returning -1.
   */
  public int indexOf(Object object) {
    Integer index = deviceToIndexMap.get(object);
    if (index != null) {
      return index;
    } else {
      throw new IllegalArgumentException("no index");
    }
  }
}
