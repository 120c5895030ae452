/*
 * Builds history records with a caller-supplied timestamp: one device snapshot from a
 * RouterMonitorModel or a DeviceInfo, or a list of HistoricalInterfaceInfo for a device. The
 * RouterMonitorModel interface overload reads the model's interface configuration and serial, then
 * delegates to the serial-based overload, which does the real work. For a virtual device it emits
 * one entry per selected interface name that has a manual node with an index. Otherwise it emits
 * one entry per configured interface with a non-empty name, marking selection and classifying the
 * LAN port type.
 */
package com.melritix.lanet.commons.core.device;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalInterfaceInfo.LanPortType;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.IfNodeForVirtualDeviceDto;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.InterfaceType;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class HistoricalDeviceInfoObjectsFactory {

  /**
   * All members are static, so the private constructor keeps the class from being instantiated.
   */
  private HistoricalDeviceInfoObjectsFactory() {}

  /**
   * checkNull runs before any getter so a null model fails here; the snapshot is keyed by serial
   * plus system name and carries the model's address.
   */
  public static HistoricalDeviceInfo2 createHistoricalDeviceInfo2(
      long timestamp, RouterMonitorModel rmm) {
    checkNull(rmm);
    DeviceId deviceId = new DeviceId(rmm.getSerial(), rmm.getSystemName());
    IpAddress deviceAddress = rmm.getAddress();
    return new HistoricalDeviceInfo2(timestamp, deviceId, deviceAddress);
  }

  /**
   * Same as the model overload, but reads serial, system name and address from a DeviceInfo.
   */
  public static HistoricalDeviceInfo2 createHistoricalDeviceInfo2(
      long timestamp, DeviceInfo deviceInfo) {
    checkNull(deviceInfo);
    DeviceId deviceId = new DeviceId(deviceInfo.getSerial(), deviceInfo.getSystemName());
    IpAddress deviceAddress = deviceInfo.getAddress();
    return new HistoricalDeviceInfo2(timestamp, deviceId, deviceAddress);
  }

  /**
   * ifConfig may be null: the virtual-device branch never reads it, and a non-virtual device with
   * no configuration yields an empty mutable list.
   */
  public static List<HistoricalInterfaceInfo> createHistoricalInterfaceInfoList(
      long timestamp,
      DeviceSerial deviceSerial,
      InterfaceConfiguration ifConfig,
      DeviceSettings deviceSettings) {
    checkNull(deviceSerial);
    checkNull(deviceSettings);
    List<HistoricalInterfaceInfo> historialInterfaces = new ArrayList<>();
    if (deviceSettings.isVirtualDevice()) {
      Map<String, IfNodeForVirtualDeviceDto> virtualDeviceIfMap =
          deviceSettings.getManualIfNodeDtoMap();
      Set<String> selectedInterfaceNames = deviceSettings.getSelectedInterfaceNames();
      // Output order follows the settings' set; a name with no manual node, or a node whose index
      // is null, is skipped without notice.
      for (String selectedInterfaceName : selectedInterfaceNames) {
        IfNodeForVirtualDeviceDto virtualDeviceIfNode = virtualDeviceIfMap.get(selectedInterfaceName);
        if (virtualDeviceIfNode != null) {
          Integer ifIndex = virtualDeviceIfNode.getIfIndex();
          if (ifIndex != null) {
            boolean isSelectedInterface = true;
            // Manual nodes supply no speed or type, so entries get bandwidth 0,
            // InterfaceType.UNKNOWN and LanPortType.OTHER, and all are marked selected.
            long bandwidth = 0L;
            HistoricalInterfaceInfo historicalInterfaceInfo =
                new HistoricalInterfaceInfo(
                    timestamp,
                    deviceSerial,
                    selectedInterfaceName,
                    isSelectedInterface,
                    ifIndex,
                    bandwidth,
                    InterfaceType.UNKNOWN,
                    LanPortType.OTHER);
            historialInterfaces.add(historicalInterfaceInfo);
          }
        }
      }
    } else if (ifConfig != null) {
      Map<Integer, InterfaceInfoV3> allInterfaceNodeMap = ifConfig.getAllInterfaceInfoMap();
      Set<String> selectedInterfaceNames =
          new HashSet<>(deviceSettings.getSelectedInterfaceNames());
      Set<Integer> accessPortIndexes = ifConfig.getAccessPortIndexes();
      for (Entry<Integer, InterfaceInfoV3> entry : allInterfaceNodeMap.entrySet()) {
        Integer ifIndex = entry.getKey();
        InterfaceInfoV3 ifNode = entry.getValue();
        String interfaceName = ifNode.getInterfaceName();
        // An empty name skips the interface entirely, so it never appears in history even if
        // selected.
        if (interfaceName.isEmpty()) {
          continue;
        }
        // Selection is an exact, case-sensitive name match against the settings' selected names.
        boolean isSelectedInterface = selectedInterfaceNames.contains(interfaceName);
        long bandwidth = ifNode.getSpeed();
        InterfaceType type = ifNode.getInterfaceType();
        LanPortType lanPortType;
        // Access membership is checked first, so an index that is both access and trunking becomes
        // ACCESS_PORT; a trunking index with no associated VLANs falls through to OTHER.
        if (accessPortIndexes.contains(ifIndex)) {
          lanPortType = LanPortType.ACCESS_PORT;
        } else if (ifConfig.isTrunking(ifIndex)
            && !ifConfig.getAssociatedVlanIndexes(ifIndex).isEmpty()) {
          lanPortType = LanPortType.TRUNK_PORT;
        } else {
          lanPortType = LanPortType.OTHER;
        }
        HistoricalInterfaceInfo interfaceInfo =
            new HistoricalInterfaceInfo(
                timestamp,
                deviceSerial,
                interfaceName,
                isSelectedInterface,
                (long) ifIndex,
                bandwidth,
                type,
                lanPortType);

        historialInterfaces.add(interfaceInfo);
      }
    }
    return historialInterfaces;
  }

  public static List<HistoricalInterfaceInfo> createHistoricalInterfaceInfoList(
      long timestamp, RouterMonitorModel rmm, DeviceSettings deviceSettings) {
    checkNull(rmm);
    checkNull(deviceSettings);
    // The configuration may be null; the check below decides whether delegating is worthwhile.
    InterfaceConfiguration ifConfig = rmm.getInterfaceConfiguration();
    // With no interface configuration this returns an empty list, except for a virtual device,
    // whose manual nodes do not need one.
    if (ifConfig != null || deviceSettings.isVirtualDevice()) {
      DeviceSerial deviceSerial = rmm.getSerial();
      return createHistoricalInterfaceInfoList(timestamp, deviceSerial, ifConfig, deviceSettings);
    } else {
      // Collections.emptyList is immutable, unlike the ArrayList the other path returns, so
      // callers must not add to the result.
      return Collections.emptyList();
    }
  }
}
