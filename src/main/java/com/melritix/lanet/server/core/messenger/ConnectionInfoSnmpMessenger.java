/*
 * Holds replaceable SNMP connection info and resolves it into an SnmpTarget through the
 * SnmpManager. Every read and write of the info happens under a private lock. getTarget and
 * setConnectionInfo also acquire the ShutdownSynchronizer, so after shutDown getTarget throws and
 * setConnectionInfo has no effect.
 */
package com.melritix.lanet.server.core.messenger;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.core.snmp.SnmpTarget;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class ConnectionInfoSnmpMessenger implements SnmpMessenger {
    private final SnmpManager snmpManager;

    /**
     * Not final because setConnectionInfo replaces it; access is guarded by lock.
     */
    private SnmpConnectionInfo snmpConnectionInfo;
    private final Object lock = new Object();

    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    public ConnectionInfoSnmpMessenger(SnmpManager snmpManager, SnmpConnectionInfo snmpConnectionInfo) {
        if (snmpManager == null) {
            throw new IllegalArgumentException("snmpManager is null");
        }
        if (snmpConnectionInfo == null) {
            throw new IllegalArgumentException("snmpConnectionInfo is null");
        }

        this.snmpManager = snmpManager;

        // Writing under the lock publishes the initial value through the same monitor that readers
        // use.
        synchronized (lock) {
            this.snmpConnectionInfo = snmpConnectionInfo;
        }
    }

    @Override
    public SnmpTarget getTarget() throws ConnectionUnavailableException {
        if (!shutdownSynchronizer.acquire()) {
            throw new ConnectionUnavailableException("snmp messenger is closed");
        }
        try {
            synchronized (lock) {
                // The lookup runs while the lock is held, so the info cannot change mid-call;
                // concurrent getTarget calls therefore run one at a time.
                return snmpManager.getSnmpTarget(snmpConnectionInfo);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Not gated by the shutdown synchronizer, so it still returns the last info after shutDown.
     */
    @Override
    public SnmpConnectionInfo getSnmpConnectionInfo() {
        synchronized (lock) {
            return snmpConnectionInfo;
        }
    }

    public void setConnectionInfo(SnmpConnectionInfo snmpConnectionInfo) {
        if (snmpConnectionInfo == null) {
            throw new IllegalArgumentException("snmpConnectionInfo is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            // A replacement that arrives after shutdown is dropped without an error.
            return;
        }
        try {
            synchronized (lock) {
                this.snmpConnectionInfo = snmpConnectionInfo;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Blocks until calls that acquired the synchronizer before shutdown have released it.
     */
    public void shutDown() {
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
        }
    }
}
