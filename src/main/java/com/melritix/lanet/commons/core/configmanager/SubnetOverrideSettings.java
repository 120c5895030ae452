/*
 * Read-only view of subnet override state: a global enabled flag plus per-device sets of
 * InterfaceIds. The state can be queried as a whole map, for one device, or for one interface.
 */
package com.melritix.lanet.commons.core.configmanager;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;

import java.io.Serializable;

public interface SubnetOverrideSettings extends Serializable {

    boolean isGlobalSubnetOverrideEnabled();

    ImmutableMap<DeviceSerial, ImmutableSet<InterfaceId>> getSubnetOverrideInterfacesMap();

    ImmutableSet<InterfaceId> getSubnetOverrideInterfaces(DeviceSerial deviceSerial);

    boolean hasSubnetOverride(InterfaceId interfaceId);

}
