/*
 * Extends UserDefinedEntityPropertiesChangeListener with two callbacks: stateFired, which passes a
 * UserDefinedEntityPropertiesStateDto, and updateGroupMembership, which passes group membership as
 * a map.
 */
package com.melritix.lanet.commons.remote.listener;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeListener;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.remote.dto.state.UserDefinedEntityPropertiesStateDto;

import java.util.List;
import java.util.Map;

public interface ReplicateUserDefinedEntityPropertiesListener extends UserDefinedEntityPropertiesChangeListener {

    void stateFired(UserDefinedEntityPropertiesStateDto userDefinedEntityPropertiesState);

    /**
     * Each GroupIdentifier key maps to a list of DeviceSerial values, so a single call covers
     * several groups at once.
     */
    void updateGroupMembership(Map<GroupIdentifier, List<DeviceSerial>> groupMembership);

}
