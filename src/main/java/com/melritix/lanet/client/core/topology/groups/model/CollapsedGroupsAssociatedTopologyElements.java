/*
 * Records which topology objects belong exclusively to which collapsed group, and can look that up
 * in both directions. The constructor copies the given map of group id to associated elements,
 * keeping its iteration order. From that copy it builds a reverse index from each exclusive
 * element to its group. Both maps are wrapped as unmodifiable and are never replaced, so every
 * lookup reads the same data after construction. Null or empty input gives two empty maps, which
 * is also the state of the shared empty instance.
 */
package com.melritix.lanet.client.core.topology.groups.model;

import com.melritix.lanet.client.ui.topology.system.AssociatedTopologyElements;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Immutable class that represents all associated nodes and/or links to a collapsed group.
 */
@Immutable
public class CollapsedGroupsAssociatedTopologyElements {

    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * Passing null takes the empty branch of the constructor, and since the contents can never
     * change, one shared instance serves every caller that needs an empty result.
     */
    private static final CollapsedGroupsAssociatedTopologyElements EMPTY_INSTANCE = new CollapsedGroupsAssociatedTopologyElements(null);

    private final Map<GroupIdentifier, AssociatedTopologyElements> groupIdToAssociatedElementsMap;

    /**
     * Reverse index filled from each group's exclusive elements; when an element is listed under
     * several groups, the group iterated last keeps it.
     */
    private final Map<Object, GroupIdentifier> topologyObjectToGroupIdMap;

    public CollapsedGroupsAssociatedTopologyElements(Map<GroupIdentifier, AssociatedTopologyElements> groupIdToAssociatedElementsMap) {

        if ( (groupIdToAssociatedElementsMap == null) || groupIdToAssociatedElementsMap.isEmpty()) {
            this.groupIdToAssociatedElementsMap = Collections.EMPTY_MAP;
            this.topologyObjectToGroupIdMap = Collections.EMPTY_MAP;
        } else {
            this.groupIdToAssociatedElementsMap = Collections.unmodifiableMap(new LinkedHashMap<>(groupIdToAssociatedElementsMap));


            // Sums the exclusive element counts of all groups to size the working map, e.g. groups
            // holding 3 and 2 elements give 5; an element listed twice is counted twice, so the
            // capacity can exceed the final entry count.
            int size = 0;
            for ( AssociatedTopologyElements groupElements : this.groupIdToAssociatedElementsMap.values()) {
                size += groupElements.getAllExclusiveElements().size();
            }

            // Initialize the working map with an initial capacity that equals to the total number of elements
            Map<Object, GroupIdentifier> topologyObjectToGroupIdWorkingMap = new HashMap<>(size);

            for (Map.Entry<GroupIdentifier, AssociatedTopologyElements> entry : this.groupIdToAssociatedElementsMap.entrySet()) {
                GroupIdentifier groupId = entry.getKey();
                AssociatedTopologyElements groupElements = entry.getValue();

                for (Object topologyObject : groupElements.getAllExclusiveElements()) {
                    // put returns the group the element was mapped to before, which is non-null
                    // only when the same element appears under more than one group; the mapping is
                    // overwritten either way.
                    GroupIdentifier existingGroupId = topologyObjectToGroupIdWorkingMap.put(topologyObject, groupId);
                    if (existingGroupId != null) {
                        LOGGER.debug(() -> "***TopologyDebugging*** This should not happen. Element " + topologyObject + " was considered to be in another group and was replaced by " + existingGroupId + ".");
                    }
                }
            }

            this.topologyObjectToGroupIdMap = Collections.unmodifiableMap(topologyObjectToGroupIdWorkingMap);
        }
    }

    public static CollapsedGroupsAssociatedTopologyElements getEmptyInstance() {
        return EMPTY_INSTANCE;
    }

    /**
     * Returns null for a null id and for any group that is not in the collapsed map.
     */
    public AssociatedTopologyElements getGroupAssociatedTopologyElements(GroupIdentifier groupId) {
        AssociatedTopologyElements associatedTopologyElements = null;
        if (groupId != null) {
            associatedTopologyElements = this.groupIdToAssociatedElementsMap.get(groupId);
        }
        return associatedTopologyElements;
    }

    /**
     * Builds a fresh set on every call, in the order of the map given to the constructor.
     */
    public Set<GroupIdentifier> getCollapsedGroups() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(this.groupIdToAssociatedElementsMap.keySet()));
    }

    public boolean isCollapsedTopologyObject(Object topologyObject) {
        return topologyObjectToGroupIdMap.containsKey(topologyObject);
    }

    /**
     * Key view of the unmodifiable index, so callers cannot change it; its order follows the
     * HashMap, not the group order.
     */
    public Set<Object> getCollapsedElements() {
        return topologyObjectToGroupIdMap.keySet();
    }

    /**
     * Null when the object is not an exclusive element of any collapsed group.
     */
    public GroupIdentifier getAssociatedGroup(Object topologyObject) {
        return topologyObjectToGroupIdMap.get(topologyObject);
    }
}
