/*
 * Applies replicated user-defined entity property state and changes to one local
 * UserDefinedEntityProperties instance. Full state snapshots arrive through stateFired and are
 * loaded whole. Group membership maps and change events are turned into lists of change ops and
 * passed to performChanges. All three entry points take the same eventLock, so a snapshot load
 * never interleaves with a change batch. A change rejected with InvalidChangeException reaches the
 * caller as an unchecked RuntimeException.
 */
package com.melritix.lanet.client.core.service.processor;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.tagging.GroupMembershipChangeOp;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeEvent;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertyChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.remote.dto.state.UserDefinedEntityPropertiesStateDto;
import com.melritix.lanet.commons.remote.listener.ReplicateUserDefinedEntityPropertiesListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserDefinedEntityPropertiesProcessor implements ReplicateUserDefinedEntityPropertiesListener {


    /**
     * Target of every load and change, set once by the constructor after checkNull has been
     * applied to it.
     */
    private final UserDefinedEntityProperties localUserDefineEntityProperties;

    /**
     * Used to lock resources on different pieces of code requiring synchronization.
     */
    private final Object eventLock = new Object();
    private static final Logger LOGGER = LogManager.getLogger();

    public UserDefinedEntityPropertiesProcessor(UserDefinedEntityProperties localUserDefinedEntityProperties) {
        ValidationUtils.checkNull(localUserDefinedEntityProperties);
        this.localUserDefineEntityProperties = localUserDefinedEntityProperties;
    }

    @Override
    @GuardedBy("eventLock")
    public void stateFired(UserDefinedEntityPropertiesStateDto state) {
        ValidationUtils.checkNull(state);

        // Held during the load so that updateGroupMembership or userDefinedEntityPropertiesChanged
        // on another thread cannot apply ops against half-loaded state.
        synchronized (eventLock) {
            localUserDefineEntityProperties.loadState(state);
        }
    }

    @GuardedBy("eventLock")
    public void updateGroupMembership(Map<GroupIdentifier, List<DeviceSerial>> groupDeviceMap) {
        ValidationUtils.checkNull(groupDeviceMap);

        synchronized (eventLock) {
            List<UserDefinedEntityPropertyChangeOp> changeOps = new ArrayList<>();

            // Each group's device list is turned into an immutable set under the same group key,
            // so for example {g1=[s1, s2]} becomes {g1={s1, s2}} before it is frozen.
            ImmutableMapBuilder<GroupIdentifier, ImmutableSet<DeviceSerial>> groupDeviceMapBuilder = new ImmutableMapBuilder<>();
            for (Map.Entry<GroupIdentifier, List<DeviceSerial>> entry : groupDeviceMap.entrySet()) {
                groupDeviceMapBuilder.put(entry.getKey(), CollectionUtils.toImmutableSet(entry.getValue()));
            }

            ImmutableMap<GroupIdentifier, ImmutableSet<DeviceSerial>> newGroupDeviceMap = groupDeviceMapBuilder.freeze();
            // The whole map goes into one GroupMembershipChangeOp whose second argument is an
            // empty immutable set, so this batch always holds exactly one op.
            changeOps.add(new GroupMembershipChangeOp(newGroupDeviceMap, CollectionUtils.emptyImmutableSet()));

            try {
                localUserDefineEntityProperties.performChanges(changeOps);
            } catch (InvalidChangeException e) {
                // The checked InvalidChangeException is wrapped with its cause, so callers need no
                // throws clause but can still reach the original error.
                throw new RuntimeException("unexpected exception", e);
            }
        }
    }

    @GuardedBy("eventLock")
    public void userDefinedEntityPropertiesChanged(UserDefinedEntityPropertiesChangeEvent event) {
        ValidationUtils.checkNull(event);

        synchronized (eventLock) {
            try {
                // The event's ops are applied as one performChanges call while holding the lock,
                // in the order the event returns them.
                localUserDefineEntityProperties.performChanges(event.getChangeOps());
            } catch (InvalidChangeException e) {
                throw new RuntimeException("unexpected exception", e);
            }
        }
    }
}
