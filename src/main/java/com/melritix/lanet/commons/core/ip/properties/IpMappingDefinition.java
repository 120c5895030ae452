/*
 * Groups a mapping name with its addresses and an edited flag. The constructor copies the given
 * list and sorts the copy, so the caller's list is left as it was. getAddressDisplayString joins
 * the sorted addresses once and caches the result.
 */
package com.melritix.lanet.commons.core.ip.properties;

import com.melritix.lanet.commons.domain.ip.MappingAddress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class IpMappingDefinition {
  private final String name;
  private final List<MappingAddress> addresses;
  private boolean edited;
  private String addressDisplayString;

  public IpMappingDefinition(String name, List<MappingAddress> addresses, boolean edited) {
    if (name == null) {
      throw new IllegalArgumentException("name is null");
    }
    if (addresses == null) {
      throw new IllegalArgumentException("addresses is null");
    }
    this.name = name;
    this.addresses = new ArrayList<MappingAddress>(addresses);
    this.edited = edited;

    // Sorting uses MappingAddress's own compareTo, so the stored order and the display string
    // follow that ordering.
    Collections.sort(this.addresses, new Comparator<MappingAddress>() {
      @Override
      public int compare(MappingAddress o1, MappingAddress o2) {
        return o1.compareTo(o2);
      }
    });
  }

  public String getName() {
    return name;
  }

  public List<MappingAddress> getAddresses() {
    return addresses;
  }

  public boolean isEdited() {
    return edited;
  }

  public void setEdited(boolean setTo) {
    this.edited = setTo;
  }

  /**
   * Built on the first call from the addresses at that moment and reused afterwards; for example,
   * addresses A, B and C give "A, B, C", and an empty list gives an empty string.
   */
  public String getAddressDisplayString() {
    if (addressDisplayString == null) {
      StringBuffer buf = new StringBuffer();
      int stringSize = addresses.size();
      for (int i = 0; i < stringSize; i++) {
        buf.append(addresses.get(i).format());
        if (i != stringSize - 1) {
          buf.append(", ");
        }
      }
      addressDisplayString = buf.toString();
    }
    return addressDisplayString;
  }
}
