package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.device.HistoricalInterfaceInfo;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>Contains various utility functions related to the Lan service.</p>
 */
public final class LanUtils {

  /**
   * Delimiters are one-character strings because the match compares a one-character substring
   * taken right after the candidate name.
   */
  private static final Set<String> DEVICE_NAME_DELIMITERS =
      new HashSet<String>(Arrays.asList(".", "("));
  private static final String OTHER = "Other";
  private static final String TRUNK = "Trunk";
  private static final String ACCESS = "Access";

  private LanUtils() {
    //Utility class. Should not be instantiated.
  }

  /**
   * Creates the identifier used to represent a specific data series associated with a specific interface.
   *
   * @param historicalDeviceInfoService HistoricalDeviceInfoService implementation to use to retrieve
   *                                    historical device information.
   * @param reportDto                   The Dto object that contains the interface and device information
   *                                    for this identifier.
   * @return Identifier which can be used to reference the data series of an interface in a device.
   */
  public static String createIdentifier(HistoricalDeviceInfoService historicalDeviceInfoService,
                                        LanReportDto reportDto) {
    ValidationUtils.checkNull(historicalDeviceInfoService);
    ValidationUtils.checkNull(reportDto);

    // An unknown serial gives an empty device name, so the identifier can come out as " - 5" or
    // even "".
    String deviceName = getDeviceName(historicalDeviceInfoService, reportDto.getDeviceSerial());
    String interfaceName = reportDto.getInterfaceName();

    // The interface name wins over the index, e.g. "SW1 - Gi0/1", else "SW1 - 5", else just "SW1".
    // Both getters must return non-null, since isEmpty is called on them directly.
    if (interfaceName.isEmpty()) {
      String interfaceIndex = reportDto.getInterfaceIndex();

      if (interfaceIndex.isEmpty()) {
        return deviceName;
      } else {
        return deviceName + " - " + interfaceIndex;
      }
    } else {
      return deviceName + " - " + interfaceName;
    }
  }

  /**
   * Retrieves the device name for the given DeviceSerial.
   *
   * @param historicalDeviceInfoService HistoricalDeviceInfoService implementation to use to retrieve
   *                                    historical device information.
   * @param deviceSerial                Serial for which to retrieve a name.
   * @return Name of the device represented by DeviceSerial
   */
  public static String getDeviceName(HistoricalDeviceInfoService historicalDeviceInfoService,
                                     DeviceSerial deviceSerial) {
    ValidationUtils.checkNull(historicalDeviceInfoService);
    ValidationUtils.checkNull(deviceSerial);

    // Returns "" rather than null for a serial with no history. When the system name is empty, the
    // formatted device address is used instead.
    if (historicalDeviceInfoService.hasHistoricalDeviceInfo(deviceSerial)) {
      HistoricalDeviceInfo2 historicalInfo = historicalDeviceInfoService.getHistoricalDeviceInfo(deviceSerial);
      String systemName = historicalInfo.getDeviceSystemName();
      if (systemName.isEmpty()) {
        return historicalInfo.getDeviceAddress().format();
      } else {
        return systemName;
      }
    } else {
      return "";
    }
  }

  /**
   * Example: 20 gives "Vlan20"; negative values are not rejected and give "Vlan-1".
   */
  public static String getStandardVlanName(int vlanIndex) {
    return "Vlan" + vlanIndex;
  }

