/*
 * Keeps the remote node info state in memory. It is seeded from a PropNodeStore at construction
 * and written back in the background whenever setState brings a different value. setState swaps an
 * AtomicReference, queues a store write and, only when the hostname itself differs, notifies
 * listeners through an event dispatcher. A ShutdownSynchronizer guards both accessors, so they
 * throw IllegalStateException once acquire is refused.
 */
package com.melritix.lanet.node.nodeinfo;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReplicatedRemoteNodeInfoServiceImpl implements ReplicatedRemoteNodeInfoService {
    private static final Logger LOGGER = LogManager.getLogger();
    private final PropNodeStore store;
    private final SerialExecutor eventDispatcherExecutor = SerialExecutors.EVENT_DISPATCH_EXECUTOR;
    private final EventDispatcher<RemoteNodeInfoListener> eventDispatcher = EventDispatcher.makeDispatcher(RemoteNodeInfoListener.class, eventDispatcherExecutor);
    private final SerialExecutor storeWriteExecutor = new SkipToLastSerialExecutor("ReplicatedRemoteNodeInfoService.StoreWriterTask");
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    /**
     * Starts as the state read from the store; setState rejects null replacements.
     */
    private final AtomicReference<RemoteNodeInfoServiceState> stateRef;

    public ReplicatedRemoteNodeInfoServiceImpl(PropNodeStore store) throws PropNodeStoreException {
        ValidationUtils.checkNull(store);

        this.store = store;

        // Reading in the constructor means a store failure propagates as PropNodeStoreException
        // and no instance is created.
        RemoteNodeInfoServiceState state = store.perform(ReplicatedRemoteNodeInfoServiceImpl::readState);
        stateRef = new AtomicReference<>(state);
    }

    @Override
    public void addRemoteNodeInfoListener(RemoteNodeInfoListener listener) {
        ValidationUtils.checkNull(listener);
        eventDispatcher.addListener(listener);
    }

    @Override
    public void removeRemoteNodeInfoListener(RemoteNodeInfoListener listener) {
        ValidationUtils.checkNull(listener);
        eventDispatcher.removeListener(listener);
    }

    @Override
    public String getServerHostname() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("replicated remote node info service is closed");
        }

        try {
            return stateRef.get().getServerHostname();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void setState(RemoteNodeInfoServiceState state) {
        ValidationUtils.checkNull(state);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("replicated remote node info service is closed");
        }

        try {
            // getAndSet swaps atomically, so concurrent setState calls each compare against the
            // value they actually replaced.
            RemoteNodeInfoServiceState oldState = stateRef.getAndSet(state);
            // Equal states skip both the write and the event; setting hostname "a" twice writes
            // and notifies once.
            if (!state.equals(oldState)) {
                writeStateAsync(state);

                // A state read from an empty store carries a null hostname, so going from null to
                // "a" fires serverHostnameChanged with "a".
                if (!Objects.equals(oldState.getServerHostname(), state.getServerHostname())) {
                    eventDispatcher.getDispatchingProxy().serverHostnameChanged(state.getServerHostname());
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    public void close() {
        // Only when shutdown returns true does it wait for guarded callers and then stop the
        // writer, in that order, so a setState still inside the guard can queue its write first.
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
            storeWriteExecutor.shutdownAndWait();
        }
    }

    private void writeStateAsync(RemoteNodeInfoServiceState state) {
        ValidationUtils.checkNull(state);
        // The task captures the given state, so each queued write saves the value passed in, not
        // what the reference holds when it runs.
        storeWriteExecutor.execute(() -> {
            try {
                writeState(state);
            } catch (PropNodeStoreException e) {
                // A failed write is only logged; memory keeps the new value while the store may
                // still hold the old one.
                LOGGER.error("failed to save node info service state", e);
            }
        });
    }

    private void writeState(RemoteNodeInfoServiceState state) throws PropNodeStoreException {
        ValidationUtils.checkNull(state);

        store.perform(root -> {
            writeState(root, state);
            return null;
        });
    }

    private static RemoteNodeInfoServiceState readState(PropNode root) throws PropNodeStoreException {
        ValidationUtils.checkNull(root);

        // A missing remoteNodeInfo child gives a state with a null hostname rather than an error.
        if (!root.hasChild("remoteNodeInfo")) {
            return new RemoteNodeInfoServiceState(null);
        }

        PropNode nodeInfo = root.getChild("remoteNodeInfo");
        String serverHostname = nodeInfo.getString("serverHostname", null);
        return new RemoteNodeInfoServiceState(serverHostname);
    }

    private static void writeState(PropNode root, RemoteNodeInfoServiceState state) throws PropNodeStoreException {
        ValidationUtils.checkNull(root);
        ValidationUtils.checkNull(state);

        PropNode nodeInfo = root.addOrReplaceChild("remoteNodeInfo");
        nodeInfo.putString("serverHostname", state.getServerHostname());
    }
}
