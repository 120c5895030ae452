/*
 * Extends the shared group service with node-side persistence and live group statuses, driven by
 * replicated events. A full GroupState or a non-status update changes the inherited group
 * configuration and queues a save of the whole group list to the PropNodeStore. A status-only
 * update refreshes the in-memory status map and notifies the inherited listeners about groups
 * whose status changed. Configuration is loaded from the same store in the constructor, and close
 * shuts the save path through a ShutdownSynchronizer.
 */
package com.melritix.lanet.node.services;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeOp;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.replication.ReplicableEvent;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceImpl;
import com.melritix.lanet.commons.core.topology.groups.GroupState;
import com.melritix.lanet.commons.core.topology.groups.GroupStateUpdate;
import com.melritix.lanet.commons.core.topology.groups.GroupStatusChangedEvent;
import com.melritix.lanet.commons.core.topology.groups.GroupStatusHelper;
import com.melritix.lanet.commons.core.topology.groups.StatusGroupChangeOp;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.server.core.configmanager.ConfigPropNodeUtils;

import java.awt.Color;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeGroupServiceImpl extends GroupServiceImpl implements NodeGroupService {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Matches updates whose type set is exactly CHANGE_STATUS; updates mixing in other types take
     * the full-update path.
     */
    private static final Set<GroupChangeOp.Type> STATUS_UPDATE_TYPE = EnumSet.of(GroupChangeOp.Type.CHANGE_STATUS);

    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    /**
     * Statuses arrive only through status-only updates and are never persisted; a group absent
     * here reads as DOWN.
     */
    private final Map<GroupIdentifier, QosNodeStatus> groupStatusMap = new ConcurrentHashMap<>();

    private final PropNodeStore nodePropNodeStore;
    private final SerialExecutor persistenceExecutor;

    public NodeGroupServiceImpl(final PropNodeStore nodePropNodeStore) {
        super();
        ValidationUtils.checkNull(nodePropNodeStore);

        this.nodePropNodeStore = nodePropNodeStore;
        this.persistenceExecutor = new SkipToLastSerialExecutor(this.getClass().getSimpleName() + "PersistenceExecutor");

        // restore runs in the constructor, so groups are loaded before the object is returned; a
        // store failure is logged and leaves the inherited initial state.
        restore();
    }

    // Debug output is disabled; the message is never evaluated.
    private void logDebugMessage(final Supplier<String> message) {
    }

    public QosNodeStatus getGroupStatus(final GroupIdentifier groupId) {
        ValidationUtils.checkNull(groupId);
        final QosNodeStatus groupStatus = groupStatusMap.get(groupId);
        if (groupStatus != null) {
            return groupStatus;
        }
        // A missing entry logs a warning on every lookup and yields DOWN instead of null.
        LOGGER.warn("Missing status value for group " + groupId + ". Using " + QosNodeStatus.DOWN.name() + ".");
        return QosNodeStatus.DOWN;
    }

    public ImmutableMap<GroupIdentifier, QosNodeStatus> getGroupStatusMap() {
        return CollectionUtils.toImmutableMap(groupStatusMap);
    }

    public Color getGroupStatusColor(final GroupIdentifier groupId) {
        final QosNodeStatus groupStatus = getGroupStatus(groupId);
        // Goes through getGroupStatus, so an unknown group gets the color for DOWN.
        return GroupStatusHelper.getStatusColor(groupStatus);
    }

    @Override
    public void replicableEvent(final ReplicableEvent<GroupState, GroupStateUpdate> event) {
        // A full state replaces the group configuration and queues a save; groupStatusMap is left
        // as it is.
        if (event.isState()) {
            this.setState(event.getState());
            persist();
        } else {
            try {
                if (STATUS_UPDATE_TYPE.equals(event.getUpdate().getUpdateTypes())) {
                    // This local map shadows the field and collects, in update order, only
                    // statuses that actually changed.
                    Map<GroupIdentifier, QosNodeStatus> groupStatusMap = new LinkedHashMap<>();
                    for (GroupChangeOp groupChangeOp : event.getUpdate().getUpdates()) {
                        if (groupChangeOp instanceof StatusGroupChangeOp) {
                            StatusGroupChangeOp statusGroupChangeOp = (StatusGroupChangeOp) groupChangeOp;
                            // put returns the previous status, or null on a first report. If A
                            // goes from DOWN to UP and B stays DOWN, both are stored but only A is
                            // sent.
                            QosNodeStatus oldStatus = this.groupStatusMap.put(statusGroupChangeOp.getGroupId(), statusGroupChangeOp
                                    .getStatus());
                            if (!Objects.equals(oldStatus, statusGroupChangeOp.getStatus())) {
                                groupStatusMap.put(statusGroupChangeOp.getGroupId(), statusGroupChangeOp.getStatus());
                            }
                        }
                    }
                    // No event fires when every reported status equals the stored one.
                    if (!groupStatusMap.isEmpty()) {
                        listeners.getDispatchingProxy()
                                .groupStatusChanged(new GroupStatusChangedEvent(groupStatusMap));
                    }
                } else {
                    // Any other update changes the group configuration and queues a save;
                    // exceptions from either branch are logged, not rethrown.
                    updateState(event.getUpdate());
                    persist();
                }
            } catch (final Exception e) {
                LOGGER.error(
                        "An exception occurred while updating the " +
                                this.getClass().getSimpleName() +
                                " state: " +
                                event.getUpdate(),
                        e);
            }
        }

        logDebugMessage(() -> "Received ReplicableEvent: " + event);
    }

    /**
     * Refuses further persisting, then waits for the write already queued.
     */
    public void close() {
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
            persistenceExecutor.shutdownAndWait();
        }
    }

    private void restore() {
        try {
            this.nodePropNodeStore.perform(new PropNodeOp<Object>() {

                @Override
                public Object perform(final PropNode root) throws Exception {
                    final Collection<Group2> groups = ConfigPropNodeUtils.getGroupConfig(root);
                    NodeGroupServiceImpl.this.setState(new GroupState(groups));
                    return null;
                }
            });
        } catch (final PropNodeStoreException e) {
            LOGGER.error("Failed to restore the group settings.", e);
        }
    }

    private void persist() {
        // Once acquire is refused this throws; in the update branch the exception is caught and
        // logged, but in the full-state branch it reaches the caller of replicableEvent.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("The node group service is closed");
        }
        try {
            final Runnable runnable = makeWriteConfigTask();
            persistenceExecutor.execute(runnable);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    private Runnable makeWriteConfigTask() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // getGroupList is read when the task runs, not when it is queued, so the save
                    // stores the configuration current at that moment.
                    NodeGroupServiceImpl.this.writeConfig();
                } catch (final PropNodeStoreException e) {
                    // A failed save is only logged; the in-memory groups keep their new value.
                    LOGGER.error("Failed to save the group settings.", e);
                }
            }
        };
    }

    private void writeConfig() throws PropNodeStoreException {
        this.nodePropNodeStore.perform(new PropNodeOp<Object>() {

            @Override
            public Object perform(final PropNode root) throws Exception {
                // Each save passes the full group list, not only the groups that changed.
                ConfigPropNodeUtils.setGroupConfig(root, NodeGroupServiceImpl.this.getGroupList());
                return null;
            }
        });
    }
}