  /**
   * <p>Retrieves the DeviceSerial associated with the specified device name or null if unknown.</p>
   *
   * <p>Since there could be more than one DeviceSerials being assigned the same system name or host name,
   * it is generally impossible to determine which DeviceSerial is associated with the device name.</p>
   *
   * <p>Some device names remain unique if they are truncated (i.e. both "SW1" and "SW11" are unique but
   * "SW1.yahoo.com" may be truncated into "SW1"), but other times not (i.e. "A" is not unique since
   * both "A.yahoo.com" and "A.google.com" may be truncated into "A").</p>
   *
   * <p>This method will return the first DeviceSerial associated with the specified device name (if there
   * is no match, it will look for the first system name which is a prefix of the device name followed
   * by a delimiter).</p>
   *
   * @param deviceName                  Name for which to retrieve associated DeviceSerial. If more than
   *                                    one DeviceSerial may be associated with the device name (for
   *                                    example if there is no device with the exact name but various
   *                                    device names are prefixes of the device name), the first
   *                                    DeviceSerial found is returned.
   * @param systemNameToDeviceSerialsMap Map containing the available DeviceSerials keyed by system name
   * @param hostNameToDeviceSerialsMap   Map containing the available DeviceSerials keyed by host name
   * @return The found DeviceSerial or null if none is found.
   */
  public static DeviceSerial getDeviceSerialFromDeviceName(String deviceName,
                                                           Map<String, Set<DeviceSerial>> systemNameToDeviceSerialsMap,
                                                           Map<String, Set<DeviceSerial>> hostNameToDeviceSerialsMap) {
    ValidationUtils.checkNull(systemNameToDeviceSerialsMap);
    ValidationUtils.checkNull(hostNameToDeviceSerialsMap);

    //look for exact name match
    Set<DeviceSerial> correspondingSet = systemNameToDeviceSerialsMap.get(deviceName);

    // A set can hold several serials for one name; which one comes first depends on the set's
    // iteration order.
    if (correspondingSet != null && !correspondingSet.isEmpty()) return correspondingSet.iterator().next();

    // The host-name map is consulted only when the system-name map has no key at all. A key mapped
    // to an empty set skips straight to prefix matching.
    if (correspondingSet == null) {
      correspondingSet = hostNameToDeviceSerialsMap.get(deviceName);
      if (correspondingSet != null && !correspondingSet.isEmpty()) return correspondingSet.iterator().next();
    }

    //look for prefix match (or match after having removed delimiter)
    for (Map.Entry<String, Set<DeviceSerial>> entry : systemNameToDeviceSerialsMap.entrySet()) {
      String comparisonName = entry.getKey();

      if (hasDelimiterAfterComparisonName(deviceName, comparisonName)) {
        correspondingSet = entry.getValue();

        if (correspondingSet != null && !correspondingSet.isEmpty()) return correspondingSet.iterator().next();
      }
    }

    //no matches found
    return null;
  }

  private static boolean hasDelimiterAfterComparisonName(String deviceName, String comparisonName) {
    // The length check keeps the one-character substring in range. An identical name never counts,
    // because nothing follows it. With an empty key, any name starting with "." or "(" matches.
    if (deviceName.startsWith(comparisonName) && deviceName.length() > comparisonName.length()) {
      String charAfterComparisonName =
          deviceName.substring(comparisonName.length(), comparisonName.length() + 1);
      return DEVICE_NAME_DELIMITERS.contains(charAfterComparisonName);
    } else {
      return false;
    }
  }

  /**
   * Linear scan where the first entry with an equal index wins. A missing index gives 0f, which
   * looks the same as a real zero value.
   */
  public static float getInterfaceValue(String ifIndex, List<DeviceLanDto> allDeviceInfo) {
    for (DeviceLanDto deviceLanDto : allDeviceInfo) {
      if (deviceLanDto.getInterfaceIndex().equals(ifIndex)) {
        return deviceLanDto.getValue();
      }
    }
    return 0f;
  }

  /**
   * A missing interface record and any port type other than trunk or access both give "Other".
   */
  public static String getPortType(DeviceSerial deviceSerial, int ifIndex, HistoricalDeviceInfoService historicalDeviceInfoService) {
    HistoricalInterfaceInfo historicalInterfaceInfo = historicalDeviceInfoService.getHistoricalInterfaceInfo(deviceSerial, ifIndex);
    String port;
    if (historicalInterfaceInfo == null) {
      port = OTHER;
    } else {
      if (historicalInterfaceInfo.getLanPortType() == HistoricalInterfaceInfo.LanPortType.TRUNK_PORT) {
        port = TRUNK;
      } else if (historicalInterfaceInfo.getLanPortType() == HistoricalInterfaceInfo.LanPortType.ACCESS_PORT) {
        port = ACCESS;
      } else {
        port = OTHER;
      }
    }
    return port;
  }


}
