/*
 * Wraps an SNMP credentials store so that each successful change is also published as a numbered
 * replication event. Add, edit, reorder, top-ranking and delete calls run the wrapped store's
 * method under one lock. When the store reports a change, they build an update and pass it to the
 * listeners' dispatching proxy with the next sequence number. A new replication listener first
 * receives a full-state event holding every profile, taken under that same lock and queued on the
 * serializing executor the dispatcher was built with. Reads and the default-credential listeners
 * pass straight through to the wrapped store.
 */
package com.melritix.lanet.server.core.devicediscovery;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.replication.ReplicableEvent;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.core.snmp.ConfiguredSnmpConnectionSettings;
import com.melritix.lanet.server.node.SnmpCredentialStoreState;
import com.melritix.lanet.server.node.SnmpCredentialStoreUpdate;

import java.util.Comparator;
import java.util.List;

import net.jcip.annotations.GuardedBy;

public class ReplicableSnmpCredentialsStoreManagerImpl implements ReplicableSnmpCredentialsStoreManager {
    /**
     * Guards the wrapped store's mutations and the sequence counter, so a change and the number
     * its event gets are assigned as one step.
     */
    private final Object lock = new Object();
    @GuardedBy("lock")
    private final SnmpCredentialsStoreManagerImpl snmpCredentialsStoreManager;
    /**
     * Counter shared by update events and state snapshots, and each of them consumes one value;
     * for example, after a snapshot numbered 0, the next update is numbered 1.
     */
    @GuardedBy("lock")
    private int sequence = 0;

    /**
     * Single serializing executor, named after this class, used both by the dispatcher and for the
     * initial state event of a new listener.
     */
    private final SerialExecutor eventExecutor;
    private final EventDispatcher<ReplicableListener> listeners;

    public ReplicableSnmpCredentialsStoreManagerImpl(SnmpCredentialsStoreManagerImpl snmpCredentialsStoreManager) {
        ValidationUtils.checkNull(snmpCredentialsStoreManager);

        this.eventExecutor = new SerializingExecutor(getClass().getSimpleName() + "-Executor");
        this.listeners = EventDispatcher.makeDispatcher(ReplicableListener.class, eventExecutor);

        this.snmpCredentialsStoreManager = snmpCredentialsStoreManager;
    }

    public void close() {
        snmpCredentialsStoreManager.close();
    }

    @Override
    public ConfiguredSnmpConnectionSettings getProfile(String id) {
        ValidationUtils.checkNull(id);

        return snmpCredentialsStoreManager.getProfile(id);
    }

    /**
     * Reads go to the wrapped store without taking the lock.
     */
    @Override
    public List<ConfiguredSnmpConnectionSettings> getAllProfiles() {
        return snmpCredentialsStoreManager.getAllProfiles();
    }

    @Override
    public ConfiguredSnmpConnectionSettings getDefaultProfile() {
        return snmpCredentialsStoreManager.getDefaultProfile();
    }

    @Override
    public ConfiguredSnmpConnectionSettings addProfile(ConfiguredSnmpConnectionSettings profile, boolean isDefault) {
        ValidationUtils.checkNull(profile);

        // A null result from the wrapped store means nothing was added, and then no event is sent.
        // The event is fired inside the lock so that sequence numbers follow the order of the
        // changes.
        ConfiguredSnmpConnectionSettings addedProfile;
        synchronized (lock) {
            addedProfile = snmpCredentialsStoreManager.addProfile(profile, isDefault);

            /** On success, fire replication event */
            if (addedProfile != null) {
                SnmpCredentialStoreUpdate update = SnmpCredentialStoreUpdate.newAddInstance(addedProfile);
                fireReplicableEvent(update);
            }
        }

        return addedProfile;
    }

    @Override
    public ConfiguredSnmpConnectionSettings updateProfile(String id, ConfiguredSnmpConnectionSettings updatedProfile) {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(updatedProfile);

        ConfiguredSnmpConnectionSettings actualUpdatedProfile;
        synchronized (lock) {
            // As with add, only a non-null result produces an edit event, and it carries the
            // profile the store returned rather than the caller's argument.
            actualUpdatedProfile = snmpCredentialsStoreManager.updateProfile(id, updatedProfile);

            /** On success, fire replication event */
            if (actualUpdatedProfile != null) {
                SnmpCredentialStoreUpdate update = SnmpCredentialStoreUpdate.newEditInstance(actualUpdatedProfile);
                fireReplicableEvent(update);
            }
        }

        return actualUpdatedProfile;
    }

