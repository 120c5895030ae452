/*
 * Contract for fetching a single OID value from one device by serial number.
 */
package com.melritix.lanet.server.poller.poller.custom;

import com.melritix.commons.ex.SnmpTimeoutException;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.node.NodeUnavailableException;

public interface SnmpQueryManager {
    /**
     * Can signal that the node is unreachable or that SNMP timed out.
     */
    OidPollResultImpl poll(final DeviceSerial deviceSerial, final Oid oid) throws NodeUnavailableException, SnmpTimeoutException;

}
