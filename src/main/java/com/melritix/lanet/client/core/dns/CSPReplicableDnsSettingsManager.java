/*
 * Client-side proxy for a remote OobReplicableDnsSettingsManager. Getters, setters and
 * replicable-state calls are forwarded as they are, but listener objects are never sent across.
 * Instead, each listener is registered in a local ClientStreamListenerList, built from the
 * ClientStreamReceiver and the Camel context, which yields a stream token, and the remote manager
 * receives that token. Two separate lists keep DNS-settings listeners and replication listeners
 * apart. Adding a listener rolls back the local stream when the remote call fails, and removing
 * one drops the local stream only after the remote side has accepted the removal.
 */
package com.melritix.lanet.client.core.dns;

import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.core.dns.DnsSettingsManagerListener;
import com.melritix.lanet.commons.core.dns.OobReplicableDnsSettingsManager;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;

import org.apache.camel.CamelContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSPReplicableDnsSettingsManager implements OobReplicableDnsSettingsManager {
    private static final Logger LOGGER = LogManager.getLogger();

    private final OobReplicableDnsSettingsManager remoteDnsSettingsManager;
    private final ClientStreamListenerList<ReplicableListener> oobReplicableListenerList;
    private final ClientStreamListenerList<DnsSettingsManagerListener> dnsSettingsManagerListenerList;

    public CSPReplicableDnsSettingsManager(OobReplicableDnsSettingsManager remoteDnsSettingsManager, ClientStreamReceiver clientStreamReceiver, CamelContext camelContext) {
        if (remoteDnsSettingsManager == null) {
            throw new IllegalArgumentException("remoteDnsSettingsManager is null");
        }
        if (clientStreamReceiver == null) {
            throw new IllegalArgumentException("receiver is null");
        }
        if (camelContext == null) {
            throw new IllegalArgumentException("context is null");
        }
        this.remoteDnsSettingsManager = remoteDnsSettingsManager;
        this.oobReplicableListenerList = new ClientStreamListenerList(clientStreamReceiver, camelContext, ReplicableListener.class);
        this.dnsSettingsManagerListenerList = new ClientStreamListenerList(clientStreamReceiver, camelContext, DnsSettingsManagerListener.class);
    }

    @Override
    public void addDnsSettingsManagerListener(DnsSettingsManagerListener listener) {
        // A null stream means no new stream was created for this listener, so nothing is
        // registered remotely; getOobReplicableState(listener) treats the same case as a duplicate
        // listener.
        ClientStreamListenerList.ListenerStream<DnsSettingsManagerListener> listenerStream = this.dnsSettingsManagerListenerList.createListenerStream(listener);
        if (listenerStream != null) {
            try {
                this.remoteDnsSettingsManager.addDnsSettingsManagerListener(listenerStream.getStreamToken());
            } catch (Exception ex) {
                // Undoes the local registration so no stream is left without a remote
                // subscription. Unlike addOobReplicableListener, the exception is not rethrown, so
                // the caller sees no error.
                listenerStream.remove();
            }
        }
    }

    @Override
    public void removeDnsSettingsManagerListener(DnsSettingsManagerListener listener) {
        ClientStreamListenerList.ListenerStream<DnsSettingsManagerListener> listenerStream = this.dnsSettingsManagerListenerList.getListenerStream(listener);
        if (listenerStream != null) {
            // The local stream is kept until the remote removal succeeds; on failure the exception
            // is only logged, and the stream stays in the local list.
            boolean success = false;
            try {
                this.remoteDnsSettingsManager.removeDnsSettingsManagerListener(listenerStream.getStreamToken());
                success = true;
            } catch (Exception ex) {
                LOGGER.warn("failed to remove client stream", ex);
            }
            if (success) {
                listenerStream.remove();
            }
        }
    }

    @Override
    public boolean isDnsResolutionEnabled() {
        return this.remoteDnsSettingsManager.isDnsResolutionEnabled();
    }

    @Override
    public void setDnsResolutionEnabled(boolean enabled) {
        this.remoteDnsSettingsManager.setDnsResolutionEnabled(enabled);
    }

    @Override
    public void addOobReplicableListener(ReplicableListener<Boolean, Boolean> listener) {
        ClientStreamListenerList.ListenerStream<ReplicableListener<Boolean, Boolean>> listenerStream = this.oobReplicableListenerList.createListenerStream(listener);
        if (listenerStream != null) {
            try {
                this.remoteDnsSettingsManager.addOobReplicableListener(listenerStream.getStreamToken());
            } catch (Exception ex) {
                listenerStream.remove();
                // Rethrowing a caught Exception compiles without a throws clause because the try
                // block throws no checked exceptions.
                throw ex;
            }
        }
    }

    @Override
    public void removeOobReplicableListener(ReplicableListener<Boolean, Boolean> listener) {
        ClientStreamListenerList.ListenerStream<ReplicableListener<Boolean, Boolean>> listenerStream = this.oobReplicableListenerList.getListenerStream(listener);
        if (listenerStream != null) {
            boolean success = false;
            try {
                this.remoteDnsSettingsManager.removeOobReplicableListener(listenerStream.getStreamToken());
                success = true;
            } catch (Exception ex) {
                LOGGER.warn("failed to remove client stream", ex);
            }
            if (success) {
                listenerStream.remove();
            }
        }
    }

    @Override
    public ReplicableState<Boolean> getOobReplicableState() {
        return this.remoteDnsSettingsManager.getOobReplicableState();
    }

    @Override
    public ReplicableState<Boolean> getOobReplicableState(ReplicableListener<Boolean, Boolean> listener) {
        // Registers the listener's stream and fetches the state in the same remote call, passing
        // the token in place of the listener.
        ClientStreamListenerList.ListenerStream<ReplicableListener<Boolean, Boolean>> listenerStream = this.oobReplicableListenerList.createListenerStream(listener);
        if (listenerStream != null) {
            try {
                return this.remoteDnsSettingsManager.getOobReplicableState(listenerStream.getStreamToken());
            } catch (RuntimeException re) {
                listenerStream.remove();
                throw re;
            }
        }
        // Reached only when createListenerStream returned null for this listener.
        throw new IllegalStateException("can't add the same listener twice");
    }
}
