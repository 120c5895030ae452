/*
 * A change operation holding the addresses it applies to; the code is the same as
 * IpAddressRemoveBlacklistOp, so consumers tell the two apart only by class. Null is rejected in
 * both constructors, and a single address is wrapped in a one-element list before conversion.
 */
package com.melritix.lanet.commons.core.ip.properties;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.commons.domain.ip.MappingAddress;

import java.util.Arrays;
import java.util.List;

public class IpAddressRemoveMappingOp implements IpAddressPropertyChangeOp {

  private final ImmutableList<MappingAddress> mappingAddresses;

  public IpAddressRemoveMappingOp(MappingAddress mappingAddress) {
    if (mappingAddress == null) {
      throw new IllegalArgumentException("mappingAddress is null");
    }
    this.mappingAddresses = CollectionUtils.toImmutableList(Arrays.asList(mappingAddress));
  }

  public IpAddressRemoveMappingOp(List<MappingAddress> mappingAddresses) {
    if (mappingAddresses == null) {
      throw new IllegalArgumentException("mappingAddresses is null");
    }
    this.mappingAddresses = CollectionUtils.toImmutableList(mappingAddresses);
  }

  public List<MappingAddress> getMappingAddresses() {
    return mappingAddresses;
  }

}
