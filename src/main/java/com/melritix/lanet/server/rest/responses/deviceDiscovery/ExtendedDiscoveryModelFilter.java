/*
 * Builds a new discovery model that leaves out every device whose serial appears in the given set
 * of existing serials. Groups and sites are carried over as they are.
 */
package com.melritix.lanet.server.rest.responses.deviceDiscovery;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDeviceDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedInterfaceDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedVlanDiscoveryModel;

import java.util.List;
import java.util.Set;

public class ExtendedDiscoveryModelFilter {

    /**
     * The same serials are removed from the device, interface and VLAN maps, so all three stay
     * keyed by the same devices. For example, if devices A, B and C were discovered and
     * existingSerials is {B}, all three maps keep only A and C. Site models hold device serials
     * and are passed through unchanged, so they may still name removed devices.
     */
    public static ExtendedDiscoveryModel filterViewableDevices(ExtendedDiscoveryModel model, Set<DeviceSerial> existingSerials) {
        ImmutableMap<DeviceSerial, ExtendedDeviceDiscoveryModel> filteredDeviceModels = CollectionUtils.immutableRemoveAll(
                model.getExtendedDeviceModelMap(), existingSerials);
        ImmutableMap<DeviceSerial, List<ExtendedInterfaceDiscoveryModel>> filteredInterfaceModels = CollectionUtils.immutableRemoveAll(model.getExtendedInterfaceModelMap(), existingSerials);
        ImmutableMap<DeviceSerial, List<ExtendedVlanDiscoveryModel>> filteredVlanModels = CollectionUtils.immutableRemoveAll(model.getExtendedVlanModelMap(), existingSerials);

        return new ExtendedDiscoveryModel(model.getExtendedGroupModels(),
                                          filteredDeviceModels,
                                          filteredInterfaceModels,
                                          filteredVlanModels,
                                          model.getExtendedSiteModels());
    }

}
