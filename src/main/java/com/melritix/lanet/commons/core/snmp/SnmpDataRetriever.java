/*
 * Fetches the value of one OID from the device with the given serial, wrapped with its SNMP type.
 */
package com.melritix.lanet.commons.core.snmp;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.node.NodeUnavailableException;

public interface SnmpDataRetriever {

    /**
     * Signals an unreachable connection or node through the two checked exceptions, not through a
     * null result.
     */
    SnmpObject getSnmpObject(DeviceSerial deviceSerial, Oid oid) throws ConnectionUnavailableException, NodeUnavailableException;
}
