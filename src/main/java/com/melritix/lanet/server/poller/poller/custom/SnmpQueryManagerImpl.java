/*
 * Polls one OID on one device. It looks up the device's SNMP connection settings by serial,
 * resolves them to an SNMP target, and runs a single-OID poller against that target.
 */
package com.melritix.lanet.server.poller.poller.custom;

import com.melritix.commons.ex.SnmpTimeoutException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.core.snmp.SnmpTarget;

/**
 * The connection settings manager and the SNMP manager are both required, and both are used on
 * every poll.
 */
public class SnmpQueryManagerImpl implements SnmpQueryManager {

    private final ConnectionSettingsManager connectionSettingsManager;
    private final SnmpManager snmpManager;

    public SnmpQueryManagerImpl(ConnectionSettingsManager connectionSettingsManager, SnmpManager snmpManager) {
        ValidationUtils.checkNull(connectionSettingsManager);
        ValidationUtils.checkNull(snmpManager);
        this.connectionSettingsManager = connectionSettingsManager;
        this.snmpManager = snmpManager;
    }

    @Override
    public OidPollResultImpl poll(final DeviceSerial deviceSerial, final Oid oid) throws SnmpTimeoutException {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(oid);
        final SnmpTarget snmpTarget = acquireTarget(deviceSerial);
        // A device with no connection settings yields null instead of an exception. The
        // configuration manager reports that device as giving invalid results.
        if (snmpTarget == null) {
            return null;
        }
        // A new poller is built on every call, so no poller state carries over between polls.
        final StandaloneSingleOidPoller standaloneSingleOidPoller = new StandaloneSingleOidPoller(snmpTarget);

        return standaloneSingleOidPoller.get(oid);
    }

    /**
     * Returns null when no connection info is known for the serial. Otherwise it returns whatever
     * target the SNMP manager gives for that info.
     */
    private SnmpTarget acquireTarget(final DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        final SnmpConnectionInfo snmpConnectionInfo = connectionSettingsManager.getSnmpConnectionInfo(deviceSerial);
        if (snmpConnectionInfo != null) {
            return snmpManager.getSnmpTarget(snmpConnectionInfo);
        }
        return null;
    }
}
