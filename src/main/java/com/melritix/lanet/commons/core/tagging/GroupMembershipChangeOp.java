/*
 * Carries a group membership change as a map from each current group to its device serials, plus
 * the identifiers of removed groups. Unlike the tag change ops it is not tied to one entity, so
 * getEntityId returns null.
 */
package com.melritix.lanet.commons.core.tagging;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;

import net.jcip.annotations.Immutable;

@Immutable
public class GroupMembershipChangeOp implements UserDefinedEntityPropertyChangeOp {
    private final ImmutableMap<GroupIdentifier, ImmutableSet<DeviceSerial>> currentGroups;
	private final ImmutableSet<GroupIdentifier> removedGroups;
	
	public GroupMembershipChangeOp(
			ImmutableMap<GroupIdentifier, ImmutableSet<DeviceSerial>> currentGroups,
			ImmutableSet<GroupIdentifier> removedGroups ) {
		ValidationUtils.checkNull( currentGroups );
		ValidationUtils.checkNull( removedGroups );
		this.currentGroups = currentGroups;
		this.removedGroups = removedGroups;
	}
	
	public ImmutableMap<GroupIdentifier, ImmutableSet<DeviceSerial>> getCurrentGroups() {
		return currentGroups;
	}

	public ImmutableSet<GroupIdentifier> getRemovedGroups() {
		return removedGroups;
	}
	
	/**
	 * Code that handles UserDefinedEntityPropertyChangeOp values must expect null here rather than
	 * an EntityId when it receives this op.
	 */
	@Override
	public EntityId getEntityId() {
		return null;
	}
}
