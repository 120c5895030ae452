/*
 * Immutable, serializable record of one MAC forwarding-table entry: the VLAN, the MAC address, the
 * device it came from, the interface it was learned on and its status. The constructor passes
 * every reference field to ValidationUtils.checkNull, and equality and hashing compare all five
 * fields. The nested status enum resolves MIB value strings to constants through a map built once
 * when the enum loads.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;
import com.melritix.lanet.commons.domain.lan.MacAddress;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

@Immutable
public class MacAddressForwardingEntry implements Serializable {

  /**
   * Stored as given with no range check, so zero or a negative short is kept as is.
   */
  private final short vlanIndex;
  private final MacAddress macAddress;
  private final DeviceSerial deviceSerial;
  private final InterfaceIndexId forwardingInterfaceIndexId;
  private final ForwardingEntryStatus status;
  
  public MacAddressForwardingEntry(short vlanIndex, MacAddress macAddress, DeviceSerial deviceSerial,
                                   InterfaceIndexId forwardingInterfaceIndexId, ForwardingEntryStatus status) {
    ValidationUtils.checkNull(macAddress);
    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(forwardingInterfaceIndexId);
    ValidationUtils.checkNull(status);
    
    this.vlanIndex = vlanIndex;
    this.macAddress = macAddress;
    this.deviceSerial = deviceSerial;
    this.forwardingInterfaceIndexId = forwardingInterfaceIndexId;
    this.status = status;
  }

  public short getVlanIndex() {
    return vlanIndex;
  }
  
  public MacAddress getMacAddress() {
    return macAddress;
  }
  
  public DeviceSerial getDeviceSerial() {
    return deviceSerial;
  }
  
  /**
   * @return InterfaceIndexId of the interface on which the entry has been learned.
   */
  public InterfaceIndexId getForwardingInterfaceIndexId() {
    return forwardingInterfaceIndexId;
  }

  /**
   * Convenience method to help prevent repeating the same verification of whether this forwarding entry
   * is valid or not.
   * @return true if forwarding interface is valid, false otherwise
   */
  public boolean isForwarding() {
      // Only a strictly positive interface index counts; an index of 0 or any negative value makes
      // this false.
      return getForwardingInterfaceIndexId().getInterfaceIndex() > 0;
  }

  public ForwardingEntryStatus getStatus() {
    return status;
  }
  
  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;

    final MacAddressForwardingEntry other = (MacAddressForwardingEntry) obj;
    // All five fields take part; status is an enum, so == is enough for it, and vlanIndex is
    // compared as a primitive.
    return getVlanIndex() == other.getVlanIndex()
      && getMacAddress().equals(other.getMacAddress())
      && getDeviceSerial().equals(other.getDeviceSerial())
      && getForwardingInterfaceIndexId().equals(other.getForwardingInterfaceIndexId())
      && getStatus() == other.getStatus();
  }
  
  @Override
  public int hashCode() {
    // Multiply-and-add with factor 89 over the same five fields that equals uses, so equal entries
    // hash alike; the short vlanIndex widens to int.
    int hash = 3;
    hash = 89 * hash + this.vlanIndex;
    hash = 89 * hash + (this.macAddress != null ? this.macAddress.hashCode() : 0);
    hash = 89 * hash + (this.deviceSerial != null ? this.deviceSerial.hashCode() : 0);
    hash = 89 * hash + (this.forwardingInterfaceIndexId != null ? this.forwardingInterfaceIndexId.hashCode() : 0);
    hash = 89 * hash + (this.status != null ? this.status.hashCode() : 0);
    return hash;
  }
  
  /**
   * Enum containing forwarding entry statuses, each keyed by its MIB value.
   */
  public enum ForwardingEntryStatus implements Labeled, Serializable {
    /**
     * First argument is the MIB value used for lookup, second the label returned by
     * getDisplayName.
     */
    OTHER("1", "other"),
    INVALID("2", "invalid"),
    LEARNED("3", "learned"),
    SELF("4", "self"),
    MGMT("5", "mgmt");


    /**
     * Filled once by the static block below, which runs after the constants exist; its keys are
     * the strings "1" to "5".
     */
    private static Map<String, ForwardingEntryStatus> mibValueToEnumMap;

    static {
        Map<String, ForwardingEntryStatus> mibValueToEnumMapInit =
                new HashMap<String, ForwardingEntryStatus>();
        for (ForwardingEntryStatus status : ForwardingEntryStatus.values()) {
            // If two constants shared a MIB value, the later one in declaration order would
            // replace the earlier in the map.
            mibValueToEnumMapInit.put(status.getMibValue(), status);
        }
        mibValueToEnumMap = Collections.unmodifiableMap(mibValueToEnumMapInit);
    }

    private final String mibValue;
    private final String displayName;

    ForwardingEntryStatus(String mibValue, String displayName) {
      this.mibValue = mibValue;
      this.displayName = displayName;
    }

    public String getMibValue() {
      return mibValue;
    }

    public static ForwardingEntryStatus getEnumFromMibValue(String mibValue) {
        // Returns null for any string that is not one of the five MIB values, e.g. "6" or "3 "
        // with a trailing space.
        return mibValueToEnumMap.get(mibValue);
    }

    @Override
    public String getDisplayName() {
      return displayName;
    }

  }

}
