/*
 * Declares the SNMP side of a device messenger, meaning the target to query and its connection
 * info. Only getTarget can throw ConnectionUnavailableException.
 */
package com.melritix.lanet.server.core.messenger;

import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.server.core.snmp.SnmpTarget;

public interface SnmpMessenger {

    public SnmpTarget getTarget() throws ConnectionUnavailableException;

    public SnmpConnectionInfo getSnmpConnectionInfo();

}
