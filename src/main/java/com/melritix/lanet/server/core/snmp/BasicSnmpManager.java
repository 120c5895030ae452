/*
 * Adds a way to get a basic SnmpTarget from connection info to engine-ID cache management.
 */
package com.melritix.lanet.server.core.snmp;

import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;

public interface BasicSnmpManager extends CachingSnmpv3EngineIdManager {

    SnmpTarget getBasicSnmpTarget(SnmpConnectionInfo connectionInfo);

}
