/*
 * Model event reporting the status of one or more groups, keyed by group id. The single-group
 * constructor rejects null id and status, while the map constructor accepts null or empty input.
 * Either way the map held is unmodifiable and never null.
 */
package com.melritix.lanet.client.core.topology.groups.model.event;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Event raised to notify that the status of one or more groups has changed.
 */
@Immutable
public class GroupStatusChangedEvent implements ModelEvent {

    private final String source;
    private final Map<GroupIdentifier, QosNodeStatus> groupStatusMap;

    public GroupStatusChangedEvent(String source, GroupIdentifier groupId, QosNodeStatus groupStatus) {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(groupId);
        ValidationUtils.checkNull(groupStatus);

        this.source = source;
        // singletonMap is immutable and holds exactly this one entry.
        this.groupStatusMap = Collections.singletonMap(groupId, groupStatus);
    }

    public GroupStatusChangedEvent(String source, Map<GroupIdentifier, QosNodeStatus> groupStatusMap) {
        ValidationUtils.checkNull(source);

        this.source = source;

        // Null or empty input becomes an empty map, so getGroupStatusMap never returns null.
        if (groupStatusMap == null || groupStatusMap.isEmpty()) {
            this.groupStatusMap = Collections.emptyMap();
        } else {
            // Copying keeps the caller's order, and later changes to the caller's map are not seen
            // by listeners.
            this.groupStatusMap = Collections.unmodifiableMap(new LinkedHashMap<>(groupStatusMap));
        }
    }

    public Object getSource() {
        return source;
    }

    public Map<GroupIdentifier, QosNodeStatus> getGroupStatusMap() {
        return groupStatusMap;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[source=" + this.getSource() + ", groupStatusMap=" + getGroupStatusMap() + "]";
    }
}
