/*
 * Lets callers drop the engine ID cached for a given SNMP connection.
 */
package com.melritix.lanet.server.core.snmp;

import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;

public interface CachingSnmpv3EngineIdManager {

    void removeCachedEngineId(SnmpConnectionInfo connectionInfo);

}