    @Override
    public List<ConfiguredSnmpConnectionSettings> updateProfileOrder(List<String> orderedIds) {
        ValidationUtils.checkNull(orderedIds);

        List<ConfiguredSnmpConnectionSettings> updatedProfiles;
        synchronized (lock) {
            updatedProfiles = snmpCredentialsStoreManager.updateProfileOrder(orderedIds);

            // An empty list means no profile changed rank, so no event is sent. Otherwise the list
            // is sorted in place by ascending rank (ranks 3, 1, 2 become 1, 2, 3), so both the
            // event and the caller see rank order.
            if (!updatedProfiles.isEmpty()) {
                /** Ensure order */
                updatedProfiles.sort(Comparator.comparing(ConfiguredSnmpConnectionSettings::getRank));

                /** On success, fire replication event */
                SnmpCredentialStoreUpdate update = SnmpCredentialStoreUpdate.newRankOrderInstance(updatedProfiles);
                fireReplicableEvent(update);
            }
        }

        return updatedProfiles;
    }

    @Override
    public List<ConfiguredSnmpConnectionSettings> setAsTopRankedDefaultCredential(ConfiguredSnmpConnectionSettings configuredSnmpConnectionSettings) {
        ValidationUtils.checkNull(configuredSnmpConnectionSettings);

        List<ConfiguredSnmpConnectionSettings> updatedProfiles;
        synchronized (lock) {
            updatedProfiles = snmpCredentialsStoreManager.setAsTopRankedDefaultCredential(configuredSnmpConnectionSettings);

            // Same rule as reordering: the changed profiles are sorted by rank and sent as one
            // rank-order update, or nothing is sent when the list is empty.
            if (!updatedProfiles.isEmpty()) {
                /** Ensure order */
                updatedProfiles.sort(Comparator.comparing(ConfiguredSnmpConnectionSettings::getRank));

                /** On success, fire replication event */
                SnmpCredentialStoreUpdate update = SnmpCredentialStoreUpdate.newRankOrderInstance(updatedProfiles);
                fireReplicableEvent(update);
            }
        }

        return updatedProfiles;
    }

    @Override
    public ConfiguredSnmpConnectionSettings delete(String id) {
        ValidationUtils.checkNull(id);

        ConfiguredSnmpConnectionSettings deletedProfile;
        synchronized (lock) {
            // The event carries the profile the store removed; a null result sends nothing.
            deletedProfile = snmpCredentialsStoreManager.delete(id);

            /** On success, fire replication event */
            if (deletedProfile != null) {
                SnmpCredentialStoreUpdate update = SnmpCredentialStoreUpdate.newDeleteInstance(deletedProfile);
                fireReplicableEvent(update);
            }
        }

        return deletedProfile;
    }

    /**
     * These events aren't replicated between servers.
     */
    @Override
    public void addDefaultSnmpCredentialsChangedListener(DefaultSnmpCredentialsChangeListener listener) {
        ValidationUtils.checkNull(listener);
        snmpCredentialsStoreManager.addDefaultSnmpCredentialsChangedListener(listener);
    }

    /**
     * These events aren't replicated between servers.
     */
    @Override
    public void removeDefaultSnmpCredentialsChangedListener(DefaultSnmpCredentialsChangeListener listener) {
        ValidationUtils.checkNull(listener);
        snmpCredentialsStoreManager.removeDefaultSnmpCredentialsChangedListener(listener);
    }

    @Override
    public void addReplicableListener(ReplicableListener<SnmpCredentialStoreState, SnmpCredentialStoreUpdate> listener) {
        ValidationUtils.checkNull(listener);

        /**
         * The lock keeps updates from interleaving with the out-of-band state retrieval
         * and the registration of the listener.
         */
        synchronized (lock) {
            // Because the snapshot and the registration happen under one lock, every update this
            // listener later receives has a higher sequence number than the snapshot.
            ReplicableState<SnmpCredentialStoreState> state = getOobReplicableState();
            listeners.addListener(listener);
            // The state event is queued on the event executor rather than called directly, so it
            // runs after any work already queued there.
            eventExecutor.execute(() -> listener.replicableEvent(ReplicableEvent.createStateEvent(state.getSequenceNumber(), state.getState())));
        }
    }

    @Override
    public void removeReplicableListener(ReplicableListener<SnmpCredentialStoreState, SnmpCredentialStoreUpdate> listener) {
        ValidationUtils.checkNull(listener);
        // Removal goes straight to the dispatcher without taking the lock.
        listeners.removeListener(listener);
    }

    /**
     * Callers must hold the lock, since sequence++ is not atomic by itself; every caller here
     * fires from inside a synchronized block.
     */
    private void fireReplicableEvent(SnmpCredentialStoreUpdate update) {
        ValidationUtils.checkNull(update);

        ReplicableEvent<SnmpCredentialStoreState, SnmpCredentialStoreUpdate> replicableEvent = ReplicableEvent.createUpdateEvent(sequence++, update);
        listeners.getDispatchingProxy().replicableEvent(replicableEvent);
    }

    /**
     * Builds a snapshot of every profile and consumes one sequence number. The nested lock is
     * reentrant when this is called from addReplicableListener, which already holds it.
     */
    private ReplicableState<SnmpCredentialStoreState> getOobReplicableState() {
        ReplicableState<SnmpCredentialStoreState> state;
        synchronized (lock) {
            state = new ReplicableState<>(sequence++, new SnmpCredentialStoreState(getAllProfiles()));
        }

        return state;
    }
}
