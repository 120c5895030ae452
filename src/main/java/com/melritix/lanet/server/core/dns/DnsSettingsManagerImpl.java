/*
 * Holds the single on/off switch for DNS resolution, loads it from the config store when
 * constructed, writes it back whenever it changes, and announces each change to two kinds of
 * listeners. Both the flag and the sequence counter are guarded by stateLock. Every public call
 * first passes through shutdownSynchronizer, so close() can refuse new calls and wait for running
 * ones to finish. Both event dispatchers share one dispatch executor, so replication events and
 * settings events leave through the same queue.
 */
package com.melritix.lanet.server.core.dns;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeOp;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.lanet.commons.core.dns.DnsSettingsManagerEvent;
import com.melritix.lanet.commons.core.dns.DnsSettingsManagerListener;
import com.melritix.lanet.commons.core.dns.OobReplicableDnsSettingsManager;
import com.melritix.lanet.commons.core.replication.ReplicableEvent;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public class DnsSettingsManagerImpl implements OobReplicableDnsSettingsManager {
    private static final Logger LOGGER = LogManager.getLogger();

    private final Object stateLock = new Object();

    @GuardedBy("stateLock")
    private boolean dnsResolutionEnabled;
    /**
     * Counter shared by change events and state snapshots; each one takes the current value and
     * then increments it, so a listener can order a snapshot against later events.
     */
    @GuardedBy("stateLock")
    private int nextSequenceNumber;

    /**
     * Both dispatchers below are built on this one executor, which is why close() shuts it down
     * only after closing them.
     */
    private final SerialExecutor dispatchExecutor =
            new SerializingExecutor("DnsSettingsManagerImpl.dispatchExecutor", SerialExecutors.EVENT_DISPATCH_EXECUTOR);

    private final EventDispatcher<ReplicableListener> replicableEventDispatcher =
            EventDispatcher.makeDispatcher(ReplicableListener.class, dispatchExecutor);
    private final EventDispatcher<DnsSettingsManagerListener> dnsSettingsManagerEventDispatcher =
            EventDispatcher.makeDispatcher(DnsSettingsManagerListener.class, dispatchExecutor);

    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    private final PropNodeStore configStore;

    /**
     * Reading the config can throw PropNodeStoreException, in which case no instance is created; a
     * store without the "dnsNameCache" node yields a disabled setting.
     */
    public DnsSettingsManagerImpl(PropNodeStore configStore) throws PropNodeStoreException {
        if (configStore == null) {
            throw new IllegalArgumentException("configStore is null");
        }
        this.configStore = configStore;

        // readConfig writes the guarded field from inside a store callback, so the lock is held
        // around the whole call.
        synchronized (stateLock) {
            readConfig();
        }
    }


    public void close() {
        // The teardown below runs only when shutdown() returns true; otherwise close() returns
        // without doing anything.
        if (shutdownSynchronizer.shutdown()) {
            replicableEventDispatcher.close();
            dnsSettingsManagerEventDispatcher.close();
            // Waits for events already queued to be delivered before close() returns.
            dispatchExecutor.shutdownAndWait();
            // Waits for callers that acquired the synchronizer before shutdown to release it.
            shutdownSynchronizer.waitForShutdown();
        }
    }

    @Override
    public void addDnsSettingsManagerListener(DnsSettingsManagerListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("dns name cache is closed");
        }


        try {
            dnsSettingsManagerEventDispatcher.addListener(listener);

        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void removeDnsSettingsManagerListener(DnsSettingsManagerListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("dns name cache is closed");
        }


        try {
            dnsSettingsManagerEventDispatcher.removeListener(listener);

        } finally {
            shutdownSynchronizer.release();
        }
    }


    @Override
    public boolean isDnsResolutionEnabled() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("dns name cache is closed");
        }

        try {
            synchronized (stateLock) {
                return dnsResolutionEnabled;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void setDnsResolutionEnabled(boolean dnsEnabled) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("dns name cache is closed");
        }

        try {
            synchronized (stateLock) {
                // Setting the current value again is a no-op: nothing is written, no sequence
                // number is used and no event is fired.
                if (this.dnsResolutionEnabled != dnsEnabled) {
                    this.dnsResolutionEnabled = dnsEnabled;
                    // A failed write is only logged, so the in-memory flag still changes and
                    // listeners are still told, even though the stored value stays old.
                    writeConfigNoError();

                    // Firing while still holding stateLock makes event order match sequence-number
                    // order. For example, with nextSequenceNumber at 4, enabling sends event 4 and
                    // leaves the counter at 5.
                    fireDnsSettingsManagerEvent(nextSequenceNumber++, dnsEnabled);
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }


    /**
     * Sends the same change to both listener kinds: a ReplicableEvent carrying the sequence number
     * and the new flag, and a typed enable or disable event.
     */
    private void fireDnsSettingsManagerEvent(int sequenceNumber, boolean dnsEnabled) {
        replicableEventDispatcher.getDispatchingProxy()
                .replicableEvent(new ReplicableEvent(sequenceNumber, null, dnsEnabled, false));
        dnsSettingsManagerEventDispatcher.getDispatchingProxy()
                .dnsSettingsManagerEvent(new DnsSettingsManagerEvent(dnsEnabled ? DnsSettingsManagerEvent.Type.DNS_RESOLUTION_ENABLED :
                        DnsSettingsManagerEvent.Type.DNS_RESOLUTION_DISABLED));
    }

    @Override
    public void addOobReplicableListener(ReplicableListener<Boolean, Boolean> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("dns name cache is closed");
        }

        try {
            replicableEventDispatcher.addListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void removeOobReplicableListener(ReplicableListener<Boolean, Boolean> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("dns name cache is closed");
        }

        try {
            replicableEventDispatcher.removeListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public ReplicableState<Boolean> getOobReplicableState() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("dns name cache is closed");
        }

        try {
            synchronized (stateLock) {
                // A snapshot uses up a sequence number just as a change does, so two snapshots in
                // a row get different numbers.
                return new ReplicableState<>(nextSequenceNumber++, dnsResolutionEnabled);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Registers the listener before taking the snapshot, so a change made in between reaches the
     * listener as an event with a higher number than the snapshot and is not lost.
     */
    @Override
    public ReplicableState<Boolean> getOobReplicableState(ReplicableListener<Boolean, Boolean> listener) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("dns name cache is closed");
        }

        try {
            // Each nested call acquires the synchronizer again on top of the hold taken above, and
            // each releases its own hold.
            addOobReplicableListener(listener);

            return getOobReplicableState();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    private void readConfig() throws PropNodeStoreException {
        configStore.perform(new PropNodeOp<Object>() {
            @Override
            public Object perform(PropNode root) throws Exception {
                // Stays false when the "dnsNameCache" node is missing, for example in a fresh
                // store.
                boolean dnsResolutionEnabled = false;
                if (root.hasChild("dnsNameCache")) {
                    PropNode dnsNameCacheNode = root.getChild("dnsNameCache");
                    dnsResolutionEnabled = dnsNameCacheNode.getBoolean("dnsResolutionEnabled");
                }
                DnsSettingsManagerImpl.this.dnsResolutionEnabled = dnsResolutionEnabled;
                return null;
            }
        });
    }

    /**
     * Stores whatever value the field holds when the store runs the operation; the callers only
     * call it while holding stateLock.
     */
    private void writeConfig() throws PropNodeStoreException {
        configStore.perform(new PropNodeOp<Object>() {
            @Override
            public Object perform(PropNode root) throws Exception {
                // Replacing the node drops anything else under "dnsNameCache", so only the enabled
                // flag is kept there.
                PropNode dnsNameCacheNode = root.addOrReplaceChild("dnsNameCache");
                dnsNameCacheNode.putBoolean("dnsResolutionEnabled", DnsSettingsManagerImpl.this.dnsResolutionEnabled);
                return null;
            }
        });
    }

    /**
     * Catches any Exception from the write, not just PropNodeStoreException, so
     * setDnsResolutionEnabled never fails because of storage.
     */
    private void writeConfigNoError() {
        try {
            writeConfig();
        } catch (Exception e) {
            LOGGER.error("failed to save user manager data", e);
        }
    }
}
