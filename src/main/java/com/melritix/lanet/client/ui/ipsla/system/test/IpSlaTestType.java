/*
 * Enumerates the IP SLA test types offered in the UI, each labelled with a display name taken from
 * IpSla.Type, with video tests split by profile and an extra NOT_SPECIFIED entry. A static map
 * turns a display name back into its constant.
 */
package com.melritix.lanet.client.ui.ipsla.system.test;

import com.melritix.commons.util.Labeled;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

import java.util.HashMap;
import java.util.Map;

/**
 * All IP SLA test types plus "NOT_SPECIFIED".
 *
 */
public enum IpSlaTestType implements Labeled {

  DHCP(IpSla.Type.DHCP.getDisplayName()),
  DNS(IpSla.Type.DNS.getDisplayName()),
  ECHO(IpSla.Type.ECHO.getDisplayName()),
  FTP(IpSla.Type.FTP.getDisplayName()),
  HTTP(IpSla.Type.HTTP.getDisplayName()),
  JITTER(IpSla.Type.JITTER.getDisplayName()),
  /**
   * Video tests get one constant per profile, labelled as the video type name, a dash and then the
   * profile name.
   */
  VIDEO_TELEPRESENCE(IpSla.Type.VIDEO.getDisplayName() + " - " + IpSla.VideoProfile.TELEPRESENCE.getDisplayName()),
  VIDEO_IPTV(IpSla.Type.VIDEO.getDisplayName() + " - " + IpSla.VideoProfile.IPTV.getDisplayName()),
  VIDEO_IPVSC(IpSla.Type.VIDEO.getDisplayName() + " - " + IpSla.VideoProfile.IPVSC.getDisplayName()),
  PATH_ECHO(IpSla.Type.PATH_ECHO.getDisplayName()),
  PATH_JITTER(IpSla.Type.PATH_JITTER.getDisplayName()),
  UDP_ECHO(IpSla.Type.UDP_ECHO.getDisplayName()),
  VOIP(IpSla.Type.VOIP.getDisplayName()),
  UNKNOWN(IpSla.Type.UNKNOWN.getDisplayName()),
  BASIC(IpSla.Type.BASIC.getDisplayName()),
  NOT_SPECIFIED("Not Specified");


  private static final Map<String, IpSlaTestType> displayNameToEnumMap = new HashMap<String, IpSlaTestType>();


  static {
    // This runs after every constant has been built, in declaration order, so if two constants
    // share a display name, the later one replaces the earlier in the map.
    for (IpSlaTestType type : IpSlaTestType.values()) {
      displayNameToEnumMap.put(type.getDisplayName(), type);
    }
  }


  /**
   * Enum's display name.
   */
  private final String displayName;


  private IpSlaTestType(String displayName) {
    this.displayName = displayName;
  }


  /**
   * The lookup is exact and case-sensitive; a name not in the map, or null, returns null rather
   * than throwing.
   */
  public static IpSlaTestType getEnumFromDisplayName(String displayName) {
    return displayNameToEnumMap.get(displayName);
  }


  @Override
  public String getDisplayName() {
    return displayName;
  }

}
