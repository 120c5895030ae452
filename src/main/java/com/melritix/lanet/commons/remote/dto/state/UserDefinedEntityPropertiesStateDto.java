/*
 * Pairs an EntityPropertyTagMaps value with a map from GroupIdentifier to the DeviceSerial values
 * in each group; both are set once in the constructor.
 */
package com.melritix.lanet.commons.remote.dto.state;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tagging.EntityPropertyTagMaps;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public class UserDefinedEntityPropertiesStateDto implements Serializable {
    private final EntityPropertyTagMaps entityPropertyTagMaps;
    private final ImmutableMap<GroupIdentifier, ImmutableSet<DeviceSerial>> groupDeviceMap;

    /**
     * Both arguments go to ValidationUtils.checkNull before they are stored. The instance keeps
     * the given objects rather than copies, and the getters return those same references.
     */
    public UserDefinedEntityPropertiesStateDto(EntityPropertyTagMaps entityPropertyTagMaps, ImmutableMap<GroupIdentifier, ImmutableSet<DeviceSerial>> groupDeviceMap) {
        ValidationUtils.checkNull(entityPropertyTagMaps);
        ValidationUtils.checkNull(groupDeviceMap);
        this.entityPropertyTagMaps = entityPropertyTagMaps;
        this.groupDeviceMap = groupDeviceMap;
    }

    public EntityPropertyTagMaps getEntityPropertyTagMaps() {
        return entityPropertyTagMaps;
    }

    public ImmutableMap<GroupIdentifier, ImmutableSet<DeviceSerial>> getGroupDeviceMap() {
        return groupDeviceMap;
    }
}
