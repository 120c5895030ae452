/*
 * Pairs a device info object with its interfaces, keyed by integer, in an immutable holder whose
 * interface map is rebuilt in ascending key order. The constructor validates both inputs, copies
 * the caller's map into a TreeMap and converts that to an ImmutableMap, so later changes to the
 * caller's map do not show through.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.device.VirtualDeviceInfoResource;

import java.util.Map;
import java.util.TreeMap;

import net.jcip.annotations.Immutable;

@Immutable
public final class VirtualDeviceResource {
  private final VirtualDeviceInfoResource deviceInfo;
  private final ImmutableMap<Integer, VirtualDeviceInterfaceResource> interfacesMap;

  public VirtualDeviceResource(final VirtualDeviceInfoResource deviceInfo,
                               final Map<Integer, VirtualDeviceInterfaceResource> interfacesMap) {
    ValidationUtils.checkNull(deviceInfo);
    ValidationUtils.checkEmptyMap(interfacesMap);
    this.deviceInfo = deviceInfo;
    // Copying into a TreeMap sorts entries by natural Integer order, e.g. keys 7, 2, 5 become 2,
    // 5, 7; a null key would throw NullPointerException here.
    TreeMap<Integer, VirtualDeviceInterfaceResource> sortedInterfacesMap = new TreeMap<>(interfacesMap);
    this.interfacesMap = CollectionUtils.toOrderedImmutableMap(sortedInterfacesMap);
  }

  public VirtualDeviceInfoResource getDeviceInfo() {
    return deviceInfo;
  }

  public ImmutableMap<Integer, VirtualDeviceInterfaceResource> getInterfacesMap() {
    return interfacesMap;
  }

}
