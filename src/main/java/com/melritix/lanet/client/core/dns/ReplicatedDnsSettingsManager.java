/*
 * Keeps a local copy of the DNS-resolution flag replicated from an
 * OobReplicableDnsSettingsManager. processState sets the flag without notifying anyone, while
 * processUpdate sets it and then notifies listeners with an enabled or disabled event.
 * isDnsResolutionEnabled reads only the local copy, while setDnsResolutionEnabled goes to the
 * source manager. A read right after a set can therefore still return the old value until an
 * update is processed.
 */
package com.melritix.lanet.client.core.dns;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.lanet.commons.core.dns.DnsSettingsManager;
import com.melritix.lanet.commons.core.dns.DnsSettingsManagerEvent;
import com.melritix.lanet.commons.core.dns.DnsSettingsManagerListener;
import com.melritix.lanet.commons.core.dns.OobReplicableDnsSettingsManager;
import com.melritix.lanet.commons.core.replication.AbstractOobReplicate;
import com.melritix.lanet.commons.core.replication.OobReplicable;

import net.jcip.annotations.GuardedBy;

public class ReplicatedDnsSettingsManager extends AbstractOobReplicate<Boolean, Boolean> implements DnsSettingsManager {
    private final DnsSettingsManager dnsSettingsManager;
    private final Object stateLock = new Object();
    @GuardedBy("stateLock")
    private boolean dnsEnabled;
    private final EventDispatcher<DnsSettingsManagerListener> eventDispatcher = EventDispatcher.makeDispatcher(DnsSettingsManagerListener.class, SerialExecutors.EDT_EXECUTOR);

    public ReplicatedDnsSettingsManager(OobReplicableDnsSettingsManager dnsSettingsManager) {
        super((OobReplicable) dnsSettingsManager);
        this.dnsSettingsManager = dnsSettingsManager;
        // Runs after every field initializer has executed and the delegate is assigned.
        startAndWait();
    }

    @Override
    protected void processState(Boolean dnsEnabled) {
        synchronized (stateLock) {
            this.dnsEnabled = dnsEnabled;
        }
    }

    @Override
    protected void processUpdate(Boolean dnsEnabled) {
        synchronized (stateLock) {
            this.dnsEnabled = dnsEnabled;
        }
        // Dispatched after the lock is released. An update of true yields DNS_RESOLUTION_ENABLED,
        // and false yields DNS_RESOLUTION_DISABLED.
        eventDispatcher.getDispatchingProxy().dnsSettingsManagerEvent(new DnsSettingsManagerEvent(dnsEnabled ? DnsSettingsManagerEvent.Type.DNS_RESOLUTION_ENABLED : DnsSettingsManagerEvent.Type.DNS_RESOLUTION_DISABLED));
    }

    @Override
    public void addDnsSettingsManagerListener(DnsSettingsManagerListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        } else {
            // Null listeners are rejected above, so only non-null listeners reach the dispatcher.
            eventDispatcher.addListener(listener);
        }
    }

    @Override
    public void removeDnsSettingsManagerListener(DnsSettingsManagerListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        } else {
            eventDispatcher.removeListener(listener);
        }
    }

    @Override
    public boolean isDnsResolutionEnabled() {
        synchronized (stateLock) {
            return dnsEnabled;
        }
    }

    @Override
    public void setDnsResolutionEnabled(boolean enabled) {
        // Leaves dnsEnabled untouched; the local value follows only when the change comes back as
        // an update.
        dnsSettingsManager.setDnsResolutionEnabled(enabled);
    }
}
