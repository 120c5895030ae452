package com.melritix.lanet.commons.core.configmanager;

import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.node.NodeId;

/**
 * The default SNMP connection settings of a node changed; the settings are the new ones.
 */
public class DefaultSnmpConnectionEvent extends NodeConfigEvent {
    private final SnmpConnectionSettings snmpConnectionSettings;

    public DefaultSnmpConnectionEvent(Object source, NodeId nodeId, SnmpConnectionSettings snmpConnectionSettings) {
        super(source, nodeId);
        this.snmpConnectionSettings = snmpConnectionSettings;
    }

    public SnmpConnectionSettings getSnmpConnectionSettings() {
        return snmpConnectionSettings;
    }
}
